/*
 * Callback contract for a thumbnail ad's lifecycle: load, failure with an exception, display,
 * click and close.
 */
package com.soltebex.listener;

public interface BluestackThumbnailListener {

    public abstract void thumbnailDidLoad();

    public abstract void thumbnailDidClosed();

    public abstract void thumbnailDidFail(Exception error);

    public abstract void thumbnailDidDisplayed();

    public abstract void thumbnailDidClicked();
}
