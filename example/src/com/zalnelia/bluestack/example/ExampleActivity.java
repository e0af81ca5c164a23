package com.zalnelia.bluestack.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.zalnelia.bluestack.BlueStack;
import com.zalnelia.bluestack.banner.AdSize;
import com.zalnelia.bluestack.banner.BannerView;
import com.zalnelia.bluestack.banner.BannerViewListener;
import com.zalnelia.bluestack.util.Size;

/**
 * The host app's part: initializes the SDK and uses each ad type, printing every callback.
 */
public class ExampleActivity extends Activity {

    static final String APP_ID = "demo-app";

    private LinearLayout mRoot;

    static void log(String message) {
        System.out.println("[example] " + message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRoot = new LinearLayout(this);
        mRoot.setOrientation(LinearLayout.VERTICAL);
        setContentView(mRoot);

        BlueStack.INSTANCE.initialize(this, APP_ID, status -> {
            log("onInitialized " + status.getAdapterStatusMap());
            showBanner();
        });
    }

    private void showBanner() {
        BannerView banner = new BannerView(this);
        banner.setPlacementId("/demo-app/banner");
        banner.setAdSize(AdSize.BANNER);
        banner.setBannerViewListener(new BannerViewListener() {
            @Override
            public void onAdLoad(int heightDp) {
                log("banner onAdLoad " + heightDp);
            }

            @Override
            public void onAdFailToLoad(Exception exception) {
                log("banner onAdFailToLoad " + exception);
            }

            @Override
            public void onResize(Size size) {
                log("banner onResize " + size);
            }

            @Override
            public void onAdRefresh() {
                log("banner onAdRefresh");
            }

            @Override
            public void onAdFailToRefresh(Exception exception) {
                log("banner onAdFailToRefresh " + exception);
            }

            @Override
            public void onAdClick() {
                log("banner onAdClick");
            }
        });
        mRoot.addView(banner);
        banner.load(null);
    }
}
