/*
 * Builds an ad's on-screen layout in code from an ad response, in one of two shapes. Banners get a
 * badge, a call-to-action button, an icon, and a title and description. Square ads get a
 * screenshot or video with a bottom strip holding the same parts. loadAd is the single entry
 * point: it runs once, loads the icon and screenshot bitmaps with bundled fallbacks, builds the
 * layout chosen by viewType, and then tells the listener. setViewType and this view's layout
 * params must be set before loadAd, because they decide the shape, sizes and display mode. The
 * create methods share idCounter, the icon bitmap and displayMode, and destroy later recycles the
 * downloaded bitmaps.
 */
package com.soltebex.sdk.appsfire.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.soltebex.R;
import com.soltebex.sdk.appsfire.global.AdType;
import com.soltebex.sdk.appsfire.global.DisplayMode;
import com.soltebex.sdk.appsfire.global.ResourceKeys;
import com.soltebex.sdk.appsfire.util.ViewUtils;
import com.soltebex.sdk.perf.base.BaseAdView;
import com.soltebex.sdk.perf.request.MNGRequestAdResponse;
import com.soltebex.sdk.perf.util.ColorCache;
import com.soltebex.sdk.perf.util.DeviceInfo;
import com.soltebex.sdk.perf.util.FontManager;
import com.soltebex.sdk.perf.view.AdImageView;

public class AdLayoutView extends BaseAdView {

    /**
     * Source of the title, description, CTA text, ad id, video flag, video URLs and autoplay
     * setting shown by this view.
     */
    MNGRequestAdResponse response;

    Context context;
    AdLayoutListener listener;

    Bitmap icon;
    Bitmap screenshot;

    /**
     * Set when the screenshot was decoded from the bundled default resource, so recycleBitmaps
     * leaves it alone.
     */
    private boolean usingDefaultScreenshot = false;
    /**
     * Set when the icon was decoded from the bundled default resource, so recycleBitmaps leaves it
     * alone.
     */
    private boolean usingDefaultIcon = false;

    /**
     * Set on the first loadAd call, which makes later calls no-ops. It also lets setEventListener
     * tell a listener that arrives after loading.
     */
    boolean loaded;
    /**
     * Guards onLoaded so it fires at most once, whether it comes from loadAd or from
     * setEventListener.
     */
    boolean listenerNotified;

    /**
     * Source of child view ids, starting at 0 and incremented once per id handed out.
     * RelativeLayout rules such as RIGHT_OF, BELOW and ABOVE refer to these ids.
     */
    private int idCounter = 0;

    /**
     * Holds the icon's dominant color in HSV form when the CTA color is derived from the icon.
     */
    private float[] hsvColors;

    /**
     * Chooses the layout: SQUARE builds the screenshot/video layout, and every other value takes
     * the banner path.
     */
    private AdType viewType = AdType.BANNER;

    private Typeface typeface;
    private Button ctaButton;
    private Drawable badgeDrawable;
    private AdImageView iconView;

    private RelativeLayout contentLayout;

    /**
     * Size multiplier used only in EXTENDED mode. For example, a 12sp text becomes (int)(12 × 1.8)
     * = 21sp.
     */
    private float scale = 1.8f;

    /**
     * Starts as MINIMALE. loadAd switches it to EXTENDED only for banners taller than 50dp, and
     * only before the banner views are built.
     */
    private DisplayMode displayMode = DisplayMode.MINIMALE;

    /**
     * Keeps the CTA background color per ad id, so the dominant-color computation is skipped once
     * a color is saved.
     */
    private ColorCache colorCache;

    /**
     * Defines the style used for a given view.
     */
    public enum ViewStyle {

        Custom,

        Minimal,

        Extended
    }

    /**
     * Listens for the ad to be loaded.
     */
    public interface AdLayoutListener {
        /**
         * When the AdLayoutView has been loaded and is ready
         * to be displayed.
         *
         * @param view A reference to the view that is now ready
         *             to display.
         */
        void onLoaded(AdLayoutView view);

        /**
         * When the user taps the call-to-action button.
         */
        void onClicked(AdLayoutView view);
    }
    /**
     * Only prepares shared resources: context, response, color cache, typeface and badge drawable.
     * No child views exist until loadAd builds them.
     */
    public AdLayoutView(Context context, BaseAdView.ImpressionListener impressionListener, MNGRequestAdResponse response){
        super(context, response, impressionListener);
        this.context = context;
        this.response = response;
        colorCache = new ColorCache(this.context);
        loadTypeface();
        loadBadgeDrawable();
    }

    private void loadTypeface() {
        this.typeface = FontManager.getInstance().getTypeface(this.context, ResourceKeys.FONT_NAME);
    }
    /**
     * If the lookup throws, badgeDrawable stays null and the badge image views end up with no
     * image.
     */
    private void loadBadgeDrawable(){
        try {
            this.badgeDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.adbadge, null);
        } catch (Exception e) { }
    }

    /**
     * Builds the banner hierarchy from createRootLayout and adds it as a child of this view.
     */
    private void attachLayout(){
        this.addView(createRootLayout());
    }

    /**
     * Builds the CTA button and stores it in the ctaButton field; each call replaces the field.
     * Square ads get the square size centered in the parent. Banners get the regular size,
     * centered vertically at the parent's right edge with a right margin. Both use the
     * icon-derived or cached color.
     */
    private void createCtaButton() {
        ctaButton = new Button(this.context);
        int paddingSide = ViewUtils.dpToPx(ResourceKeys.CTA_MARGIN, this.context);
        int textSize = ResourceKeys.CTA_TEXT_SIZE;
        int heightInPixels = ViewUtils.dpToPx(ResourceKeys.CTA_HEIGHT, this.context);
        int widthInPixels = ViewUtils.dpToPx(ResourceKeys.CTA_WIDTH, this.context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
        if(viewType == AdType.SQUARE){
            heightInPixels = ViewUtils.dpToPx(ResourceKeys.SQUARE_CTA_HEIGHT, this.context);
            widthInPixels = ViewUtils.dpToPx(ResourceKeys.SQUARE_CTA_WIDTH, this.context);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        else {
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.setMargins(0, 0, paddingSide, 0);
        }
        // The radius is taken from the unscaled height and then scaled by the same factor, so the
        // button stays pill-shaped. For example, a 60px height gives a 30px radius; in extended
        // mode that becomes 108px and 54px.
        int cornerRadiusInPixels = heightInPixels / 2;
        if(displayMode == DisplayMode.EXTENDED) {
            textSize = (int) (textSize * scale);
            widthInPixels = (int) (widthInPixels * scale);
            heightInPixels = (int) (heightInPixels * scale);
            cornerRadiusInPixels = (int) (cornerRadiusInPixels * scale);
        }

        params.width = widthInPixels;
        params.height = heightInPixels;

        ctaButton.setAllCaps(false);
        ctaButton.setTypeface(typeface);
        ctaButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        ctaButton.setTextColor(Color.WHITE);
        ctaButton.setIncludeFontPadding(false);
        ctaButton.setText(ViewUtils.getInstance().formatCtaText(response.getCTAText()));
        ctaButton.setPadding(0, 0, 0, 0);

        int color;
        // A cached value is reused only when it differs from -1; otherwise the color is computed
        // below.
        if ((color = colorCache.getColor(response.getAdId())) == -1) {
            // no cached color: default pink, or the icon's dominant color
            color = Color.parseColor("#ff0097");
            // Only a color derived from the icon is saved, so the default pink is never cached.
            // Because loadBitmaps runs first and falls back to the default icon, the icon is
            // usually present here.
            if(icon!=null && !icon.isRecycled()) {
                hsvColors = ViewUtils.getInstance().getDominantHsv(icon);
                color = Color.HSVToColor(hsvColors);
                colorCache.saveColor(color, response.getAdId());
            }
        }
        ctaButton.setBackground(ViewUtils.createRoundedBackground(color, cornerRadiusInPixels));
        ctaButton.setLayoutParams(params);
        // Ids are assigned in creation order, so the order of the create calls decides which id
        // each view gets.
        ctaButton.setId(idCounter++);
        ctaButton.setClickable(true);
        ctaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks go through notifyClick, which does nothing when no listener is set.
                notifyClick();
            }
        });
    }

    /**
     * Order matters: children added later draw on top. createIconView must run before
     * createTextLayout, because the text block is placed RIGHT_OF the icon's id.
     */
    private RelativeLayout createRootLayout() {
        RelativeLayout relativeLayout = new RelativeLayout(this.context);
        relativeLayout.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeLayout.setLayoutParams(params);

        // Ad badge
        relativeLayout.addView(createBadgeLayout());

        // CTA button
        createCtaButton();
        relativeLayout.addView(ctaButton);

        // Icon
        createIconView();
        relativeLayout.addView(iconView);

        // Text views
        relativeLayout.addView(createTextLayout());
        return relativeLayout;
    }

    /**
     * Places the title and the description below it in a block to the right of the icon,
     * vertically centered. In EXTENDED mode the text sizes and side margins are scaled. Requires
     * iconView to exist already.
     */
    private RelativeLayout createTextLayout(){
        int leftMargin = ViewUtils.dpToPx(ResourceKeys.TEXT_LEFT_MARGIN, this.context);
        int rightMargin = ViewUtils.dpToPx(ResourceKeys.TEXT_RIGHT_MARGIN, this.context);
        int titleTextSize = ResourceKeys.TITLE_TEXT_SIZE;
        int descriptionTextSize = ResourceKeys.DESCRIPTION_TEXT_SIZE;
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams descriptionParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout textLayout = new RelativeLayout(this.context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Reads iconView's id, so calling this before createIconView would fail on a null
        // iconView.
        layoutParams.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
        titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        descriptionParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        if (displayMode == DisplayMode.EXTENDED) {
            titleTextSize = (int) (titleTextSize * scale);
            descriptionTextSize = (int) (descriptionTextSize * scale);
            leftMargin = (int) (leftMargin * scale);
            rightMargin = (int) (rightMargin * scale);
        }
        layoutParams.setMargins(leftMargin, 0, rightMargin, 0);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        TextView titleView = new TextView(this.context);
        // A null title leaves the view with no text but still in the layout, so the description
        // position does not change.
        if(response.getTitle() != null){
            titleView.setText(response.getTitle());
        }
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTypeface(typeface);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize);
        // The title needs an id so the description's BELOW rule can refer to it.
        titleView.setId(idCounter++);
        titleView.setTextColor(Color.BLACK);
        titleView.setLayoutParams(titleParams);
        textLayout.addView(titleView);
        textLayout.setLayoutParams(layoutParams);

        TextView descriptionView = new TextView(this.context);
        if(response.getDescription() != null){
            descriptionView.setText(response.getDescription());
        }
        descriptionView.setMaxLines(1);
        descriptionView.setTypeface(typeface);
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, descriptionTextSize);
        descriptionView.setEllipsize(TextUtils.TruncateAt.END);
        descriptionView.setTextColor(Color.BLACK);
        descriptionParams.addRule(RelativeLayout.BELOW, titleView.getId());
        descriptionView.setLayoutParams(descriptionParams);
        textLayout.addView(descriptionView);
        return textLayout;
    }

    /**
     * Builds a square icon of ICON_SIZE dp, left-aligned and vertically centered with a left
     * margin. Size and margin are both scaled in EXTENDED mode. The image is set only when the
     * icon bitmap is usable.
     */
    private void createIconView() {
        int iconSize = ViewUtils.dpToPx(ResourceKeys.ICON_SIZE, this.context);
        int sideMargin = ViewUtils.dpToPx(ResourceKeys.ICON_MARGIN, this.context);
        if (displayMode == DisplayMode.EXTENDED) {
            iconSize = (int) (iconSize * scale);
            sideMargin = (int) (sideMargin * scale);
        }
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        iconParams.setMargins(sideMargin, 0, 0, 0);

        iconView = new AdImageView(this.context);
        iconView.setLayoutParams(iconParams);
        iconView.setId(idCounter++);
        iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if(icon!=null &&!icon.isRecycled()){
            iconView.setImageBitmap(icon);
        }
    }

    /**
     * Places the badge in the top-right corner, with the same margin from the top and the right.
     * Square ads use their own size and margin, and EXTENDED mode scales both.
     */
    private RelativeLayout createBadgeLayout(){
        RelativeLayout badgeLayout = new RelativeLayout(this.context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = ViewUtils.dpToPx(ResourceKeys.BADGE_MARGIN, this.context);
        int badgeWidth = ViewUtils.dpToPx(ResourceKeys.BADGE_SIZE, this.context);
        int badgeHeight = ViewUtils.dpToPx(ResourceKeys.BADGE_SIZE, this.context);
        if(viewType == AdType.SQUARE){
            margin = ViewUtils.dpToPx(ResourceKeys.SQUARE_BADGE_MARGIN, this.context);
            badgeWidth = ViewUtils.dpToPx(ResourceKeys.SQUARE_BADGE_SIZE, this.context);
            badgeHeight = ViewUtils.dpToPx(ResourceKeys.SQUARE_BADGE_SIZE, this.context);
        }
        if (displayMode == DisplayMode.EXTENDED) {
            margin = (int) (margin * scale);
            badgeWidth = (int) (badgeWidth * scale);
            badgeHeight = (int) (badgeHeight * scale);
        }
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.setMargins(0, margin, margin, 0);
        badgeLayout.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(badgeWidth, badgeHeight);
        AdImageView badgeView = new AdImageView(this.context);
        badgeView.setImageDrawable(badgeDrawable);
        badgeView.setLayoutParams(imageParams);
        badgeLayout.addView(badgeView);
        return badgeLayout;
    }

    /**
     * The icon always gets a fallback to the bundled default. A screenshot is loaded only for
     * SQUARE ads, so in banner mode it stays null. The flags record which bitmaps came from
     * resources.
     */
    private void loadBitmaps(String iconURL, String screenshotURL, int screenWidth, int screenHeight) {
        icon = ViewUtils.loadBitmap(context, iconURL, screenWidth, screenHeight);
        if (icon == null) {
            icon = BitmapFactory.decodeResource(getResources(), R.drawable.default_icon);
            usingDefaultIcon = true;
        }
        // Short-circuit evaluation means banners never attempt the screenshot load; for square ads
        // the load result is assigned and tested in the same expression.
        if(viewType == AdType.SQUARE && ((screenshot = ViewUtils.loadBitmap(context, screenshotURL, screenWidth, screenHeight)) == null)) {
            screenshot = BitmapFactory.decodeResource(getResources(), R.drawable.default_screenshot);
            usingDefaultScreenshot = true;
        }
    }

    /**
     * Layers, from bottom to top: the screenshot, an optional video container covering the same
     * area, then the bottom banner strip, which draws above both.
     */
    private void buildSquareLayout(){
        RelativeLayout relativeLayout = new RelativeLayout(this.context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeLayout.setLayoutParams(params);

        relativeLayout.addView(createScreenshotView());

        contentLayout = createVideoLayout();
        if(contentLayout != null) {
            relativeLayout.addView(contentLayout);
        }
        relativeLayout.addView(createBannerLayout());

        this.addView(relativeLayout);
    }

    /**
     * The row takes half of this view's layout-param width, so params with a pixel width must
     * already be set. For example, a 600px width gives a 300px row. The row holds the small icon
     * followed by the one-line title, centered.
     */
    private LinearLayout createTitleRow(){
        LinearLayout parentLayout = new LinearLayout(this.context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(this.getLayoutParams().width/2, LinearLayout.LayoutParams.WRAP_CONTENT);
        parentLayout.setLayoutParams(params);
        parentLayout.setOrientation(LinearLayout.HORIZONTAL);
        parentLayout.setGravity(Gravity.CENTER);

        int textSize = ResourceKeys.SQUARE_TITLE_TEXT_SIZE;

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        TextView titleView = new TextView(this.context);
        // 5dp of horizontal padding keeps the title text from touching the icon.
        titleView.setPadding(ViewUtils.dpToPx(5, this.context), 0, ViewUtils.dpToPx(5, this.context), 0);
        titleView.setGravity(Gravity.CENTER);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTypeface(typeface);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        titleView.setId(idCounter++);
        titleView.setTextColor(Color.BLACK);
        if(response.getTitle() != null) {
            titleView.setText(response.getTitle());
        }
        titleView.setLayoutParams(titleParams);

        AdImageView imageView = new AdImageView(this.context);
        int iconSize =  ViewUtils.dpToPx(ResourceKeys.SQUARE_ICON_SIZE, this.context);
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        imageView.setLayoutParams(imageParams);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if(icon!=null && !icon.isRecycled()){
            imageView.setImageBitmap(icon);
        }

        parentLayout.addView(imageView);
        parentLayout.addView(titleView);
        return parentLayout;

    }
    /**
     * A single line of description, centered and ellipsized, using the square description size and
     * side margins. A null description leaves it empty.
     */
    private TextView createDescriptionView(){
        int textSize = ResourceKeys.SQUARE_DESCRIPTION_TEXT_SIZE;
        TextView descriptionView = new TextView(this.context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params.setMargins(ViewUtils.dpToPx(ResourceKeys.SQUARE_DESCRIPTION_LEFT_MARGIN, this.context), 0, ViewUtils.dpToPx(ResourceKeys.SQUARE_DESCRIPTION_RIGHT_MARGIN, this.context), 0);
        if(response.getDescription() != null){
            descriptionView.setText(response.getDescription());
        }
        descriptionView.setLayoutParams(params);
        descriptionView.setMaxLines(1);
        descriptionView.setTypeface(typeface);
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        descriptionView.setEllipsize(TextUtils.TruncateAt.END);
        descriptionView.setTextColor(Color.BLACK);
        descriptionView.setGravity(Gravity.CENTER);
        return descriptionView;
    }

    /**
     * The outer strip is bannerHeight + iconRadius tall, with a transparent top part of
     * iconRadius. The white main layout of bannerHeight sits at its bottom. For example,
     * bannerHeight 100px and icon 40px give an outer height of 120px, a title row of 50px and a
     * description area of 100/2 − 20 = 30px.
     */
    private RelativeLayout createBannerLayout(){
        int iconSize = ViewUtils.dpToPx(ResourceKeys.SQUARE_ICON_SIZE, this.context);
        int iconRadius = iconSize/2;
        int bannerHeight = ViewUtils.dpToPx(ResourceKeys.SQUARE_BANNER_HEIGHT, this.context);
        RelativeLayout outerLayout = new RelativeLayout(this.context);
        outerLayout.setClipToPadding(false);
        RelativeLayout.LayoutParams outerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,bannerHeight +iconRadius);
        outerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        outerLayout.setLayoutParams(outerParams);
        outerLayout.setBackgroundColor(Color.TRANSPARENT);

        RelativeLayout mainLayout = new RelativeLayout(this.context);
        RelativeLayout.LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, bannerHeight);
        mainLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mainLayout.setLayoutParams(mainLayoutParams);
        mainLayout.setBackgroundColor(Color.WHITE);

        mainLayout.addView(createBadgeLayout());
        // Fills ctaButton, which is placed into buttonLayout below. The badge above is added
        // before the button.
        createCtaButton();

        RelativeLayout titleRow = new RelativeLayout(this.context);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, bannerHeight/2);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        titleRow.setLayoutParams(titleParams);
        // The title row needs an id so the description area can be placed ABOVE it.
        titleRow.setId(idCounter++);

        RelativeLayout buttonLayout = new RelativeLayout(this.context);
        // The button area is the right half of this view's layout-param width, matching the left
        // half used by createTitleRow.
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(this.getLayoutParams().width/2, RelativeLayout.LayoutParams.MATCH_PARENT);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonLayout.setLayoutParams(buttonParams);
        buttonLayout.addView(ctaButton);
        titleRow.addView(buttonLayout);
        titleRow.addView(createTitleRow());

        RelativeLayout descriptionLayout = new RelativeLayout(this.context);
        RelativeLayout.LayoutParams descriptionParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,bannerHeight/2 - iconRadius);
        descriptionParams.addRule(RelativeLayout.ABOVE,titleRow.getId());
        descriptionLayout.setLayoutParams(descriptionParams);
        descriptionLayout.addView(createDescriptionView());

        mainLayout.addView(titleRow);
        mainLayout.addView(descriptionLayout);


        outerLayout.addView(mainLayout);
        return outerLayout;
    }

    /**
     * Fills the whole view except a bottom margin equal to the banner height, so the banner strip
     * does not cover it. FIT_XY stretches the image, and a missing or recycled screenshot falls
     * back to the default resource.
     */
    private AdImageView createScreenshotView(){
        AdImageView imageView = new AdImageView(this.context);
        int margin = ViewUtils.dpToPx(ResourceKeys.SQUARE_BANNER_HEIGHT, this.context);
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        imageParams.setMargins(0,0,0, margin);
        imageView.setLayoutParams(imageParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        if(screenshot!=null && !screenshot.isRecycled()){
            imageView.setImageBitmap(screenshot);
        }else {
            imageView.setImageResource(R.drawable.default_screenshot);
        }
        return imageView;
    }

    /**
     * Returns null for non-video ads, and buildSquareLayout then skips it. For video ads it covers
     * the screenshot area and uses the first video URL, the autoplay setting, and the screenshot
     * bitmap.
     */
    private RelativeLayout createVideoLayout(){
        if(response.isVideoAd()){
            int margin = ViewUtils.dpToPx(ResourceKeys.SQUARE_BANNER_HEIGHT, this.context);
            //create container
            RelativeLayout containerLayout = new RelativeLayout(context);
            //set params
            RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            containerParams.setMargins(0,0,0,margin);
            containerLayout.setLayoutParams(containerParams);

            //add video player view
            containerLayout.addView(ViewUtils.createVideoView(context,response.getVideoURLs()[0],response.getAutoplay(),screenshot));
            return containerLayout;
        }
        return null;
    }

    /**
     * Recycles only the bitmaps that were loaded from URLs and are not already recycled. Bitmaps
     * decoded from default resources are kept.
     */
    private void recycleBitmaps(){
        if (screenshot!=null && !screenshot.isRecycled() && !usingDefaultScreenshot){
            screenshot.recycle();
        }
        if (icon!=null && !icon.isRecycled() && !usingDefaultIcon){
            icon.recycle();
        }
    }

    /**
     * If loading already happened and no onLoaded was sent, the new listener is told right away. A
     * listener set after that notification never gets onLoaded.
     */
    public void setEventListener(AdLayoutListener listener){

        this.listener = listener;
        if(loaded && listener != null && !listenerNotified) {
            listenerNotified = true;
            listener.onLoaded(this);
        }
    }

    /**
     * Must be called before loadAd, which reads viewType to choose the bitmaps to load, the layout
     * and the sizes.
     */
    public void setViewType(AdType adType){
        this.viewType = adType;
    }

    /**
     * Runs only once per view. Square ads load bitmaps at screen size. Banners request a width of
     * 320 and a height scaled by integer division. For example, 1080×1920 gives 1920 × 320 / 1080
     * = 568, and a screenWidth of 0 would throw ArithmeticException.
     */
    public void loadAd(String iconURL, String screenshotURL, int screenWidth, int screenHeight){
        if(!loaded) {
            loaded = true;
            if(viewType == AdType.SQUARE) {
                loadBitmaps(iconURL, screenshotURL, screenWidth, screenHeight);
                buildSquareLayout();
            }
            else {
                loadBitmaps(iconURL, screenshotURL, 320, screenHeight * 320 / screenWidth);
                // Reads the height from this view's layout params, so they must be set before
                // loadAd. The mode has to be decided before attachLayout, because every create
                // method reads displayMode.
                float dpHeight = DeviceInfo.pxToDp(this.getLayoutParams().height, context);
                if (dpHeight > 50) displayMode = DisplayMode.EXTENDED;
                attachLayout();
            }
            // A listener set before loading is told here; setEventListener tells a later one.
            if (listener != null && !listenerNotified) {
                listenerNotified = true;
                listener.onLoaded(this);
            }
        }
    }

    /**
     * Invoked by the CTA button's click handler.
     */
    protected void notifyClick(){
        if(listener!=null){
            listener.onClicked(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Releases any Bitmap resources held by this view.
     */
    public void destroy() {
        // Bitmaps are recycled before the base class releases its own resources.
        recycleBitmaps();

        super.release();
    }

}
