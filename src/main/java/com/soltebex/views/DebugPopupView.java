/*
 * Builds a white panel 250 dp tall, centered in this layout, with a title, a cache reset button,
 * two navigation buttons and a close button at the top right. Only the reset button acts by
 * itself, by clearing MNGSharedPreferences. The other three buttons forward their clicks to the
 * DebugPopUpListener given to setmAdvertiseDebugPopUpListener. Without a listener those clicks do
 * nothing. The popup never removes itself, so hiding it on close is left to the listener.
 */
package com.soltebex.views;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltebex.util.MNGSharedPreferences;
import com.soltebex.util.MNGUtils;

public class DebugPopupView extends RelativeLayout {

    /**
     * Callbacks for the close, mediation and placements buttons. They are invoked from click
     * listeners, so they run on the main thread.
     */
    public interface DebugPopUpListener {
        public void onClose();
        public void onMediationSettings();
        public void onDebugPlacements();
    }

    protected String tag = DebugPopupView.class.getSimpleName();

    private Context context;
    private RelativeLayout contentLayout;
    /**
     * Stays null until a listener is set, and each forwarding method checks it before calling.
     */
    private DebugPopUpListener listener;

    public DebugPopupView(Context context) {
        super(context);
        this.context = context;
        buildLayout();
    }

    /**
     * Runs once from the constructor and keeps no reference to the buttons, so their labels and
     * handlers cannot be changed afterwards.
     */
    private void buildLayout() {
        contentLayout = new RelativeLayout(context);
        contentLayout.setBackgroundColor(Color.WHITE);
        contentLayout.setAlpha(1f);

        TextView title = new TextView(context);
        title.setTextColor(Color.BLACK);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setText("MAdvertise Debug Mode");
        title.setGravity(Gravity.CENTER);
        LayoutParams layoutTitleParams = new LayoutParams(LayoutParams.WRAP_CONTENT,  LayoutParams.WRAP_CONTENT);
        int marginTop = (int) MNGUtils.convertDpToPixel(30, context);
        layoutTitleParams.setMargins(0, marginTop, 0, 0);
        layoutTitleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutTitleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        title.setLayoutParams(layoutTitleParams);

        contentLayout.addView(title);

        LinearLayout buttonsLayout = new LinearLayout(context);
        buttonsLayout.setGravity(Gravity.CENTER);
        buttonsLayout.setOrientation(LinearLayout.VERTICAL);
        // The reset button uses 24 dp of padding on every side, and the value is halved below to
        // 12 dp so the two smaller buttons can share one row.
        int padding = (int) MNGUtils.convertDpToPixel(24, context);

        Button resetCacheButton = new Button(context);
        resetCacheButton.setPadding(padding, padding, padding, padding);
        resetCacheButton.setText("Reset Cache");
        resetCacheButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        resetCacheButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click creates a new preferences helper and clears everything right away,
                // with no confirmation and no listener callback.
                new MNGSharedPreferences(context).clearAll();
            }
        });

        LinearLayout innerButtonsLayout = new LinearLayout(context);
        innerButtonsLayout.setGravity(Gravity.CENTER);
        innerButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        padding = padding / 2;

        Button debugPlacementsButton = new Button(context);
        debugPlacementsButton.setPadding(padding, padding, padding, padding);
        debugPlacementsButton.setText("Debug Placements");
        debugPlacementsButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        debugPlacementsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openDebugPlacements();
            }
        });

        Button mediationSettingsButton = new Button(context);
        mediationSettingsButton.setPadding(padding, padding, padding, padding);
        mediationSettingsButton.setText("Mediation Settings");
        mediationSettingsButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mediationSettingsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openMediationSettings();
            }
        });

        innerButtonsLayout.addView(debugPlacementsButton);
        innerButtonsLayout.addView(mediationSettingsButton);

        // The button group spans the full width and is pinned to the panel bottom with a 30 dp
        // margin. The title is pinned 30 dp from the top, so the two groups sit at opposite ends
        // of the 250 dp panel.
        LayoutParams layoutButtonsParams = new LayoutParams(LayoutParams.MATCH_PARENT,  LayoutParams.WRAP_CONTENT);
        layoutButtonsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        marginTop = (int) MNGUtils.convertDpToPixel(30, context);
        layoutButtonsParams.setMargins(0, 0, 0, marginTop);

        buttonsLayout.addView(resetCacheButton);
        buttonsLayout.addView(innerButtonsLayout);

        contentLayout.addView(buttonsLayout, layoutButtonsParams);

        // The panel has a fixed 250 dp height and full width and is centered in this view, with no
        // scrolling, so taller content does not grow the panel.
        LayoutParams layoutContentParams = new LayoutParams(LayoutParams.MATCH_PARENT, (int) MNGUtils.convertDpToPixel(250, context));
        layoutContentParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        CloseButton closeButton = new CloseButton(context);
        LayoutParams layoutCloseButtonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutCloseButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // padding is reused here as a 10 dp margin from the top and right edges for the close
        // button.
        padding = (int) MNGUtils.convertDpToPixel(10, context);
        layoutCloseButtonParams.setMargins(0, padding, padding, 0);
        layoutCloseButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeButton.setLayoutParams(layoutCloseButtonParams);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onCloseClicked();
            }
        });
        // Added last, so it draws over the title and the buttons where they overlap.
        contentLayout.addView(closeButton);

        addView(contentLayout, layoutContentParams);
    }

    private void openMediationSettings() {
        if (listener != null) {
            listener.onMediationSettings();
        }
    }

    private void openDebugPlacements() {
        if (listener != null) {
            listener.onDebugPlacements();
        }
    }

    /**
     * This is public, so a caller can trigger the close callback without a click. It only notifies
     * the listener and detaches nothing.
     */
    public void onCloseClicked() {
        if (listener != null) {
            listener.onClose();
        }
    }

    /**
     * Replaces any earlier listener. Passing null turns all three callbacks off.
     */
    public void setmAdvertiseDebugPopUpListener(DebugPopUpListener listener) {
        this.listener = listener;
    }
}
