/*
 * Callbacks for a Criteo banner: its loaded view, a failure, or a click.
 */
package com.soltebex.listener;

import android.view.View;

public interface CriteoBannerListener {

    void bannerCriteoDidLoad(View banner);

    void bannerCriteoDidFail(Exception error);

    void bannerCriteoDidClicked();
}
