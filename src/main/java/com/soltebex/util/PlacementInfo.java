/*
 * Immutable record of one placement request; toString builds the text shown for it, with one item
 * per line.
 */
package com.soltebex.util;

/**
 * One completed debug-mode request, as the Debug Placements screen lists it.
 */
public class PlacementInfo {

    private final String mPlacementId;
    private final String mRequestDetails;
    private final MNGFrame mFrame;

    public PlacementInfo(String placementId, String requestDetails, MNGFrame frame) {
        this.mPlacementId = placementId;
        this.mRequestDetails = requestDetails;
        this.mFrame = frame;
    }

    /**
     * The placement id, the request details the factory built, and the size when there is a
     * frame, followed by a blank line.
     */
    @Override
    public String toString() {
        String text = "Placement id : " + mPlacementId + "\n";
        if (mRequestDetails != null && !mRequestDetails.isEmpty()) {
            text += mRequestDetails;
            // A newline is added only when it is missing, so details ending in one leave no empty
            // line before the size.
            if (!mRequestDetails.endsWith("\n")) {
                text += "\n";
            }
        }
        if (mFrame != null) {
            text += "size : " + mFrame.getWidth() + "x" + mFrame.getHeight() + "\n";
        }
        // Example: id "p1", no details and a 320x50 frame give "Placement id : p1\nsize :
        // 320x50\n\n".
        return text + "\n";
    }
}
