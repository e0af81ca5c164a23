/*
 * FrameLayout that the app fills with a native ad's views; it holds at most one ad choice view.
 * addAdChoice first removes any earlier one through resetContainer and detaches the new view from
 * any other parent. It then places the view with gravity in a corner; because it is added last, it
 * draws above the earlier children.
 */
package com.soltebex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.soltebex.sdk.nativead.MNGAdChoiceView;
import com.soltebex.util.MNGPreference;

/**
 * The app's container for a native ad's views. The adapter puts the ad choice view in one of its
 * corners, above the app's views.
 */
public class MAdvertiseNativeContainer extends FrameLayout {

    /**
     * Remembered so resetContainer removes exactly the view this class added and no app view.
     */
    private MNGAdChoiceView mAdChoiceView;

    public MAdvertiseNativeContainer(Context context) {
        super(context);
    }

    public MAdvertiseNativeContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Removes the ad choice view an earlier ad added, if any.
     */
    public void resetContainer() {
        if (mAdChoiceView != null) {
            removeView(mAdChoiceView);
            mAdChoiceView = null;
        }
    }

    /**
     * Adds the ad choice view in the corner given by an MNGPreference position (TOP_LEFT,
     * TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT); any other value, such as the unset 0, means top right.
     */
    public void addAdChoice(MNGAdChoiceView adChoiceView, int position) {
        resetContainer();
        // A view that already has a parent cannot be added again; addView would throw
        // IllegalStateException.
        if (adChoiceView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adChoiceView.getParent()).removeView(adChoiceView);
        }
        int gravity;
        switch (position) {
            case MNGPreference.TOP_LEFT:
                gravity = Gravity.TOP | Gravity.LEFT;
                break;
            case MNGPreference.BOTTOM_RIGHT:
                gravity = Gravity.BOTTOM | Gravity.RIGHT;
                break;
            case MNGPreference.BOTTOM_LEFT:
                gravity = Gravity.BOTTOM | Gravity.LEFT;
                break;
            default:
                gravity = Gravity.TOP | Gravity.RIGHT;
                break;
        }
        // Wrap-content keeps the view at its own size in the chosen corner instead of filling the
        // container.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity);
        mAdChoiceView = adChoiceView;
        addView(adChoiceView, params);
    }
}
