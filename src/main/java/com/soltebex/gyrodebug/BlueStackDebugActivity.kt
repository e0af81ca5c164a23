/*
 * Shows a full-screen debug screen built on a single FrameLayout. onCreate installs the container
 * and a centred popup. The popup's callbacks either stack another full-screen view on top or
 * finish the activity. This class only adds views and never removes them, so each button press
 * layers a new view over the earlier ones.
 */
package com.soltebex.gyrodebug

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.soltebex.util.MNGUtils
import com.soltebex.views.DebugPopupView
import com.soltebex.views.MediationSettingsView
import com.soltebex.views.PlacementsDebugView

class BlueStackDebugActivity : Activity(), DebugPopupView.DebugPopUpListener {
    private lateinit var container: FrameLayout

    private fun addMainPopup() {
        val popup = DebugPopupView(this)

        val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        // Side margins of 24dp, converted to pixels, keep the wrap-content popup away from the
        // screen edges.
        layoutParams.marginStart = MNGUtils.convertDpToPixel(24f, this).toInt()
        layoutParams.marginEnd = MNGUtils.convertDpToPixel(24f, this).toInt()
        layoutParams.gravity = Gravity.CENTER

        popup.layoutParams = layoutParams
        container.addView(popup)
        popup.setmAdvertiseDebugPopUpListener(this)
    }

    private fun addPlacementsView() {
        // Passes the queue that PlacementQueueHolder.placements refers to at this moment.
        // Reassigning that property later does not change this view's argument.
        val placementsView = PlacementsDebugView(this, PlacementQueueHolder.placements)
        placementsView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        container.addView(placementsView)
    }

    private fun addMediationSettingsView() {
        val mediationView = MediationSettingsView(this)
        mediationView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        container.addView(mediationView)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The lateinit container must be assigned before addMainPopup runs, or reading it throws
        // UninitializedPropertyAccessException.
        container = FrameLayout(this)
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        setContentView(container, params)
        addMainPopup()

    }

    override fun onDebugPlacements() {
        addPlacementsView()
    }

    override fun onMediationSettings() {
        addMediationSettingsView()
    }

    override fun onClose() {
        finish()
    }

}
