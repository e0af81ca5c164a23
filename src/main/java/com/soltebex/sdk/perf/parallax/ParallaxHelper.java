package com.soltebex.sdk.perf.parallax;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.soltebex.global.MNGConstants;

/**
 * Helpers that read the size of the activity's root view to fit a parallax ad.
 */
public class ParallaxHelper {


    /*
     * Returns the width and height of the activity's root frame layout,
     * or null when the decor view is not a FrameLayout.
     */
    public static int[] getScreenSize(Context context){
        View rootView = getRootFrameLayout(context);

        if(rootView != null) {
            int[] result = new int[2];

            // Both values are 0 until the root view has been laid out.
            result[0] = rootView.getWidth();
            result[1] = rootView.getHeight();

            return result;
        }
        else
            return null;
    }

    public static FrameLayout getRootFrameLayout(Context context){
        View decorView = getDecorView(context);

        if(decorView instanceof FrameLayout) {
            return (FrameLayout) decorView;
        }
        else
            return null;
    }

    public static View getDecorView(Context context){
        // Throws ClassCastException when the context is not an Activity, so every helper here
        // needs an Activity context.
        return ((Activity)context).getWindow().getDecorView();
    }

    /*
     * Height available for the parallax ad: the root layout height
     * (or the view's measured height if unknown) minus the top margin.
     */
    public static int getAdjustedHeight(Context context, View view) {
        int[] screenSize = getScreenSize(context);
        int windowHeight = view.getMeasuredHeight();
        if (screenSize != null) {
            windowHeight = screenSize[1];
        }

        // Not clamped: a height smaller than the margin gives a negative result.
        return windowHeight - MNGConstants.MARGIN_TOP_PARALEX;
    }
}
