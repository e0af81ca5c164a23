package com.soltebex.sdk.appsfire;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.widget.FrameLayout;

import com.soltebex.sdk.appsfire.listener.SashimiBannerListener;
import com.soltebex.sdk.appsfire.listener.SashimiViewControllerListener;
import com.soltebex.sdk.listener.MNGNativeAdListener;
import com.soltebex.sdk.nativead.MNGNativeAd;
import com.soltebex.sdk.perf.util.DeviceInfo;
import com.soltebex.sdk.perf.util.Gender;
import com.soltebex.util.MNGAdSize;

import java.util.Timer;
import java.util.TimerTask;

/**
 * SashimiBannerView is a view in which banners with Sashimi format are displayed. It loads
 * the ad for a placement, displays it through a SashimiViewController and, while automatic
 * refresh is on, loads a new ad every 45 seconds.
 */
public class SashimiBannerView extends FrameLayout {

	/**
	 * Timer task that loads a new ad for the current placement.
	 */
	class RefreshTask extends TimerTask{
		final SashimiBannerView owner;
		
		RefreshTask(){
			owner = SashimiBannerView.this;
		}
		@Override
		public void run() {
			// Runs on the Timer's own thread, so loadAd is posted to the UI thread. The
			// placement read there is whatever the most recent loadAd stored, not the value when
			// the task was scheduled.
			owner.post(() -> owner.loadAd(placement));
		}
	}
	
	/** The ad size. */
	private MNGAdSize adSize;
	
	/** The current ad. */
	private MNGSashimiAdDisplayable currentAd;
	
	/** The previous ad. */
	private MNGSashimiAdDisplayable previousAd;

	/** The controller. */
	private SashimiViewController controller;

	/** The listener. */
	private SashimiBannerListener listener;

	/** The ad shown. */
	private boolean adShown;

	/** The placement. */
	private String placement;

	/** The context. */
	private Context context;
	
	//Background Color
	/** The background color. */
	private int backgroundColor=Color.WHITE;

	// Automatic Refresh
	/** The refresh timer. */
	private Timer refreshTimer;

	/** The refresh automatically. */
	private boolean refreshAutomatically = true;

	/** The refresh interval in seconds. */
	private int refreshInterval = 45;
	
	/** Whether an ad has been requested. */
	private boolean adRequested;
	
	//Keyword
	/** The key word. */
	private String keyWord;

	/** The gender. */
	private Gender gender; 
	
	/** The age. */
	private String age;
	
	/** The location. */
	private Location location;

	/**
	 * Instantiates a new SashimiBannerView
	 *
	 * @param context the context
	 * @param size the size
	 */
	public SashimiBannerView(Context context,MNGAdSize size) {
		super(context);

		this.context = context;
		this.adSize = size;
		currentAd = null;
		previousAd = null;
		listener = null;
		
		int width = (int) DeviceInfo.convertDpToPixel(adSize.getWidth(), context);
		int height = (int) DeviceInfo.convertDpToPixel(adSize.getHeight(), context);
		// A width of -1 means fill the parent width. The height is always the converted dp value.
		if(adSize.getWidth() == -1) {
			width = FrameLayout.LayoutParams.MATCH_PARENT;
		}
		
		
		
		
		this.setLayoutParams(new FrameLayout.LayoutParams(width, height));
	}
	
	/**
	 * renders the new ad.
	 *
	 * @param loadedAd the loaded ad
	 */
	private void renderAd(MNGNativeAd loadedAd) {
		// Tear down the displayed controller first, so only one ad view is ever a child of this
		// banner.
		if (controller != null) {
			this.removeView(controller.getAdView());
			controller.destroy();
			controller = null;
		}

		// The new ad has loaded, so the ad kept on screen during the load can go now.
		if (previousAd != null) {
			previousAd.destroy();
			previousAd = null;
		}
		
		
		// currentAd is the ad that just reported onAdLoaded, so it is non-null here.
		controller = currentAd.createViewController(adSize);
		// If the ad view already loaded, setListener replays onAdLoaded at once.
		controller.setListener(new SashimiViewControllerListener() {

			@Override
			public void onAdLoaded(SashimiViewController ad) {
				adShown = true;
				if (listener != null) {
					listener
							.onAdLoaded(SashimiBannerView.this);

				}

				int width = (int) DeviceInfo.convertDpToPixel(adSize.getWidth(), context);
				int height = (int) DeviceInfo.convertDpToPixel(adSize.getHeight(), context);
				if(adSize.getWidth() == -1) {
					width = FrameLayout.LayoutParams.MATCH_PARENT;
				}
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
				// The view is only added once the controller reports it loaded.
				SashimiBannerView.this.addView(controller.getAdView(), params);
				// The next refresh is armed only after a successful display. onError does not
				// reschedule, so after a failure the timer stays idle until it is re-armed by
				// attaching or by enabling refresh.
				scheduleRefresh();
				
			}

			@Override
			public void onAdClicked(SashimiViewController ad) {
				if (listener != null) {
					listener
							.onAdClicked(SashimiBannerView.this);
				}

			}

		});
	}
	
	/**
	 * Sets the listener.
	 *
	 * @param listener the new listener
	 */
	public void setHimonoListener(SashimiBannerListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Gets the background color.
	 *
	 * @return the background color
	 */
	public int getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * Sets the Automatic refresh.
	 *
	 * @param refresh the new refresh automatically
	 */
	public void setRefreshAutomatically(boolean refresh) {
		// Acts only on a real change. Enabling refresh arms nothing until an ad has been
		// requested.
		if (refreshAutomatically != refresh) {
			refreshAutomatically = refresh;

			if (refreshAutomatically) {
				scheduleRefresh();
			} else {
				cancelRefresh();
			}
		}
	}
	
	/**
	 * Load ad.
	 *
	 * @param placement the placement
	 */
	public void loadAd(final String placement) {

		this.placement = placement;
		// Set here and never cleared, so after the first load scheduleRefresh is gated by
		// refreshAutomatically alone.
		adRequested = true;
		// The displayed ad becomes previousAd and stays up until the new one renders. Any older
		// previousAd still waiting is destroyed first.
		if (this.previousAd != null) {
			this.previousAd.destroy();
			this.previousAd = null;
		}
		this.previousAd = currentAd;

		
		// context must be an Activity. A failed cast lands in the catch below and is reported
		// through onAdFailed.
		try {
			((Activity)context).runOnUiThread(new Runnable() {
					
				@Override
				public void run() {
					currentAd = new MNGSashimiAdDisplayable(context,
							SashimiBannerView.this.placement);
					currentAd.setNativeAdType(2);
					currentAd
							.setNativeAdListener(new MNGNativeAdListener() {

								@Override
								public void onAdLoaded(MNGNativeAd nativeAd) {
									renderAd(nativeAd);
								}

								@Override
								public void onError(MNGNativeAd nativeAd,
										Exception e) {

									if (listener != null) {
										listener
												.onAdFailed(SashimiBannerView.this,
														e);
									}
								}

								@Override
								public void onAdClicked(MNGNativeAd nativeAd) {
									
								}


							});
					
					if (keyWord != null) {
						currentAd.setKeyWord(keyWord);
					}
					
					if (gender != null) {
						currentAd.setGender(gender);
					}
					
					if (location != null) {
						currentAd.setLocation(location);
					}
					
					if (age != null) {
						currentAd.setAge(age);
					}
					currentAd.loadAd();
				}
			});
		} catch (Exception e) {
			if (listener != null) {
				listener.onAdFailed(SashimiBannerView.this, e);
			}
		}
	}
	
	/**
	 * Destroy.
	 */
	public void destroy() {

		// Stop the timer first, so a pending RefreshTask cannot start a load on a destroyed
		// banner.
		cancelRefresh();
		if (controller != null) {
			if(controller.getAdView() != null) {
				this.removeView(controller.getAdView());
			}
		
			controller.destroy();
			controller = null;
		}

		if (currentAd != null) {
			currentAd.destroy();
		}
		// The ad kept on screen while a refresh loads, or after it failed.
		if (previousAd != null) {
			previousAd.destroy();
			previousAd = null;
		}

	}
	
	/**
	 * Schedule refresh.
	 */
	@SuppressWarnings("boxing")
	void scheduleRefresh() {
		// Without a prior loadAd there is no placement to refresh.
		if (adRequested && refreshAutomatically) {
			// Drop any armed timer, so at most one refresh is ever pending.
			cancelRefresh();

			refreshTimer = new Timer();

			// One-shot delay in ms: with the default 45 s, 45 * 1000 = 45000. The next shot is
			// armed only by the next successful render.
			refreshTimer.schedule(new RefreshTask(),
					refreshInterval * 1000);
		}
	}

	/**
	 * Cancel refresh.
	 */
	void cancelRefresh() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.FrameLayout#onAttachedToWindow()
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Re-arm only when an ad has been displayed before, since a controller exists only after
		// renderAd.
		if (controller != null && refreshAutomatically) {
			scheduleRefresh();
		}
	}

	/* (non-Javadoc)
	 * @see android.view.ViewGroup#onDetachedFromWindow()
	 */
	@Override
	protected void onDetachedFromWindow() {

		// A detached banner stops refreshing. Loading resumes on reattach.
		cancelRefresh();
		super.onDetachedFromWindow();
	}
	
	//Keyword Filter
	/**
	 * Sets the key word.
	 *
	 * @param keyWord the new key word
	 */
	public void setKeyWord(String keyWord) {
		this.keyWord = keyWord;
	}
	
	/**
	 * Sets the gender.
	 *
	 * @param gender the new gender
	 */
	public void setGender(Gender gender) {
		this.gender = gender;
	}
	
	
	/**
	 * Sets the location.
	 *
	 * @param location the new location
	 */
	public void setLocation(Location location) {
		this.location = location;
	}
	
	
	/**
	 * Sets the age.
	 *
	 * @param age the new age
	 */
	public void setAge(String age) {
		this.age = age;
	}
	
	/**
	 * Gets the age.
	 *
	 * @return the age
	 */
	public String getAge() {
		return age;
	}
	
	/**
	 * Gets the gender.
	 *
	 * @return the gender
	 */
	public Gender getGender() {
		return gender;
	}
	
	/**
	 * Gets the location.
	 *
	 * @return the location
	 */
	public Location getLocation() {
		return location;
	}
}
