/*
 * Builds, entirely in code, a full-screen playback overlay that starts invisible. It has a top bar
 * with home, cast and play/pause buttons, a centred block with a logo image and title, and a
 * bottom row with rewind, share and, when favorites are enabled, a like toggle. Every button and
 * the logo act through the ETVClient singleton. The constructors store weak references to the
 * children that updateChromecastButton and updateVideoInfo later redraw, from ETVClient's cast
 * state and from an ETVVideoInfo. The static favorites-data flag is read only while building, so
 * it must be set before an overlay is constructed to give it a count label.
 */
package com.quavetro.sdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.quavetro.sdk.channel.EtvSubscriptionManager;
import com.quavetro.sdk.tasks.ETVDownloadImageTask;
import com.google.android.gms.ads.AdSize;

import java.lang.ref.WeakReference;

public class ETVVideoOverlay extends RelativeLayout {

	private static final String TAG = "ETVVideoOverlay";
    private static final String FAVORITES_LABEL_TAG = "favoritesLabel";

    /**
     * Shared by every overlay. Changing it does not add or remove the label on overlays that
     * already exist.
     */
    private static boolean mShowFavoritesData = false;

    public static void setShowFavoritesData(boolean flag) {
        mShowFavoritesData = flag;
    }

    public static boolean shouldShowFavoritesData() {
        return mShowFavoritesData;
    }

    /**
     * These references are filled in by initVideoOverlay; each target is fetched with get() and
     * null-checked before use.
     */
    private WeakReference<ImageButton> mCastButtonRef;
    private WeakReference<ImageView> mVideoImage;
    private WeakReference<TextView> mVideoTitle;
    private WeakReference<ViewSwitcher> mVideoFavorited;
    private WeakReference<ImageButton> mPlayButtonRef;
    /**
     * One static listener is shared by all overlays and is attached to the logo only when the
     * video has an external URL. Clicks are ignored while no ETVClient instance exists.
     */
    private static final OnClickListener mSourceLogoClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ETVClient client = ETVClient.getInstance();
            if (null == client) {
                return;
            }

            client.sourceLogoClicked();
        }
    };

    /**
     * Its target stays null when favorites are disabled or the favorites data is hidden, so
     * updates then skip the count.
     */
    private WeakReference<EtvTextView> mFavoritesLabel;

	public ETVVideoOverlay(Context context) {
		super(context);
		// Every constructor builds the same child tree, so an overlay inflated from XML gets the
		// same children as one created in code.
		initVideoOverlay();
	}
	
	public ETVVideoOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		initVideoOverlay();
	}
	
	public ETVVideoOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initVideoOverlay();
	}

    /**
     * Sizes come from the screen dimensions and density reported by ETVClient, not from measuring
     * this view. If there is no context, nothing is built and every reference stays null, so
     * updateVideoInfo returns at once.
     */
    private void initVideoOverlay() {
        if (null == getContext()) {
            return;
        }
        LayoutParams videoOverlayLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

        this.setLayoutParams(videoOverlayLayoutParams);
        // Starts hidden; this class never makes itself visible.
        this.setVisibility(View.INVISIBLE);

        // space left beside a medium rectangle ad
        int availableHeight = ETVClient.getInstance().getScreenHeight() - (int) (AdSize.MEDIUM_RECTANGLE.getHeight() * ETVClient.getInstance().getScreenDensity()) - 40;
        // For example, on a 1920 px wide screen at density 2.0, the 300 dp ad width is 600 px, so
        // availableWidth = 1920 - 600 - 40 = 1280.
        int availableWidth = ETVClient.getInstance().getScreenWidth() - (int) (AdSize.MEDIUM_RECTANGLE.getWidth() * ETVClient.getInstance().getScreenDensity()) - 40 ;

        // Top-bar buttons are a sixth of the screen height, capped just below at the available
        // height. On a 1080 px tall screen at density 2.0 this gives 180. The available height is
        // 1080 - 500 - 40 = 540, so 180 stays.
        int defaultSize = ETVClient.getInstance().getScreenHeight() / 6;
        int margin = 20;

        if (defaultSize > availableHeight) {
            defaultSize = availableHeight;
        }

        LayoutParams topBarLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        topBarLayoutParams.setMargins(margin, margin, margin, 0);
        RelativeLayout topBar = new RelativeLayout(getContext());
        topBar.setLayoutParams(topBarLayoutParams);
        this.addView(topBar);

        final ImageButton playButton = new ImageButton(getContext());
        // The icon shows the action a click will take, so it is play while paused and pause while
        // playing.
        if (ETVClient.getInstance().isPaused()) {
            playButton.setImageResource(R.drawable.ic_action_play);
        } else {
            playButton.setImageResource(R.drawable.ic_action_pause);
        }
        playButton.setBackgroundResource(R.drawable.button_overlay);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ETVClient client = ETVClient.getInstance();
                // If the button has already been collected, the click is ignored.
                ImageButton button = mPlayButtonRef.get();
                if (client != null && button != null) {
                    if (client.isPaused()) {
                        client.resumed();
                        button.setImageResource(R.drawable.ic_action_pause);
                    } else {
                        // While casting, the cast media is paused as well before the client is
                        // marked paused.
                        if (ETVClient.isCasting()) {
                            ETVClient.pauseCastMedia();
                        }
                        client.paused();
                        button.setImageResource(R.drawable.ic_action_play);
                    }
                }
            }
        });
        LayoutParams playLayoutParams = new LayoutParams(defaultSize, defaultSize);
        // Play sits at the right and cast in the centre; home has no rules, so RelativeLayout
        // places it at the top-left.
        playLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        playButton.setLayoutParams(playLayoutParams);
        topBar.addView(playButton);
        mPlayButtonRef = new WeakReference<ImageButton>(playButton);

        ImageButton castButton = new ImageButton(getContext());
        castButton.setBackgroundResource(R.drawable.button_overlay);
        castButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ETVClient.getInstance().chromecastMenuRequested();
            }
        });
        LayoutParams castLayoutParams = new LayoutParams(defaultSize, defaultSize);
        castLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        castLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        castButton.setLayoutParams(castLayoutParams);
        topBar.addView(castButton);
        mCastButtonRef = new WeakReference<ImageButton>(castButton);
        // Called only after mCastButtonRef is set, because updateChromecastButton returns early
        // without it.
        updateChromecastButton();

        ImageButton home = new ImageButton(getContext());
        home.setImageResource(R.drawable.ic_action_home);
        home.setBackgroundResource(R.drawable.button_overlay);
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ETVClient.getInstance().changeChannel();
            }
        });
        LayoutParams homeLayoutParams = new LayoutParams(defaultSize, defaultSize);
        home.setLayoutParams(homeLayoutParams);
        topBar.addView(home);

        LinearLayout videoInfoLayout = new LinearLayout(getContext());
        // The info block spans availableWidth, right-aligned and vertically centred, with 20 px of
        // padding on every side.
        LayoutParams videoInfoLayoutParams = new LayoutParams(availableWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        videoInfoLayoutParams.setMargins(0, 0, 20, 0);
        videoInfoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        videoInfoLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        videoInfoLayout.setLayoutParams(videoInfoLayoutParams);
        videoInfoLayout.setPadding(20, 20, 20, 20);
        videoInfoLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        videoInfoLayout.setOrientation(LinearLayout.VERTICAL);
        this.addView(videoInfoLayout);

        ETVChannelLogoImageView videoImage = new ETVChannelLogoImageView(getContext());
        // The logo is a square a quarter of availableWidth wide, so 320 px when availableWidth is
        // 1280.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(availableWidth/4, availableWidth/4);
        layoutParams.setMargins(20, 20, 20, 20);
        videoImage.setLayoutParams(layoutParams);
        videoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        videoInfoLayout.addView(videoImage);
        mVideoImage = new WeakReference<ImageView>(videoImage);

        TextView videoTitle = new TextView(getContext());
        videoTitle.setGravity(Gravity.CENTER);
        videoTitle.setTypeface(ETVClient.getInstance().mTypeface);
        videoTitle.setTextColor(Color.WHITE);
        videoInfoLayout.addView(videoTitle);
        mVideoTitle = new WeakReference<TextView>(videoTitle);

        LinearLayout overlayActions = new LinearLayout(getContext());
        LayoutParams overlayActionsLayoutParams = new LayoutParams(availableWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        overlayActionsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        overlayActionsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        overlayActionsLayoutParams.setMargins(0, 0, 20, 20);
        overlayActions.setGravity(Gravity.CENTER_HORIZONTAL);
        overlayActions.setOrientation(LinearLayout.HORIZONTAL);
        overlayActions.setLayoutParams(overlayActionsLayoutParams);
        this.addView(overlayActions);

        // Shrinks the button size so five buttons fit across availableWidth. This affects only the
        // bottom row, because the top bar is already built. With availableWidth 1280, the limit is
        // 256 and 180 stays; with 600, the size becomes 120.
        if ((availableWidth / 5) < defaultSize) {
            defaultSize = availableWidth / 5;
        }

        ImageButton rewind = new ImageButton(getContext());
        rewind.setImageResource(R.drawable.ic_action_rewind);
        rewind.setBackgroundResource(R.drawable.button_overlay);
        LinearLayout.LayoutParams rewindLayoutParams = new LinearLayout.LayoutParams(defaultSize, defaultSize);
        rewind.setLayoutParams(rewindLayoutParams);
        rewind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ETVClient.getInstance().requestRewind();
                // A rewind also resumes playback.
                ETVClient.getInstance().resumed();
            }
        });
        overlayActions.addView(rewind);

        ImageButton share = new ImageButton(getContext());
        share.setImageResource(R.drawable.ic_action_share);
        share.setBackgroundResource(R.drawable.button_overlay);
        LinearLayout.LayoutParams shareLayoutParams = new LinearLayout.LayoutParams(defaultSize, defaultSize);
        share.setLayoutParams(shareLayoutParams);
        share.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ETVClient.getInstance().shareStarted();
            }
        });
        overlayActions.addView(share);

        if (ETVClient.getInstance().isFavoritesEnabled()) {
            LinearLayout favoritesContainerLayout = new LinearLayout(getContext());
            favoritesContainerLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams favoritesContainerLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            favoritesContainerLayout.setLayoutParams(favoritesContainerLayoutParams);

            // Child 0 is the unliked image and child 1 the liked one. Both updateVideoInfo and the
            // click listener rely on this order.
            ViewSwitcher favoriteSwitcher = new ViewSwitcher(getContext());
            ImageView favoriteImage = new ImageView(getContext());
            favoriteImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_action_like));
            favoriteImage.setBackgroundResource(R.drawable.button_overlay);
            // Both images share the share button's layout params, so they match its size.
            favoriteImage.setLayoutParams(shareLayoutParams);
            ImageView favoritedImage = new ImageView(getContext());
            favoritedImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_action_liked));
            favoritedImage.setBackgroundResource(R.drawable.button_overlay);
            favoritedImage.setLayoutParams(shareLayoutParams);
            favoriteSwitcher.addView(favoriteImage);
            favoriteSwitcher.addView(favoritedImage);
            mVideoFavorited = new WeakReference<ViewSwitcher>(favoriteSwitcher);
            favoritesContainerLayout.addView(favoriteSwitcher);

            if (mShowFavoritesData) {
                EtvTextView favoritesLabel = new EtvTextView(getContext());
                // The label fills the row's height, so CENTER_VERTICAL lines the text up with the
                // icon.
                LayoutParams layoutParamsLabel = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                favoritesLabel.setLayoutParams(layoutParamsLabel);
                favoritesLabel.setGravity(Gravity.CENTER_VERTICAL);
                // This text is overwritten with the video's count whenever updateVideoInfo runs.
                favoritesLabel.setText("1234");
                mFavoritesLabel = new WeakReference<EtvTextView>(favoritesLabel);
                favoritesContainerLayout.addView(favoritesLabel);
            } else {
                mFavoritesLabel = new WeakReference<EtvTextView>(null);
            }

            overlayActions.addView(favoritesContainerLayout);
        } else {
            // Empty references rather than null fields, so updateVideoInfo can call get() on them
            // without checking.
            mVideoFavorited = new WeakReference<ViewSwitcher>(null);
            mFavoritesLabel = new WeakReference<EtvTextView>(null);
        }
    }

    /**
     * Checks the states in priority order: casting, connecting, available, none. The button is
     * re-enabled first, so only the no-device state leaves it disabled.
     */
    protected void updateChromecastButton() {
        if (null == mCastButtonRef) {
            if (ETVClient.isDebugEnabled()) {
                Log.e(TAG, "No Chromecast button reference");
            }
            return;
        }

        ImageButton button = mCastButtonRef.get();
        if (null == button) {
            if (ETVClient.isDebugEnabled()) {
                Log.e(TAG, "No Chromecast button");
            }
            return;
        }

        button.setEnabled(true);

        if (ETVClient.isCasting()) {
            button.setImageResource(R.drawable.ic_media_route_on_holo_dark);
        } else if (ETVClient.isChromecastConnecting()) {
            button.setImageResource(R.drawable.ic_media_route_connecting_holo_dark);
            // The cast assumes the connecting resource is an animation drawable; starting it makes
            // the icon animate.
            AnimationDrawable animationDrawable = (AnimationDrawable) button.getDrawable();
            if (animationDrawable != null) {
                animationDrawable.start();
            }
        } else if (ETVClient.isChromecastAvailable()) {
            button.setImageResource(R.drawable.ic_media_route_off_holo_dark);
        } else {
            button.setImageResource(R.drawable.ic_media_route_disabled_holo_dark);
            button.setEnabled(false);
        }
    }

    /**
     * Returns silently when the overlay was never built or its views have been collected. The play
     * icon, logo click, background, title, count and favorite state are reapplied on every call.
     */
    protected void updateVideoInfo(final ETVVideoInfo videoInfo) {
        if (null == videoInfo || null == mVideoTitle || null == mVideoImage || null == mPlayButtonRef) {
            return;
        }

        if (ETVClient.getInstance().getDebugMode()) {
            Log.v(TAG, String.format("updateVideoInfo: %s", videoInfo.getTitle()));
        }

        ImageView videoImage = mVideoImage.get();
        TextView videoTitle = mVideoTitle.get();
        ViewSwitcher videoFavorited = mVideoFavorited.get();
        ImageButton playButton = mPlayButtonRef.get();
        EtvTextView favoritesLabel = mFavoritesLabel.get();

        if (null == videoImage || null == videoTitle || null == playButton) {
            return;
        }
        // The logo is reloaded only when the image's tag differs from the video id; this class
        // never sets that tag.
        if(videoInfo.getId().equals(videoImage.getTag()) == false) {
            // A bundled resource id greater than zero is preferred. Otherwise the logo is
            // downloaded asynchronously from the logo URL into the image.
            if (videoInfo.getLogoResource() > 0 && getContext() != null && getContext().getResources() != null) {
                videoImage.setImageDrawable(getContext().getResources().getDrawable(videoInfo.getLogoResource()));
            } else {
                ETVDownloadImageTask videoImageDownloader = new ETVDownloadImageTask(videoImage);
                videoImageDownloader.execute(videoInfo.getLogoUrl());
            }
        }

        if (ETVClient.getInstance().isPaused()) {
            playButton.setImageResource(R.drawable.ic_action_play);
        } else {
            playButton.setImageResource(R.drawable.ic_action_pause);
        }

        if (videoInfo.getExternalUrl() != null) {
            videoImage.setOnClickListener(mSourceLogoClickListener);
        } else {
            videoImage.setOnClickListener(null);
        }

        // YouTube videos get the opaque background; every other player type gets the translucent
        // one.
        if (videoInfo.getPlayer() == ETVVideoInfo.TYPE_YOUTUBE) {
            setBackgroundResource(R.color.channel_overlay_opaque_background);
        } else {
            setBackgroundResource(R.color.channel_overlay_background);
        }

        videoTitle.setText(videoInfo.getTitle());

        if (null != favoritesLabel) {
            favoritesLabel.setText(String.format("%d", videoInfo.getNumberOfFavorites()));
        }

        if (null != videoFavorited) {
            // Each switch is a 100 ms fade: out with acceleration, in with deceleration.
            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(100);
            fadeOut.setInterpolator(new AccelerateInterpolator());

            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setDuration(100);
            fadeIn.setInterpolator(new DecelerateInterpolator());

            videoFavorited.setOutAnimation(fadeOut);
            videoFavorited.setInAnimation(fadeIn);

            // A new listener is built on each update and captures this videoInfo, so clicks always
            // act on the video last passed in.
            OnClickListener favoriteClicked = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v instanceof ViewSwitcher) {
                        // Child 0 means not yet favorited. The click then shows the liked image
                        // and reports a favorite; otherwise it reverts and reports an unfavorite.
                        if (((ViewSwitcher) v).getDisplayedChild() == 0) {
                            if (ETVClient.isDebugEnabled()) {
                                Log.v(TAG, String.format("favorited: id=%s", videoInfo.getId()));
                            }
                            ((ViewSwitcher) v).showNext();
                            ETVClient.getInstance().videoFavorited(videoInfo);
                        } else {
                            if (ETVClient.isDebugEnabled()) {
                                Log.v(TAG, String.format("unfavorited: id=%s", videoInfo.getId()));
                            }
                            ((ViewSwitcher) v).showPrevious();
                            ETVClient.getInstance().videoUnfavorited(videoInfo);
                        }

                        // The count is read after the client call, so any change that call makes
                        // to it is shown.
                        EtvTextView favoritesLabel = mFavoritesLabel.get();
                        if (null != favoritesLabel) {
                            favoritesLabel.setText(String.format("%d", videoInfo.getNumberOfFavorites()));
                        }
                    }
                }
            };

            // The initial toggle state comes from the subscription manager, not from whatever the
            // switcher showed for the previous video.
            if (EtvSubscriptionManager.isFavorite(videoInfo)) {
                if (ETVClient.getInstance().getDebugMode()) {
                    Log.d(TAG, "updateVideoInfo: favorited");
                }
                videoFavorited.setDisplayedChild(1);
            } else {
                videoFavorited.setDisplayedChild(0);
            }

            videoFavorited.setOnClickListener(favoriteClicked);
        }
    }
}
