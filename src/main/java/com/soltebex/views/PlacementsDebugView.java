/*
 * Overlay page showing a queue of PlacementInfo entries as one centered block of text under a
 * title, inside a white layout that scrolls, with the inherited close button on top. The
 * constructor stores the queue, and buildLayout reads it once through getPlacementsDetailsString.
 * Entries added to the queue later do not appear unless a new view is built.
 */
package com.soltebex.views;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.soltebex.util.MNGUtils;
import com.soltebex.util.PlacementInfo;

import java.util.Queue;

public class PlacementsDebugView extends BaseOverlayView {

    private ScrollView scrollView;
    private RelativeLayout contentLayout;

    private LinearLayout detailsLayout;

    /**
     * Kept as passed in, not copied. It must be non-null when the constructor runs, because
     * buildLayout iterates it straight away.
     */
    private Queue<PlacementInfo> placements;

    public PlacementsDebugView(Context context,  Queue<PlacementInfo> placementsInfo) {
        super(context);

        this.placements = placementsInfo;

        buildLayout();
    }

    private void buildLayout() {
        scrollView = new ScrollView(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(layoutParams);
        // fillViewport stretches the content to the full screen height, so the white details panel
        // covers the screen even with few placements.
        scrollView.setFillViewport(true);

        contentLayout = new RelativeLayout(context);
        contentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        detailsLayout = new LinearLayout(context);
        detailsLayout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams detailsLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        detailsLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        detailsLayout.setLayoutParams(detailsLayoutParams);
        detailsLayout.setGravity(Gravity.CENTER);
        detailsLayout.setBackgroundColor(Color.WHITE);

        TextView title = new TextView(context);
        title.setTextColor(Color.BLACK);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setText("MAdvertise Debug");
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams layoutTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
        int marginTop = (int) MNGUtils.convertDpToPixel(30, context);
        layoutTitleParams.setMargins(0, marginTop, 0, marginTop);
        title.setLayoutParams(layoutTitleParams);

        detailsLayout.addView(title);

        TextView placementsDebugInfo = new TextView(context);
        placementsDebugInfo.setTextColor(Color.BLACK);
        // With an empty queue, only the "Placements :" header line is shown under the title.
        placementsDebugInfo.setText("Placements : \n" + getPlacementsDetailsString());
        placementsDebugInfo.setGravity(Gravity.CENTER);
        placementsDebugInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        LinearLayout.LayoutParams placementsInfoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int marginBottom = (int) MNGUtils.convertDpToPixel(10, context);
        placementsInfoParams.setMargins(0, 0, 0, marginBottom);
        placementsDebugInfo.setLayoutParams(placementsInfoParams);
        detailsLayout.addView(placementsDebugInfo);

        contentLayout.addView(detailsLayout);
        // Added after the full-size white details panel, so it draws on top of it and receives
        // touches first.
        contentLayout.addView(closeButton);
        scrollView.addView(contentLayout);
        addView(scrollView);
    }

    /**
     * Builds the text by prepending each entry, so the result lists the queue in reverse iteration
     * order. For entries A, B and C, the result is C's text, then B's, then A's. No separator is
     * inserted, so any line break between entries has to come from PlacementInfo.toString itself.
     */
    public String getPlacementsDetailsString() {
        String placementsDebugDetails = "";

        for (PlacementInfo placement : placements) {
            placementsDebugDetails = placement.toString() + placementsDebugDetails;
        }

        return placementsDebugDetails;
    }
}
