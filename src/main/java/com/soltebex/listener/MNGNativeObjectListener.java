package com.soltebex.listener;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.soltebex.views.MAdvertiseNativeContainer;

/**
 * Receives the views an app registers for a native object, so the adapter that loaded the ad can
 * show its icon, media and ad choice and track clicks.
 */
public interface MNGNativeObjectListener {

    /**
     * @param container          the native ad's container, which receives the ad choice view
     * @param mediaContainer     the view group that receives the ad's media
     * @param icon               the image view that receives the ad's icon
     * @param viewForInteraction the view whose taps count as clicks on the ad
     */
    void registerViewForInteraction(MAdvertiseNativeContainer container, ViewGroup mediaContainer, ImageView icon, View viewForInteraction);
}
