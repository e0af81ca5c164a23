package com.soltebex.sdk.appsfire;

import android.content.Context;
import android.view.ViewGroup;

import com.soltebex.sdk.appsfire.global.AdType;
import com.soltebex.sdk.appsfire.listener.SashimiViewControllerListener;
import com.soltebex.sdk.appsfire.view.AdLayoutView;
import com.soltebex.sdk.appsfire.view.SimpleAdLayoutView;
import com.soltebex.sdk.perf.base.BaseAdView;
import com.soltebex.sdk.perf.request.MNGRequestAdResponse;
import com.soltebex.sdk.perf.util.DeviceInfo;
import com.soltebex.sdk.perf.util.ImpressionWebView;
import com.soltebex.util.MNGAdSize;
import com.soltebex.sdk.perf.viewability.MAdvertiseViewability;

/**
 * SashimiViewController is a class which handles the in-stream format ad display (Sashimi ads).
 * 
 * 
 * A SashimiViewController keeps a reference to an MNGSashimiAdDisplayable instance.
 * 
 * 
 *
 */
public class SashimiViewController {

	/** The native ad. */
	MNGSashimiAdDisplayable nativeAd;

	/** The listener. */
	private SashimiViewControllerListener listener;

	/** Whether the ad view loaded before a listener was set. */
	private boolean loadedBeforeListener;

	/** The width. */
	private int width;

	/** The height. */
	private int height;

	/** The context. */
	Context context;

	/** The ad view. */
	private AdLayoutView adView;

	/** The web view. */
	ImpressionWebView webView;

	/**
	 * Instantiates a new SashimiViewController instance.
	 *
	 * @param context
	 *            the context
	 * @param nativeAd
	 *            the nativeAd
	 * @param dp
	 *            the size of the advertising
	 * @param viewStyle the view style
	 */
	SashimiViewController(Context context, MNGSashimiAdDisplayable nativeAd,
			MNGAdSize dp, AdLayoutView.ViewStyle viewStyle) {

		this.context = context;
		this.nativeAd = nativeAd;
		this.nativeAd.setNativeAdType(5);

		listener = null;
		loadedBeforeListener = false;

		adView = new SimpleAdLayoutView(this.context,
				createViewabilityCallback(), this.nativeAd.getAdResponse());
		// Extended gets the square layout; every other style falls back to banner.
		if (viewStyle == AdLayoutView.ViewStyle.Extended) {
			adView.setViewType(AdType.SQUARE);
		} else {
			adView.setViewType(AdType.BANNER);
		}

		width = (int) DeviceInfo.convertDpToPixel(dp.getWidth(), this.context);
		height = (int) DeviceInfo.convertDpToPixel(dp.getHeight(), this.context);
		// -1 is kept as-is because it equals ViewGroup.LayoutParams.MATCH_PARENT.
		if (dp.getWidth() == -1) {
			width = -1;
		}
		  
		adView.setLayoutParams(new ViewGroup.LayoutParams(width,
				height));

		bindEventListener();
	}

	/**
	 * destroy Native Ad's webview.
	 */
	private void destroyWebView() {
		// The field is cleared even if destroy throws, so a second call does nothing.
		try {
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
		} catch (Exception e) {
			webView = null;
		}
	}

	/**
	 * Loads the ad into the ad view and listens to its events.
	 */
	private void bindEventListener() {
		// If loading throws, the event listener is still attached below.
		try {
			adView.loadAd(nativeAd.getIcon(),
					nativeAd.getScreenshot(), width, height);
		} catch (Exception e) {

		}

		adView.setEventListener(new AdLayoutView.AdLayoutListener() {

			@Override
			public void onLoaded(AdLayoutView adLayoutView) {
				if (listener != null) {
					listener.onAdLoaded(SashimiViewController.this);
				} else {
					// No listener yet, so record the load. setListener replays onAdLoaded once a
					// listener arrives.
					loadedBeforeListener = true;
				}
			}

			@Override
			public void onClicked(AdLayoutView adLayoutView) {

				if(nativeAd != null) {
					// The click is tracked before the listener is told.
					nativeAd.doClickAction(false);
				}
				
				if (listener != null) {
					listener.onAdClicked(SashimiViewController.this);
				}

			}
		});
	}

	/**
	 * Create the new impression callback
	 */
	private BaseAdView.ImpressionListener createViewabilityCallback() {
		// The callback keeps a reference to this controller and reads its nativeAd and webView
		// fields.
		return new ViewabilityImpressionCallback(this);
	}

	/**
	 * destroy the SashimiViewController.
	 */
	public void destroy() {
		if (adView != null) {
			adView.destroy();
		}

		destroyWebView();
	}

	/**
	 * Gets the ad view.
	 *
	 * @return the ad view
	 */
	public AdLayoutView getAdView() {
		return adView;
	}

	/**
	 * Sets the controller listener
	 *
	 * @param listener
	 *            the new listener
	 */
	public void setListener(SashimiViewControllerListener listener) {
		this.listener = listener;

		// Replays the missed onAdLoaded exactly once, then clears the flag.
		if (loadedBeforeListener) {
			loadedBeforeListener = false;

			if (this.listener != null) {
				this.listener.onAdLoaded(this);
			}
		}
	}

	/**
	 * The Class ViewabilityImpressionCallback.
	 * 
	 * Calls the impression tracking of the ad when it becomes viewable.
	 */
	class ViewabilityImpressionCallback implements BaseAdView.ImpressionListener {

		/** The parent controller. */
		final SashimiViewController viewController;

		/**
		 * Instantiates a new viewability impression callback.
		 * 
		 * 
		 * @param viewController
		 *            the parent controller
		 */
		ViewabilityImpressionCallback(SashimiViewController viewController) {
			this.viewController = viewController;
		}

		@Override
		@SuppressWarnings("synthetic-access")
		public void onImpression(final MAdvertiseViewability.ViewabilityTimer viewability) {
			// Without an ad, nothing is tracked and no web view is created.
			if (viewController.nativeAd == null) {
				return;
			}

			MNGRequestAdResponse adResponse = viewController.nativeAd
					.getAdResponse();
			// The impression URL and the viewability cap come only from a non-null response.
			if (adResponse != null ) {
				adResponse.callAdImpressionUrl();

				if (viewability != null) {
					viewability.setMaxViewabilityTime(adResponse.getMaxViewabilityTime());
				}
			}

			// Still posted when adResponse is null, in which case loadResponse receives null. The
			// web view is built on the ad's handler thread, not on this callback's thread.
			viewController.nativeAd.getHandler().post(
					new ImpressionPostRunnable(this, adResponse));
		}

		/**
		 * The Class ImpressionPostRunnable.
		 * 
		 * Loads the ad response into a new web view of the parent controller.
		 */
		class ImpressionPostRunnable implements Runnable {

			/** The ad response. */
			final MNGRequestAdResponse adResponse;

			/** The parent ViewabilityImpressionCallback. */
			final ViewabilityImpressionCallback callback;

			/**
			 * Instantiates a new impression post runnable.
			 * 
			 * 
			 * @param callback
			 *            the parent callback
			 * @param adResponse
			 *            the ad response
			 */
			ImpressionPostRunnable(ViewabilityImpressionCallback callback,
					MNGRequestAdResponse adResponse) {
				this.callback = callback;
				this.adResponse = adResponse;
			}

			@Override
			@SuppressWarnings("synthetic-access")
			public void run() {
				// A web view from an earlier impression is released first. The new one is stored in
				// the controller so destroyWebView can release it.
				callback.viewController.destroyWebView();
				callback.viewController.webView = new ImpressionWebView(
						callback.viewController.context);
				callback.viewController.webView.loadResponse(this.adResponse);
			}

		}
	}

}
