/*
 * Plays one video inside a support fragment. A content player and a separate ad player take turns
 * on a SurfaceView that the fragment builds itself, with a thumbnail, spinner, progress line and
 * favorite, share, cast and seek controls drawn over it. Content goes through a chain of
 * callbacks: prepareMediaPlayer starts asynchronous preparation, onPrepared leads to
 * mediaPlayerPrepared, and that method or onSeekComplete calls start only when every gate passes.
 * VAST ads are requested through the IMA SDK, with this fragment acting as the VideoAdPlayer, and
 * adCompleted hands the surface back to content. onStop strips player listeners and onStart puts
 * them back, while a Timer started in onResume polls progress so ETVClient hears about quarter
 * points.
 */
package com.quavetro.sdk;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.quavetro.sdk.cast.EtvCastListener;
import com.quavetro.sdk.cast.EtvCastManager;
import com.quavetro.sdk.channel.EtvSubscriptionManager;
import com.quavetro.sdk.tasks.ETVDownloadImageTask;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import tv.freewheel.ad.interfaces.IAdContext;
import tv.freewheel.ad.interfaces.IConstants;

/**
 * This is the fragment that handles media playback and display.
 */
public class ETVVideoFragment
        extends Fragment
        implements MediaPlayer.OnErrorListener,
                   MediaPlayer.OnCompletionListener,
                   MediaPlayer.OnPreparedListener,
                   MediaPlayer.OnSeekCompleteListener,
                   AdsLoader.AdsLoadedListener,
                   AdErrorEvent.AdErrorListener,
                   AdEvent.AdEventListener,
                   SurfaceHolder.Callback,
                   VideoAdPlayer,
                   EtvCastListener {

    /** Debug logging tag. */
    private static final String TAG = "EtvVideoFragment";

    /** How long the bugs stay visible. */
    private static final int BUG_DURATION = 6000;

    /** How long we should wait before popping out the bugs (sharing, favorites). */
    private static final int BUG_POP_OUT_DELAY = 300;

    /** How long before we start checking the status of the video. */
    private static final long CHECK_STATUS_DELAY = 0L;

    /** How often we should be checking the status of the video. */
    private static final long CHECK_STATUS_INTERVAL = 200L;

    /** Arguments/saved state key to video information. */
    protected static final String KEY_VIDEO_INFO = "videoInfo";

    /** How many times we should try to recover from an error. */
    private static final int MAX_RETRY_COUNT = 3;

    /** The first quarter point in the video. */
    private static final long POSITION_FIRST_QUARTER = 25;

    /** The halfway point in the video. */
    private static final long POSITION_HALF = 50;

    /** A marker for when the video isn't ready. */
    private static final long POSITION_NOT_READY = -1;

    /** The third quarter point in the video. */
    private static final long POSITION_THIRD_QUARTER = 75;

    /** How long it takes the spinner to make one complete revolution. */
    private static final int SPINNER_ANIMATION_DURATION = 1000;

    /** Whether the favorites count should be shown. */
    private static boolean mShouldShowFavoritesData = false;

    /** Whether we should show the progress marker at top of the video. */
    private static boolean mShouldShowProgress = true;

    /** Whether we should show time navigation controls (rewind and forward buttons). */
    private static boolean mShouldShowTimeControl = true;

    /**
     * A utility MediaPlayer wrapper that keeps track of the prepared state.
     */
    private ETVMediaPlayer adPlayer;

    /** A reference to self for use in pseudo callbacks. */
    private final WeakReference<ETVVideoFragment> mSelf = new WeakReference<>(this);

    /** Flag that indicates whether the AdsManager has been loaded. */
    private volatile boolean adsManagerLoaded;

    /** The last recorded ad position. */
    private int adPosition;

    /**
     * The ad manager, responsible for requesting and playing ads when necessary.
     */
    private AdsManager adsManager;

    /** Indicates whether the ad loader is currently loading ads. */
    private volatile boolean adsManagerLoading;

    /**
     * An object describing the FreeWheel configuration.
     */
    private IAdContext fwAdContext;

    /** FreeWheel server-side constants list. */
    private IConstants fwConstants;

    /**
     * Indicates whether the video's surface is ready to play content.
     */
    private volatile boolean mediaSurfaceReady = false;

    /** Indicates whether bugs are visibile. */
    private boolean mBugsVisible = false;

    /** How many times we've tried to recover from the error. */
    private int mRetryCount = 0;

    /** A timer that checks the status of the video periodically. */
    private Timer mCheckStatusTimer;

    /**
     * A utility MediaPlayer wrapper that keeps track of the prepared, preparing and seeking state.
     */
    private ETVMediaPlayer mediaPlayer;

    /** List of IMA SDK VideoAdPlayerCallback objects for use in ad playback notification. */
    private final List<VideoAdPlayer.VideoAdPlayerCallback> adCallbacks = new ArrayList<>(1);

    /**
     * Flag that indicates whether an ad will shown to the user before this media plays.
     */
    private boolean adWillPlay;

    /**
     * Flag that indicates whether an AdMob interstitial ad will shown to the user before this media plays.
     */
    private boolean mAdMobInterstitialWillPlay;

    /**
     * The media info to use for casting when needed.
     */
    private MediaInfo mRemoteMediaInfo;

    /** A holder for the surface used for media playback. */
    private WeakReference<SurfaceHolder> mediaSurfaceHolder = new WeakReference<>(null);

    /** The video information associated with this fragment. */
    private ETVVideoInfo mVideoInfo;

    /**
     * Indicates whether ad playback should be started once this resumes.
     */
    private boolean resumeAdOnStart;

    /**
     * A surface view used for rendering.
     */
    private SurfaceView mSurfaceView;

    /** The last position that we recorded; a marker so that we don't keep broadcasting the same position. */
    private long mLastPosition = POSITION_NOT_READY;

    /** A reference to the handler assigned to the main thread. */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Takes the video info from saved state first and from the fragment arguments only when no
     * saved bundle holds KEY_VIDEO_INFO. If neither source exists, mVideoInfo stays null and
     * onCreateView gets one more chance to restore it.
     */
    @Override
    public void onCreate(Bundle pSavedState) {
        super.onCreate(pSavedState);
        if (pSavedState != null && pSavedState.containsKey(KEY_VIDEO_INFO)) {
            mVideoInfo = ETVVideoInfo.fromBundle(pSavedState.getBundle(KEY_VIDEO_INFO));
            // The favorite flag is read again from the subscription manager on every restore, so
            // the value stored in the bundle never decides it.
            mVideoInfo.setFavorited(EtvSubscriptionManager.isFavorite(mVideoInfo));
            if (ETVClient.isDebugEnabled()) {
                Log.v(TAG, String.format("Created video fragment from saved state for \"%s\"",
                        mVideoInfo.getTitle()));
            }
        } else if (getArguments() != null) {
            mVideoInfo = ETVVideoInfo.fromBundle(getArguments());
            mVideoInfo.setFavorited(EtvSubscriptionManager.isFavorite(mVideoInfo));
            if (ETVClient.isDebugEnabled()) {
                Log.v(TAG, String.format("Created video fragment from arguments for \"%s\"",
                        mVideoInfo.getTitle()));
            }
        }
    }

    /**
     * Inflates the layout and wires each control it finds. Every lookup is null-checked, so the
     * layout may leave out any control. Unlike the lookups, mVideoInfo is used without a check
     * once the layout is inflated, so it must already be set by this point, from arguments, saved
     * state or setVideoInfo.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle pSavedState) {
        ViewGroup result = (ViewGroup) inflater.inflate(R.layout.video_fragment, container, false);

        // This is a second restore attempt for the case where onCreate ran without usable state.
        // It reads the same KEY_VIDEO_INFO bundle that onSaveInstanceState writes.
        if (mVideoInfo == null) {
            if (pSavedState != null && pSavedState.containsKey(KEY_VIDEO_INFO)) {
                if (ETVClient.isDebugEnabled()) {
                    Log.w(TAG, "Restored media information from saved state (it was lost?)");
                }
                mVideoInfo = ETVVideoInfo.fromBundle(pSavedState.getBundle(KEY_VIDEO_INFO));
                mVideoInfo.setFavorited(EtvSubscriptionManager.isFavorite(mVideoInfo));
            }
        }

        if (ETVClient.isDebugEnabled() && mVideoInfo != null) {
            Log.v(TAG, String.format("Created view for for \"%s\"", mVideoInfo.getTitle()));
        }

        if (result != null) {
            EtvTextView title = (EtvTextView) result.findViewById(R.id.vfVideoTitle);
            if (title != null) {
                title.setText(mVideoInfo.getTitle());
            }

            // A player is created here only for the video that ETVClient marks as current. Other
            // fragments show just their thumbnail until start or onStart creates a player for
            // them.
            if (ETVClient.getInstance().isCurrentVideo(mVideoInfo.getId())) {
                if (mediaPlayer == null) {
                    initMediaPlayer();
                }
                final ImageView spinner = (ImageView) result.findViewById(R.id.vfSpinner);
                if (spinner != null) {
                    // The spinner appears only when local playback is expected: not while casting,
                    // and not while ETVClient reports a global pause. hideSpinner removes it once
                    // preparation or seeking ends.
                    if (!ETVClient.isCasting() && ETVClient.getInstance() != null
                        && !ETVClient.getInstance().isPaused()) {
                        spinner.setVisibility(View.VISIBLE);
                        animateSpinner(spinner);
                    }
                }
            }

            ETVChannelLogoImageView channelLogo = (ETVChannelLogoImageView) result.findViewById(R.id.vfChannelLogo);
            if (channelLogo != null) {
                // A positive logo resource id means the logo is bundled with the app and is used
                // directly. Zero or a negative id means no bundled logo, so the image is
                // downloaded from the logo URL asynchronously into the same view.
                if (mVideoInfo.getLogoResource() > 0) {
                    channelLogo.setImageResource(mVideoInfo.getLogoResource());
                } else {
                    //default channel logo
                    if (ETVClient.isDebugEnabled()) {
                        Log.v(TAG, String.format("Initiating channel logo download from \"%s\"", mVideoInfo.getLogoUrl()));
                    }
                    ETVDownloadImageTask downloadImageTask = new ETVDownloadImageTask(channelLogo);
                    downloadImageTask.execute(mVideoInfo.getLogoUrl());
                }
            }

            ViewSwitcher playback = (ViewSwitcher) result.findViewById(R.id.vfPlaybackControl);
            if (playback != null) {
                initializePlaybackControl(playback);
            }

            ViewSwitcher favorite = (ViewSwitcher) result.findViewById(R.id.vfFavoriteBug);
            if (favorite != null) {
                initializeFavoriteControl(favorite);
            }

            ImageView share = (ImageView) result.findViewById(R.id.vfShareBug);
            if (share != null) {
                initializeShareControl(share);
            }

            LinearLayout bugContainer  = (LinearLayout) result.findViewById(R.id.vfBugBar);
            if (bugContainer != null) {
                if (ETVClient.isDebugEnabled()) {
                    Log.v(TAG, "Initializing bug container");
                }
                initializeBugContainer(bugContainer);
            }

            ImageView thumbnail = (ImageView) result.findViewById(R.id.vfThumbnailView);
            if (thumbnail != null) {
                initializeThumbnail(thumbnail);
            }

            ImageButton chromecastButton = (ImageButton) result.findViewById(R.id.vfChromeBug);
            if (chromecastButton != null) {
                // The cast button has three states. It shows the on icon when a remote player is
                // connected and the off icon when a device is only available; both of these keep
                // the button enabled. Otherwise the button is disabled with the disabled icon. The
                // onChromecast callbacks below later switch between the same three icons.
                if (EtvCastManager.isRemoteMediaPlayerConnected()) {
                    chromecastButton.setImageResource(R.drawable.ic_media_route_on_holo_dark);
                    chromecastButton.setEnabled(true);
                } else if (EtvCastManager.isChromecastAvailable()) {
                    chromecastButton.setImageResource(R.drawable.ic_media_route_off_holo_dark);
                    chromecastButton.setEnabled(true);
                } else {
                    chromecastButton.setEnabled(false);
                    chromecastButton.setImageResource(R.drawable.ic_media_route_disabled_holo_dark);
                }
                // The click only asks ETVClient to open its cast menu. The null check covers the
                // case where the client instance is gone when the button is tapped.
                chromecastButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (ETVClient.getInstance() != null) {
                            ETVClient.getInstance().chromecastMenuRequested();
                        }
                    }
                });
            }

            // The rewind and forward buttons are either hidden or wired, depending on the static
            // mShouldShowTimeControl flag as it stands when this view is built.
            ImageButton rewind = (ImageButton) result.findViewById(R.id.vfRewind15Seconds);
            if (rewind != null) {
                initializeRewindControl(rewind);
            }

            ImageButton forward = (ImageButton) result.findViewById(R.id.vfForward15Seconds);
            if (forward != null) {
                initializeForwardControl(forward);
            }
        }

        return result;
    }

    /**
     * Both the ad player and the content player are released before the fragment goes away.
     * releaseMediaPlayer also saves the content position into mVideoInfo when the player was
     * prepared.
     */
    @Override
    public void onDestroy() {
        releaseMediaPlayer();
        super.onDestroy();
    }

    /**
     * Stops the status poller and pauses any prepared ad. resumeAdOnStart is set so that onStart
     * requests the ad again. Local content is paused, but not while casting, where the remote
     * device keeps playing. The surface callback is removed before the SurfaceView leaves its
     * container, so surfaceDestroyed is not called for it; the ready flag and the holder are
     * therefore cleared by hand below.
     */
    @Override
    public void onPause() {
        // onResume is what creates this Timer, so this relies on onResume having run before
        // onPause. Cancelling ends the timer thread, and onResume builds a new Timer each time.
        mCheckStatusTimer.cancel();
        mCheckStatusTimer.purge();
        mCheckStatusTimer = null;
        if (adPlayer != null && adPlayer.isPrepared()) {
            pauseAd();
            resumeAdOnStart = true;
        }
        if (mediaPlayer != null && mediaPlayer.isPrepared() && !ETVClient.isCasting()) {
            pauseMediaPlayer();
        }
        if (mSurfaceView != null) {
            if (ETVClient.isDebugEnabled()) {
                Log.v(TAG, String.format("Destroying the media rendering surface for \"%s\"", mVideoInfo.getTitle()));
            }
            if (mSurfaceView.getHolder() != null) {
                mSurfaceView.getHolder().removeCallback(this);
            }
            mSurfaceView = null;
        }
        // The surface-ready flag and the holder are cleared together. After this, start and
        // surfaceCreated treat the surface as missing until onResume attaches a new SurfaceView
        // and the new surface reports itself as valid.
        mediaSurfaceReady = false;
        mediaSurfaceHolder = new WeakReference<SurfaceHolder>(null);
        View view = getView();
        if (view != null) {
            FrameLayout surfaceContainer = (FrameLayout) view.findViewById(R.id.vfSurfaceContainer);
            if (surfaceContainer != null) {
                surfaceContainer.removeAllViews();
            }
        }
        super.onPause();
    }

    /**
     * Puts a SurfaceView into the surface container, finishes any pending share, and starts
     * polling playback progress. The surface itself becomes usable only later, when surfaceCreated
     * reports that it is valid.
     */
    @Override
    public void onResume() {
        super.onResume();

        View view = getView();
        if (view != null) {
            FrameLayout fl = (FrameLayout) view.findViewById(R.id.vfSurfaceContainer);
            if (fl != null) {
                // A SurfaceView normally exists only between onResume and onPause, so a new one is
                // usually built here. One built by start while the fragment was away is reused
                // instead.
                if (mSurfaceView == null) {
                    if (ETVClient.isDebugEnabled()) {
                        Log.d(TAG, "Creating the media surface.");
                    }
                    mSurfaceView = new SurfaceView(getActivity());
                    // The surface is sized to the full screen width while keeping the video's
                    // aspect ratio. For example, a 1280x720 video on a screen 1080 pixels wide
                    // gives 720*1080/1280 = 607 pixels of height after integer division, centred
                    // vertically.
                    if (mediaPlayer != null && mediaPlayer.isPrepared() && mediaPlayer.getVideoHeight() > 0) {
                        int screenWidth = getActivity().getResources().getDisplayMetrics().widthPixels;
                        int videoHeight = mediaPlayer.getVideoHeight() * screenWidth / mediaPlayer.getVideoWidth();
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(screenWidth, videoHeight);
                        lp.gravity = Gravity.CENTER_VERTICAL;
                        mSurfaceView.setLayoutParams(lp);
                    }
                    if (mSurfaceView.getHolder() != null) {
                        mSurfaceView.getHolder().addCallback(this);
                    }
                }
                // The container is emptied before adding, so it holds only this one surface, even
                // if start had already added another.
                fl.removeAllViews();
                fl.addView(mSurfaceView);
            }
        }

        // shareStarted is called by the share controls, and returning to the fragment here ends
        // the share. Playback restarts only if the user had not paused and this is still the
        // current video.
        if (ETVClient.getInstance().isSharing()) {
            if (ETVClient.getInstance().getDebugMode()) {
                Log.v(TAG, String.format("onResume: finished sharing, paused=%s",
                        Boolean.toString(ETVClient.getInstance().isPaused())));
            }
            ETVClient.getInstance().shareFinished();
            if (!ETVClient.getInstance().isPaused() && ETVClient.getInstance().isCurrentVideo(mVideoInfo.getId())) {
                start();
            }
        }

        // Polls every 200 ms, starting immediately. The task runs on the Timer's own thread and
        // posts checkStatus to the main thread, where the players are nulled and released.
        mCheckStatusTimer = new Timer();
        mCheckStatusTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The task holds only the weak self reference. Once the fragment is collected,
                // ticks post nothing, although the Timer keeps running until onPause cancels it.
                final ETVVideoFragment videoFragment = mSelf.get();
                if (videoFragment != null) {
                    mMainHandler.post(new Runnable() {
                        public void run() {
                            videoFragment.checkStatus();
                        }
                    });
                }
            }
        }, CHECK_STATUS_DELAY, CHECK_STATUS_INTERVAL);
    }

    /**
     * Writes the video info bundle under KEY_VIDEO_INFO, which both onCreate and onCreateView read
     * back. Nothing is written when mVideoInfo is null.
     */
    @Override
    public void onSaveInstanceState(Bundle pOutState) {
        super.onSaveInstanceState(pOutState);
        if (pOutState == null) {
            pOutState = new Bundle();
        }

        if (mVideoInfo != null) {
            pOutState.putBundle(ETVVideoFragment.KEY_VIDEO_INFO, mVideoInfo.toBundle());
        }
    }

    /**
     * Reattaches what onStop detached. The ads manager and ad player get their listeners back, and
     * an ad paused in onPause is requested again. Then, for the current video, either a player is
     * created or the existing player gets its four listeners back.
     */
    @Override
    public void onStart() {
        // onPause sets resumeAdOnStart when it paused a prepared ad. playVastAd then issues a
        // fresh IMA request rather than calling resume on the paused player. If there is no view
        // at this point, the request does nothing but the flag is still cleared.
        super.onStart();
        if (adsManager != null) {
            adsManager.addAdErrorListener(this);
            adsManager.addAdEventListener(this);
        }
        if (adPlayer != null) {
            adPlayer.setOnCompletionListener(this);
            adPlayer.setOnPreparedListener(this);
            adPlayer.setOnSeekCompleteListener(this);
        }
        if (resumeAdOnStart) {
            resumeAdOnStart = false;
            playVastAd();
        }
        EtvCastManager.attachListener(this);

        // Only the current video gets a player back. A player that was released while the fragment
        // was stopped is rebuilt and prepared here, which then seeks to the position saved in
        // mVideoInfo.
        if (ETVClient.getInstance() != null && ETVClient.getInstance().isCurrentVideo(mVideoInfo.getId())) {
            if (ETVClient.isDebugEnabled()) {
                Log.v(TAG, "Returning from a stopped state during playback");
            }
            if (mediaPlayer == null) {
                initMediaPlayer();
            } else {
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnSeekCompleteListener(this);
                mediaPlayer.setOnCompletionListener(this);
            }
        }
    }

    /**
     * Pauses content that is actually playing, then detaches this fragment from the content
     * player, the ads manager, the ad player and the cast manager. After this, late callbacks
     * never reach a stopped fragment; onStart reattaches the same set.
     */
    @Override
    public void onStop() {
        if (mediaPlayer != null) {
            // Both the prepared check and the playing check are needed because pauseMediaPlayer
            // stores the position and switches the play control to its paused child.
            if (mediaPlayer.isPrepared() && mediaPlayer.isPlaying()) {
                pauseMediaPlayer();
            }
            if (ETVClient.isDebugEnabled()) {
                Log.v(TAG, "Removing listeners from the media player.");
            }
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.setOnSeekCompleteListener(null);
            mediaPlayer.setOnCompletionListener(null);
        }
        if (adsManager != null) {
            if (ETVClient.isDebugEnabled()) {
                Log.v(TAG, "Removing listeners from the ad manager.");
            }
            adsManager.removeAdErrorListener(this);
            adsManager.removeAdEventListener(this);
        }
        if (adPlayer != null) {
            if (ETVClient.isDebugEnabled()) {
                Log.v(TAG, "Removing listeners from the ad player.");
            }
            adPlayer.setOnCompletionListener(null);
            adPlayer.setOnPreparedListener(null);
            adPlayer.setOnSeekCompleteListener(null);
        }
        EtvCastManager.detachListener(this);
        super.onStop();
    }

    /**
     * Both players share this listener, so the player's identity decides which path runs. For
     * content, releaseMediaPlayer saves the end position into mVideoInfo first, and the position
     * is set back to 0 only afterwards, so a later replay starts from the beginning. The order
     * matters: resetting to 0 before the release would let the release overwrite it. FreeWheel is
     * then told the video completed, and ETVClient is asked to advance to the next video.
     */
    @Override
    public void onCompletion(MediaPlayer completedPlayer) {
        if (completedPlayer.equals(adPlayer)) {
            adCompleted();
        } else {
            if (ETVClient.isDebugEnabled()) {
                Log.i(TAG, String.format("onCompletion: video \"%s\" completed", mVideoInfo.getTitle()));
            }
            ETVClient.videoCompleted(mVideoInfo);

            releaseMediaPlayer();
            mVideoInfo.setCurrentPosition(0);
            if (fwAdContext != null) {
                fwAdContext.setVideoState(fwConstants.VIDEO_STATE_COMPLETED());
            }
            ETVClient.getInstance().requestAdvance();
        }
    }

    /**
     * An IO error in the extra code is retried by rebuilding the player from scratch, up to
     * MAX_RETRY_COUNT times. Any other error, or the retry after the limit, reports the error,
     * hides the spinner and shows a toast with the title. The method always returns true, which
     * tells MediaPlayer the error was handled, so its completion listener is not called
     * afterwards.
     */
    @Override
    public boolean onError(MediaPlayer pMediaPlayer, int pWhat, int pExtra) {
        boolean result = true;
        if (ETVClient.isDebugEnabled()) {
            Log.e(TAG, String.format("onError: e1=%d e2=%d title=%s", pWhat, pExtra, mVideoInfo.getTitle()));
            Log.e(TAG, String.format("%s", Boolean.toString(mediaPlayer.equals(pMediaPlayer))));
        }
        if (pExtra == MediaPlayer.MEDIA_ERROR_IO) {
            if (ETVClient.isDebugEnabled()) {
                Log.e(TAG, "onError: failed to get remote movie");
            }
            ETVVideoFragment videoFragment = mSelf.get();
            if (videoFragment != null) {
                // mRetryCount starts at 0 and is only ever incremented, so it counts for the whole
                // life of the fragment. The first three IO errors retry as attempts 1, 2 and 3,
                // and the fourth goes to the error branch.
                if (videoFragment.mRetryCount < MAX_RETRY_COUNT) {
                    videoFragment.mRetryCount++;
                    if (ETVClient.isDebugEnabled()) {
                        Log.d(TAG, String.format("onError: retrying %d of %d", videoFragment.mRetryCount, MAX_RETRY_COUNT));
                    }
                    // The player is released before initMediaPlayer runs, because initMediaPlayer
                    // does nothing while mediaPlayer is non-null. Releasing first also saves the
                    // current position, which the new player seeks back to once prepared.
                    videoFragment.releaseMediaPlayer();
                    videoFragment.initMediaPlayer();
                    videoFragment.start();
                } else {
                    ETVClient.playbackError(mVideoInfo, pExtra);
                    hideSpinner();
                    Toast.makeText(getActivity(), String.format(getString(R.string.video_playback_error),
                            mVideoInfo.getTitle()),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                if (ETVClient.isDebugEnabled()) {
                    Log.d(TAG, "onError: really?");
                }
                result = true;
            }
        } else {
            ETVClient.playbackError(mVideoInfo, pExtra);
            hideSpinner();
            Toast.makeText(getActivity(), String.format(getString(R.string.video_playback_error),
                    mVideoInfo.getTitle()),
                    Toast.LENGTH_LONG).show();
        }
        return result;
    }
    /**
     * Marks the wrapper as prepared and hides the spinner, then routes by player identity. The
     * cast holds because both initAdPlayer and initMediaPlayer create ETVMediaPlayer instances.
     */
    @Override
    public void onPrepared(MediaPlayer preparedPlayer) {
        ((ETVMediaPlayer) preparedPlayer).setPrepared(true);
        hideSpinner();
        if (preparedPlayer.equals(adPlayer)) {
            if (ETVClient.getInstance().getDebugMode()) {
                Log.d(TAG, String.format("onPrepared: ad for content title=%s", mVideoInfo.getTitle()));
            }
            adPlayerPrepared();
        } else {
            if (ETVClient.getInstance().getDebugMode()) {
                Log.d(TAG, String.format("onPrepared: content title=%s", mVideoInfo.getTitle()));
            }
            mediaPlayerPrepared();
        }
    }

    /**
     * A seek completes after adPlayerPrepared restores adPosition, after mediaPlayerPrepared
     * restores the saved content position, or after a seek by a button or by rewind. Content goes
     * through the same gates, in the same order, as in mediaPlayerPrepared: a pending interstitial
     * waits first, then a pending or playing VAST ad, and then the checks for current video,
     * global pause, ad playing and surface ready.
     */
    @Override
    public void onSeekComplete(MediaPlayer seekPlayer) {
        ((ETVMediaPlayer) seekPlayer).setSeeking(false);
        hideSpinner();
        if (seekPlayer.equals(adPlayer)) {
            if (ETVClient.isDebugEnabled()) {
                Log.i(TAG, "onSeekComplete: ad is ready");
            }
            // The ad resumes only when a surface is ready. Otherwise it stays prepared and seeked
            // until start or playAd calls startAd.
            if (mediaSurfaceReady) {
                startAd();
            }
        } else {
            if (mediaPlayer == null) {
                if (ETVClient.isDebugEnabled()) {
                    Log.e(TAG, "onSeekComplete: mediaPlayer is null");
                }
            } else {
                if (mAdMobInterstitialWillPlay) {
                    if (ETVClient.isDebugEnabled()) {
                        Log.v(TAG, String.format("onSeekComplete: interstitial will play before \'%s\'",
                            mVideoInfo.getTitle()));
                    }
                } else {
                    // adWillPlay is set by playVastAd and cleared by adCompleted. While it is
                    // true, content waits and the ad request is issued again.
                    if (adWillPlay || isAdPlaying()) {
                        if (ETVClient.isDebugEnabled()) {
                            Log.v(TAG, String.format("onSeekComplete: ad will play before \'%s\'", mVideoInfo.getTitle()));
                        }
                        playVastAd();
                    } else {
                        if (!ETVClient.getInstance().isCurrentVideo(mVideoInfo.getId())) {
                            if (ETVClient.getInstance().getDebugMode()) {
                                Log.d(TAG, "onSeekComplete: not current video vt=" + mVideoInfo.getTitle());
                            }
                        } else if (ETVClient.getInstance().isPaused()) {
                            if (ETVClient.getInstance().getDebugMode()) {
                                Log.d(TAG, "onSeekComplete: global pauseMediaPlayer vt=" + mVideoInfo.getTitle());
                            }
                        } else if (ETVClient.getInstance().isAdPlaying()) {
                            if (ETVClient.getInstance().getDebugMode()) {
                                Log.d(TAG, "onSeekComplete: ad active vt=" + mVideoInfo.getTitle());
                            }
                        } else if (!mediaSurfaceReady) {
                            if (ETVClient.getInstance().getDebugMode()) {
                                Log.d(TAG, "onSeekComplete: no surface vt=" + mVideoInfo.getTitle());
                            }
                        } else {
                            if (ETVClient.isDebugEnabled()) {
                                Log.d(TAG, String.format("onSeekComplete: starting video \"%s\"", mVideoInfo.getTitle()));
                            }
                            // ETVClient is told that playback began before start actually starts
                            // the player.
                            ETVClient.getInstance().played();
                            start();
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds a callback that should be notified of events during ad playback. This is intended to be
     * called only by the IMA SDK.
     * @param callback the callback that should be notified of events during ad playback.
     */
    @Override
    public void addCallback(VideoAdPlayer.VideoAdPlayerCallback callback) {
        // The callbacks are notified in pauseAd, playAd, resumeAd, stopAd and adCompleted.
        // ArrayList does not filter duplicates, so a callback added twice is notified twice, and
        // removeCallback removes only one of the copies.
        adCallbacks.add(callback);
    }

    /**
     * @return the current progress of the ad stream, or VIDEO_TIME_NOT_READY if it is not currently
     * playing.
     */
    @Override
    public VideoProgressUpdate getProgress() {
        // A duration of zero or less makes the SDK receive VIDEO_TIME_NOT_READY. Otherwise it
        // receives the live position; for example, 5000 ms into a 30000 ms ad gives an update of
        // (5000, 30000).
        VideoProgressUpdate result = null;

        if (adPlayer == null) {
            result = VideoProgressUpdate.VIDEO_TIME_NOT_READY;
        } else {
            int duration = adPlayer.getDuration();
            result = duration > 0
                    ? new VideoProgressUpdate(adPlayer.getCurrentPosition(), duration)
                    : VideoProgressUpdate.VIDEO_TIME_NOT_READY;
        }

        return result;
    }

    /**
     * Loads the AdPlayer with the content that was returned by the AdLoader. This will set up all of
     * the other data that is necessary to play an ad, but will not actually begin playback.
     * playAd() should be called at that point.
     * @param adUrl the URL of the content that should be played.
     */
    @Override
    public void loadAd(String adUrl) {
        // Nothing happens unless an ad player already exists, and playVastAd and
        // onAdsManagerLoaded are what create one. A player that is already prepared or preparing
        // ignores the call, so a repeated load cannot restart preparation that is in progress.
        if (adPlayer != null) {
            if (adPlayer.isPrepared()) {
                if (ETVClient.isDebugEnabled()) {
                    Log.i(TAG, "loadAd: adPlayer is already prepared; doing nothing.");
                }
            } else if (adPlayer.isPreparing()) {
                if (ETVClient.isDebugEnabled()) {
                    Log.i(TAG, "loadAd: adPlayer is already preparing; doing nothing.");
                }
            } else {
                if (ETVClient.isDebugEnabled()) {
                    Log.d(TAG, "loadAd: preparing ad content");
                }
                // resetAdPlayer releases and nulls adPlayer, detaches this fragment from the
                // shared ads loader and clears both loading flags. initAdPlayer then builds a
                // fresh player with its three listeners, so the data source is set on a new, idle
                // player.
                resetAdPlayer();
                initAdPlayer();
                try {
                    adPlayer.setDataSource(adUrl);
                    adPlayer.prepareAsync();
                } catch (IOException ioe) {
                    Log.e(TAG, "loadAd", ioe);
                    adCompleted();
                }
            }
        }
    }

    /**
     * Pauses the ad playback. This should only be called when the current ad stream is playing.
     */
    @Override
    public void pauseAd() {
        // adPosition is saved so that a rebuilt player can seek back to it in adPlayerPrepared.
        // The callbacks hear onPause only when an ad was actually playing.
        if (adPlayer != null && adPlayer.isPrepared()) {
            if (adPlayer.isPlaying()) {
                adPosition = adPlayer.getCurrentPosition();
                adPlayer.pause();
                for (VideoAdPlayer.VideoAdPlayerCallback adCallback : adCallbacks) {
                    adCallback.onPause();
                }
            }
        }
    }

    /**
     * Plays the ad manually. This normally doesn't need to be called, but is included for
     * completeness.
     */
    @Override
    public void playAd() {
        // startAd also resets and re-prepares the content player each time it runs. Calling this
        // while content is prepared therefore sends content through preparation again.
        if (adPlayer != null && adPlayer.isPrepared()) {
            startAd();
            for (VideoAdPlayer.VideoAdPlayerCallback adCallback : adCallbacks) {
                adCallback.onPlay();
            }
        }
    }

    /**
     * Removes the given callback.
     * @param callback the callback to remove
     */
    @Override
    public void removeCallback(VideoAdPlayer.VideoAdPlayerCallback callback) {
        adCallbacks.remove(callback);
    }

    /**
     * Resumes playback of the ad stream that was paused.
     */
    @Override
    public void resumeAd() {
        // Resuming also goes through startAd, so it gets the same content reset. The callbacks
        // hear onResume instead of onPlay.
        if (adPlayer != null && adPlayer.isPrepared()) {
            startAd();
            for (VideoAdPlayer.VideoAdPlayerCallback adCallback : adCallbacks) {
                adCallback.onResume();
            }
        }
    }

    /**
     * Pauses the ad stream if it is playing and notifies the callbacks.
     */
    @Override
    public void stopAd() {
        // Unlike pauseAd, this does not save adPosition. A later rebuild of the ad player starts
        // from whatever position was stored last.
        if (isAdPlaying()) {
            adPlayer.pause();
            for (VideoAdPlayer.VideoAdPlayerCallback adCallback : adCallbacks) {
                adCallback.onPause();
            }
        }
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        // Any ad error ends the ad phase through adCompleted, which starts the content.
        Log.e(TAG, "playVastAd", adErrorEvent.getError());
        adCompleted();
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        // LOADED starts the manager after hiding the thumbnail. Requests to pause or resume
        // content are only logged, because adWillPlay already holds content back and adCompleted
        // resumes it.
        switch (adEvent.getType()) {
            case LOADED:
                if (ETVClient.isDebugEnabled()) {
                    Log.v(TAG, "onAdEvent: ad loaded; playing");
                }
                hideThumbnail();
                adsManager.start();
                break;
            case CONTENT_PAUSE_REQUESTED:
                if (ETVClient.isDebugEnabled()) {
                    Log.v(TAG, "onAdEvent: pause requested");
                }
                break;
            case CONTENT_RESUME_REQUESTED:
                if (ETVClient.isDebugEnabled()) {
                    Log.v(TAG, "onAdEvent: resume requested");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent adManagerEvent) {
        // Clears the loading flag that playVastAd set. On the first delivery the manager is
        // stored, this fragment is registered on it, and init is called; the SDK then sends LOADED
        // to onAdEvent, which starts it. When a manager already exists it is started directly,
        // after the ad player is recreated if resetAdPlayer had dropped it.
        if (ETVClient.isDebugEnabled()) {
            Log.i(TAG, String.format("onAdsManagerLoaded: video=%s", mVideoInfo.getTitle()));
        }
        adsManagerLoading = false;
        adsManagerLoaded = true;

        if (adsManager != null) {
            if (adPlayer == null) {
                initAdPlayer();
            }
            adsManager.start();
        } else {
            adsManager = adManagerEvent.getAdsManager();
            adsManager.addAdErrorListener(this);
            adsManager.addAdEventListener(this);
            adsManager.init();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Only a valid surface is used. With an ad pending, the surface goes to the ad player, and
        // the content player is detached, reset and prepared again. Otherwise the content player
        // attaches to the surface and starts only if it is prepared, not seeking, current, not
        // globally paused and no ad is playing. In every other case drawStill decides whether the
        // thumbnail shows.
        if (surfaceHolder != null && surfaceHolder.getSurface() != null) {
            if (surfaceHolder.getSurface().isValid()) {
                mediaSurfaceReady = true;
                mediaSurfaceHolder = new WeakReference<>(surfaceHolder);
                if (adWillPlay) {
                    if (adPlayer != null) {
                        // Reset puts the content player back to idle, which is why
                        // prepareMediaPlayer can set a data source again. Its prepared callback
                        // later meets the adWillPlay gate and does not start content.
                        if (mediaPlayer != null) {
                            mediaPlayer.setDisplay(null);
                            mediaPlayer.reset();
                            prepareMediaPlayer();
                        }
                        adPlayer.setDisplay(surfaceHolder);
                    }
                } else {
                    if (mediaPlayer == null) {
                        if (ETVClient.getInstance().getDebugMode()) {
                            Log.d(TAG, "surfaceCreated: no mediaPlayer vt=" + mVideoInfo.getTitle());
                        }
                        drawStill();
                    } else {
                        if (ETVClient.getInstance().getDebugMode()) {
                            Log.d(TAG, "surfaceCreated: attaching mediaPlayer vt=" + mVideoInfo.getTitle());
                        }
                        mediaPlayer.setDisplay(surfaceHolder);
                        if (!mediaPlayer.isPrepared()) {
                            if (ETVClient.getInstance().getDebugMode()) {
                                Log.d(TAG, "surfaceCreated: not prepared vt=" + mVideoInfo.getTitle());
                            }
                            drawStill();
                        } else if (mediaPlayer.isPreparing()) {
                            if (ETVClient.getInstance().getDebugMode()) {
                                Log.d(TAG, "surfaceCreated: preparing vt=" + mVideoInfo.getTitle());
                            }
                            drawStill();
                        } else if (mediaPlayer.isSeeking()) {
                            if (ETVClient.getInstance().getDebugMode()) {
                                Log.d(TAG, "surfaceCreated: seeking vt=" + mVideoInfo.getTitle());
                            }
                            drawStill();
                        } else if (!ETVClient.getInstance().isCurrentVideo(mVideoInfo.getId())) {
                            if (ETVClient.getInstance().getDebugMode()) {
                                Log.d(TAG, "surfaceCreated: not current video vt=" + mVideoInfo.getTitle());
                            }
                            drawStill();
                        } else if (ETVClient.getInstance().isPaused()) {
                            if (ETVClient.getInstance().getDebugMode()) {
                                Log.d(TAG, "surfaceCreated: global paused vt=" + mVideoInfo.getTitle());
                            }
                            drawStill();
                        } else if (ETVClient.getInstance().isAdPlaying()) {
                            if (ETVClient.getInstance().getDebugMode()) {
                                Log.d(TAG, "surfaceCreated: ad active vt=" + mVideoInfo.getTitle());
                            }
                            drawStill();
                        } else {
                            if (ETVClient.getInstance().getDebugMode()) {
                                Log.d(TAG, "surfaceCreated: starting vt=" + mVideoInfo.getTitle());
                            }
                            // The playing check stops start from being repeated for a player that
                            // is already running when the surface is recreated.
                            if (!mediaPlayer.isPlaying()) {
                                start();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The surface size is set through layout params in onResume, start and mediaPlayerPrepared, so
     * format and size changes need nothing here.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int pFormat, int pWidth, int pHeight) {
        // Do nothing.
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // The ad player cannot keep a surface that is gone, so it is released; resetAdPlayer
        // records adPosition first when the player was prepared. Content is only paused and keeps
        // its position in the player until a new surface arrives.
        if (ETVClient.isDebugEnabled()) {
            Log.i(TAG, "surfaceDestroyed: media surface destroyed");
        }
        mediaSurfaceReady = false;
        mediaSurfaceHolder = new WeakReference<>(null);
        if (adPlayer != null) {
            resetAdPlayer();
        }
        if (mediaPlayer != null && mediaPlayer.isPrepared()) {
            mediaPlayer.pause();
        }
    }

    /**
     * Responds to Chromecast availability on the device by enabling the Chromecast bug.
     */
    @Override
    public void onChromecastAvailable() {
        // The view change runs through runOnUiThread, so it happens on the main thread whichever
        // thread delivers the event. It is skipped once either the view or the activity is gone;
        // the same pattern is used by each cast callback below.
        final View view = getView();
        if (view != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    ImageButton button = (ImageButton) view.findViewById(R.id.vfChromeBug);
                    if (button != null) {
                        button.setEnabled(true);
                        button.setImageResource(R.drawable.ic_media_route_off_holo_dark);
                    }
                }
            });
        }
    }

    /**
     * Updates the Chromecast button so that it indicates that the device is now connected to an
     * output device.
     */
    @Override
    public void onChromecastConnected() {
        final View view = getView();
        if (view != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    ImageButton button = (ImageButton) view.findViewById(R.id.vfChromeBug);
                    if (button != null) {
                        button.setImageResource(R.drawable.ic_media_route_on_holo_dark);
                    }
                }
            });
        }
    }

    /**
     * Responds to the Chromecast connecting state by setting the Chromecast bug to indicate this
     * state.
     */
    @Override
    public void onChromecastConnecting() {
        final View view = getView();
        if (view != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    ImageButton button = (ImageButton) view.findViewById(R.id.vfChromeBug);
                    if (button != null) {
                        button.setImageResource(R.drawable.ic_media_route_connecting_holo_dark);
                        // The connecting icon is taken to be an AnimationDrawable. Such a drawable
                        // does not animate on its own, so it is started explicitly.
                        AnimationDrawable connecting = (AnimationDrawable) button.getDrawable();
                        if (connecting != null) {
                            connecting.start();
                        }
                    }
                }
            });
        }
    }

    /**
     * Responds to the failure of the Chromecast device to establish a connection.
     */
    @Override
    public void onChromecastConnectionFailed() {
        final View view = getView();
        if (view != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    ImageButton button = (ImageButton) view.findViewById(R.id.vfChromeBug);
                    if (button != null) {
                        button.setImageResource(R.drawable.ic_media_route_off_holo_dark);
                    }
                }
            });
        }
    }

    /**
     * Responds to the Chromecast device being disconnected.
     */
    @Override
    public void onChromecastDisconnected() {
        final View view = getView();
        if (view != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    ImageButton button = (ImageButton) view.findViewById(R.id.vfChromeBug);
                    if (button != null) {
                        button.setImageResource(R.drawable.ic_media_route_off_holo_dark);
                    }
                }
            });
        }
    }

    /**
     * Responds to the unavailability of Chromecast on this device.
     */
    @Override
    public void onChromecastUnavailable() {
        final View view = getView();
        if (view != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    ImageButton button = (ImageButton) view.findViewById(R.id.vfChromeBug);
                    if (button != null) {
                        // Without any cast device the button is both disabled and shown with the
                        // disabled icon, matching the third state set in onCreateView.
                        button.setEnabled(false);
                        button.setImageResource(R.drawable.ic_media_route_disabled_holo_dark);
                    }
                }
            });
        }
    }

    /**
     * Does the work that should be done when an ad completes.
     */
    private void adCompleted() {
        // Steps run in this order. adWillPlay is cleared first, so the gates in
        // mediaPlayerPrepared and onSeekComplete stop sending content back to playVastAd. The
        // manager is then detached and destroyed, so a later playVastAd builds a new one. The
        // callbacks hear onEnded, the ad player is released, content is reattached and prepared if
        // it is idle, adPosition goes back to 0, and start runs. adsManager must be non-null when
        // this method is called.
        adWillPlay = false;
        adsManager.removeAdEventListener(this);
        adsManager.removeAdErrorListener(this);
        adsManager.destroy();
        adsManager = null;
        for (VideoAdPlayer.VideoAdPlayerCallback adCallback: adCallbacks) {
            adCallback.onEnded();
        }
        resetAdPlayer();
        if (mediaPlayer != null) {
            // The holder may be null if the surface is gone, which leaves the content player
            // without a display until start or surfaceCreated sets one.
            mediaPlayer.setDisplay(mediaSurfaceHolder.get());
            if (!mediaPlayer.isPrepared() && !mediaPlayer.isPreparing()) {
                prepareMediaPlayer();
            }
        }
        adPosition = 0;
        start();
    }

    private void adPlayerPrepared() {
        // Nothing starts without both a view and a ready surface; the ad stays prepared until
        // startAd is reached some other way. When a saved position lies ahead of the new player,
        // the player seeks first and onSeekComplete starts the ad. For example, adPosition 12000
        // against a fresh player at 0 seeks to 12000.
        if (getView() == null || !mediaSurfaceReady) {
            if (ETVClient.isDebugEnabled()) {
                Log.i(TAG, "adPlayerPrepared: surface not ready or view doesn't exist");
            }
        } else {
            if (adPosition > adPlayer.getCurrentPosition()) {
                if (ETVClient.isDebugEnabled()) {
                    Log.i(TAG, "adPlayerPrepared: seeking");
                }
                adPlayer.seekTo(adPosition);
            } else {
                startAd();
            }
        }
    }

    /**
     * @return The percentage of the video that has been consumed, or POSITION_NOT_READY if the media
     *         player hasn't prepared yet.
     */
    private long calculatePercentComplete() {
        // Float arithmetic keeps position*100 from overflowing int, and the cast truncates the
        // result. For example, 45000 ms of 180000 ms gives 45000*100f/180000 = 25.0, which becomes
        // 25, while 24.99 would become 24. A zero duration returns POSITION_NOT_READY instead of
        // dividing.
        return mediaPlayer != null
                && mediaPlayer.isPrepared()
                && mediaPlayer.getDuration() != 0
                ? (long) (mediaPlayer.getCurrentPosition() * 100f / mediaPlayer.getDuration())
                : POSITION_NOT_READY;
    }

    /**
     * Checks the status of the video to see if we should broadcast an event.
     */
    private void checkStatus() {
        // Each distinct percent is handled once, because mLastPosition holds the last one seen, so
        // several polls at 25 send a single event. A mark is reported only when a poll lands on
        // that exact percent. In a 10-second video each 200 ms poll moves about 2 percent, so a
        // poll can go from 24 to 26 without reporting 25. Seeking back and passing a mark again
        // reports it again.
        long currentPosition = calculatePercentComplete();
        if (mLastPosition != currentPosition && currentPosition != POSITION_NOT_READY) {
            mLastPosition = currentPosition;
            if (currentPosition == POSITION_FIRST_QUARTER) {
                ETVClient.videoReachedPosition(mVideoInfo, POSITION_FIRST_QUARTER);
            } else if (currentPosition == POSITION_HALF) {
                ETVClient.videoReachedPosition(mVideoInfo, POSITION_HALF);
            } else if (currentPosition == POSITION_THIRD_QUARTER) {
                ETVClient.videoReachedPosition(mVideoInfo, POSITION_THIRD_QUARTER);
            }
        }
    }

    /**
     * Hides the thumbnail.
     */
    private void hideThumbnail() {
        // The visibility change is posted to the main handler, so it runs on the main thread even
        // when an IMA event triggers it. INVISIBLE keeps the thumbnail's space in the layout.
        if (getView() != null) {
            final ImageView thumbnail = (ImageView) getView().findViewById(R.id.vfThumbnailView);
            if (thumbnail != null) {
                mMainHandler.post(new Runnable() {
                    public void run() {
                        thumbnail.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }
    }

    /**
     * Initializes the favorite control bug so that it responds to clicks and has the correct image.
     * @param pFavoriteControl the control that toggles whether the video is a favorite.
     */
    private void initializeFavoriteControl(final ViewSwitcher pFavoriteControl) {
        // Child 1 of the switcher is the favorited state and child 0 is not favorited. A click
        // switches the child first and then reports the change to ETVClient, and the count is read
        // back from the video info after that report.
        if (EtvSubscriptionManager.isFavorite(mVideoInfo)) {
            pFavoriteControl.setDisplayedChild(1);
        } else {
            pFavoriteControl.setDisplayedChild(0);
        }
        pFavoriteControl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ETVVideoFragment videoFragment = mSelf.get();
                if (videoFragment != null && v instanceof ViewSwitcher) {
                    ViewSwitcher viewSwitcher = (ViewSwitcher) v;
                    if (viewSwitcher.getDisplayedChild() == 0) {
                        viewSwitcher.showNext();
                        ETVClient.getInstance().videoFavorited(videoFragment.getVideoInfo());
                    } else {
                        viewSwitcher.showPrevious();
                        ETVClient.getInstance().videoUnfavorited(videoFragment.getVideoInfo());
                    }

                    ViewGroup parent = (ViewGroup) v.getParent();
                    if (parent != null) {
                        EtvTextView textView = (EtvTextView) parent.findViewById(R.id.vfFavoriteCount);
                        if (textView != null) {
                            textView.setText(String.format("%d", videoFragment.getVideoInfo().getNumberOfFavorites()));
                        }
                    }
                }
            }
        });
    }

    /**
     * Initializes the button that moves the video forward 15 seconds.
     * @param pForwardControl the button that is used to skip the video forward.
     */
    private void initializeForwardControl(ImageButton pForwardControl) {
        if (!mShouldShowTimeControl) {
            pForwardControl.setVisibility(View.GONE);
        } else {
            pForwardControl.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    ETVVideoFragment videoFragment = mSelf.get();
                    if (videoFragment != null && videoFragment.mediaPlayer != null && videoFragment.mediaPlayer.isPrepared()) {
                        if (ETVClient.isDebugEnabled()) {
                            Log.v(TAG, "Moving forward 15000ms.");
                        }
                        // A forward skip is clamped to the duration; for example, at 170000 ms of
                        // 180000 ms it seeks to 180000. The seek completes in onSeekComplete,
                        // whose gates may start playback.
                        videoFragment.mediaPlayer.seekTo(Math.min(
                                videoFragment.mediaPlayer.getCurrentPosition() + 15000,
                                videoFragment.mediaPlayer.getDuration()));
                        ETVClient.videoSkipForward(videoFragment.mVideoInfo);
                    }
                }
            });
        }
    }

    /**
     * Configures the playback control so that the play/pause button is correctly set, and toggles
     * video playback.
     * @param pPlaybackControl the button that is used to start and pause video playback.
     */
    private void initializePlaybackControl(final ViewSwitcher pPlaybackControl) {
        // Child 0 is shown while playing and child 1 while paused. The click switches the child
        // before calling pauseMediaPlayer, so pauseMediaPlayer's own switch finds child 1 already
        // showing and leaves it alone.
        if (ETVClient.getInstance().isPaused()) {
            pPlaybackControl.setDisplayedChild(1);
        } else {
            pPlaybackControl.setDisplayedChild(0);
        }
        pPlaybackControl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (pPlaybackControl.getDisplayedChild() == 0) {
                    pPlaybackControl.showNext();
                    pauseMediaPlayer();
                    ETVClient.getInstance().paused();
                } else {
                    pPlaybackControl.showPrevious();
                    start();
                    ETVClient.getInstance().resumed();
                }
            }
        });
    }

    /**
     * Initializes the button that moves the video backward 15 seconds.
     * @param pRewindControl the button that is used to move the video backward.
     */
    private void initializeRewindControl(ImageButton pRewindControl) {
        if (!mShouldShowTimeControl) {
            pRewindControl.setVisibility(View.GONE);
        } else {
            pRewindControl.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    ETVVideoFragment videoFragment = mSelf.get();
                    if (videoFragment != null && videoFragment.mediaPlayer != null && videoFragment.mediaPlayer.isPrepared()) {
                        if (ETVClient.isDebugEnabled()) {
                            Log.v(TAG, "Moving back 15000ms.");
                        }
                        // A rewind is clamped at zero; for example, at 9000 ms it seeks to 0
                        // rather than to -6000.
                        videoFragment.mediaPlayer.seekTo(Math.max(videoFragment.mediaPlayer.getCurrentPosition() - 15000, 0));
                        ETVClient.videoSkipBack(videoFragment.mVideoInfo);
                    }
                }
            });
        }
    }

    /**
     * Initializes the sharing button so that a click starts sharing the video.
     * @param pShareControl the button that should be used to initiate sharing.
     */
    private void initializeShareControl(ImageView pShareControl) {
        // shareStarted begins the share, and onResume later calls shareFinished and restarts
        // playback if the user had not paused.
        pShareControl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ETVVideoFragment videoFragment = mSelf.get();
                if (videoFragment != null && ETVClient.getInstance() != null) {
                    ETVClient.getInstance().shareStarted(videoFragment.getVideoInfo());
                }
            }
        });
    }

    /**
     * Initializes the thumbnail screen that is displayed until content is ready to be displayed,
     * and other circumstances.
     * @param pThumbnailView the image view being used as the thumbnail screen.
     */
    private void initializeThumbnail(ImageView pThumbnailView) {
        if (ETVClient.isDebugEnabled()) {
            Log.d(TAG, String.format("Initializing thumbnail for \"%s\"", mVideoInfo.getTitle()));
        }
        // The loading drawable is shown until the download finishes. drawStill then decides
        // visibility, hiding the thumbnail again if a player started while the image was
        // downloading.
        pThumbnailView.setImageResource(R.drawable.loading);
        ETVDownloadImageTask thumbnailDownloader = new ETVDownloadImageTask(pThumbnailView);
        thumbnailDownloader.setCallback(new ETVDownloadImageTask.Callback() {
            public void downloadCanceled() {
                // Do nothing.
            }

            public void downloadComplete() {
                ETVVideoFragment self = mSelf.get();
                if (self != null) {
                    self.drawStill();
                }
            }
        });
        thumbnailDownloader.execute(mVideoInfo.getThumbnailUrl());
    }

    /**
     * Sets the FreeWheel ad context that is notified of the content's video state.
     * @param adContext the ad context that we should use for the ad, if set to
     *                  null; no FreeWheel ad will be played.
     */
    protected void setAdContext(IAdContext adContext) {
        // A null context clears fwAdContext but leaves fwConstants as it was. Every use of
        // fwConstants checks fwAdContext first, so the old constants are never read.
        fwAdContext = adContext;
        if (adContext != null) {
            fwConstants = adContext.getConstants();
        }
    }

    /**
     * Called when the AdMob interstitial ad is completed.
     */
    protected void interstitialAdCompleted() {
        // The flag must be cleared before start, because mediaPlayerPrepared and onSeekComplete
        // hold content back while it is set.
        mAdMobInterstitialWillPlay = false;
        start();
        ETVClient.getInstance().interstitialAdCompleted();
    }

    /**
     * Sets the video info for the content that ultimately should be played.
     * @param videoInfo the media information that should be associated with this fragment.
     */
    public void setVideoInfo(ETVVideoInfo videoInfo) {
        // videoInfo must not be null, because its favorite flag is refreshed straight away.
        mVideoInfo = videoInfo;
        mVideoInfo.setFavorited(EtvSubscriptionManager.isFavorite(videoInfo));
    }

    /**
     * Builds a MediaInfo object that should be used during Chromecast video casting.
     * @return the MediaInfo that should be sent to the Chromecast during casting.
     */
    private MediaInfo buildRemoteMediaInfo() {
        // The MediaInfo is built once and cached. Later calls return the same object even if
        // setVideoInfo has replaced the video info in the meantime.
        if (mRemoteMediaInfo == null) {
            MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
            metadata.putString(MediaMetadata.KEY_TITLE, mVideoInfo.getTitle());
            metadata.addImage(new WebImage(Uri.parse(mVideoInfo.getThumbnailUrl())));
            mRemoteMediaInfo = new MediaInfo
                    .Builder(mVideoInfo.getVideoUrl())
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setMetadata(metadata)
                    .setContentType("video/mp4")
                    .build();
        }
        return mRemoteMediaInfo;
    }

    /**
     * Initializes the ad player.
     */
    private void initAdPlayer() {
        // Does nothing while an ad player exists. Only completion, prepared and seek listeners are
        // attached, and onStart reattaches the same three.
        if (adPlayer == null) {
            adPlayer = new ETVMediaPlayer();
            adPlayer.setOnCompletionListener(this);
            adPlayer.setOnPreparedListener(this);
            adPlayer.setOnSeekCompleteListener(this);
        }
    }

    /**
     * Initializes the ETVMediaPlayer using the given {@link ETVVideoInfo}.
     */
    protected void initMediaPlayer() {
        // Does nothing while a player exists, so callers that need a fresh one release first, as
        // onError does. While casting, the player is created but never prepared; the remote device
        // is told to play from the saved position instead.
        if (mediaPlayer == null) {
            if (ETVClient.getInstance().getDebugMode()) {
                Log.i(TAG, String.format("initMediaPlayer: title=%s", mVideoInfo.getTitle()));
                Log.i(TAG, String.format("initMediaPlayer: url=%s", mVideoInfo.getVideoUrl()));
            }
            mediaPlayer = new ETVMediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnCompletionListener(this);
            if (ETVClient.isCasting()) {
                ETVClient.playCastMedia(buildRemoteMediaInfo(), mVideoInfo.getCurrentPosition());
            } else {
                prepareMediaPlayer();
            }
        }
    }

    /**
     * Gets the video ready for playback.
     */
    private void prepareMediaPlayer() {
        // A local resource URL is tried first. If it is missing or fails, the remote URL is used
        // with ?t= and a random int appended, which makes each request URL distinct, for example
        // .../clip.mp4?t=4821. The base URL must not already contain a query string.
        boolean dataSourceSet = false;
        if (mVideoInfo.getVideoResourceUrl() != null) {
            try {
                mediaPlayer.setDataSource(mVideoInfo.getVideoResourceUrl());
                dataSourceSet = true;
            } catch (Exception ex) {
                Log.e(TAG, "Failed to set local data resource", ex);
            }
        }
        if (!dataSourceSet) {
            try {
                mediaPlayer.setDataSource(String.format("%s?t=%d", mVideoInfo.getVideoUrl(), ETVClient.getRandomInt()));
                dataSourceSet = true;
            } catch (Exception ex) {
                Log.e(TAG, "initMediaPlayer: ", ex);
            }
        }
        // If neither source can be set, nothing is prepared, no spinner is shown, and the player
        // stays idle until it is released.
        if (dataSourceSet) {
            mediaPlayer.prepareAsync();
            ETVClient.getInstance().startPrepareMediaPlayer(mVideoInfo);
            showSpinner();
        }
    }

    /**
     * Initializes the linear layout that holds the bugs so that we can detect a click and show/hide
     * the bug bar.
     * @param bugContainer the container that has all of the favorites and share bugs.
     */
    private void initializeBugContainer(final LinearLayout bugContainer) {
        // Sets up one of two modes. When favorites are enabled, a click anywhere on the bar
        // toggles the favorite just as the favorite switch does, can refresh the count, and hides
        // the bar after a short delay. Otherwise the favorite switch shows the share icon for both
        // of its children, and a click on the bar starts sharing.
        if (ETVClient.getInstance().isFavoritesEnabled()) {
            bugContainer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (ETVClient.isDebugEnabled()) {
                        Log.v(TAG, "bug click!");
                    }
                    ETVVideoFragment videoFragment = mSelf.get();
                    if (videoFragment != null) {
                        ViewSwitcher vs = (ViewSwitcher) bugContainer.findViewById(R.id.vfFavoriteBug);
                        if (vs != null) {
                            if (vs.getDisplayedChild() == 0) {
                                if (ETVClient.isDebugEnabled()) {
                                    Log.d(TAG, "favoriting...");
                                }
                                ETVClient.getInstance().videoFavorited(videoFragment.getVideoInfo());
                                vs.showNext();
                            } else {
                                if (ETVClient.isDebugEnabled()) {
                                    Log.d(TAG, "unfavoriting...");
                                }
                                ETVClient.getInstance().videoUnfavorited(videoFragment.getVideoInfo());
                                vs.showPrevious();
                            }
                        }
                        if (mShouldShowFavoritesData) {
                            if (ETVClient.isDebugEnabled()) {
                                Log.d(TAG, "updating favorites count...");
                            }
                            EtvTextView textView = (EtvTextView) bugContainer.findViewById(R.id.vfFavoriteCount);
                            if (textView != null) {
                                textView.setText(String.format("%d", videoFragment.getVideoInfo().getNumberOfFavorites()));
                            }
                        }
                        videoFragment.hideBugs(true);
                    }
                }
            });

            // The favorite count is shown and filled in only when the static
            // mShouldShowFavoritesData flag is set at the moment the view is built.
            if (mShouldShowFavoritesData) {
                if (ETVClient.isDebugEnabled()) {
                    Log.v(TAG, "Setting up favorites bug");
                }
                EtvTextView textView = (EtvTextView) bugContainer.findViewById(R.id.vfFavoriteCount);
                if (textView != null) {
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(String.format("%d", mVideoInfo.getNumberOfFavorites()));
                }
            }
        } else {
            ViewSwitcher bug = (ViewSwitcher) bugContainer.findViewById(R.id.vfFavoriteBug);
            if (bug != null) {
                ImageView off = (ImageView) bug.getChildAt(0);
                ImageView on = (ImageView) bug.getChildAt(1);
                if (off != null && on != null) {
                    off.setImageResource(R.drawable.ic_action_share);
                    on.setImageResource(R.drawable.ic_action_share);
                }
            }
            bugContainer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ETVVideoFragment videoFragment = mSelf.get();
                    if (videoFragment != null) {
                        ETVClient.getInstance().shareStarted(videoFragment.getVideoInfo());
                        videoFragment.hideBugs(true);
                    }
                }
            });
        }
    }

    /**
     * @return true when the ad player exists and is playing an ad.
     */
    private boolean isAdPlaying() {
        return adPlayer != null && adPlayer.isPlaying();
    }

    /**
     * Animates the spinner scree element.
     * @param spinner the spinner view that should be animated
     */
    private void animateSpinner(ImageView spinner) {
        // Rotates the spinner from 0 to 359 degrees around its own centre, once per second at
        // constant speed. It repeats without end until hideSpinner clears the animation.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 359,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(SPINNER_ANIMATION_DURATION);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setStartOffset(0);
        spinner.startAnimation(rotateAnimation);
    }

    /**
     * @return the video information object associated with this fragment.
     */
    public ETVVideoInfo getVideoInfo() {
        return mVideoInfo;
    }

    /**
     * Stops the spinner animation and hides the spinner.
     */
    private void hideSpinner() {
        // clearAnimation is required because the rotation repeats without end, and hiding the view
        // alone would not stop it.
        if (getView() != null) {
            final ImageView spinner = (ImageView) getView().findViewById(R.id.vfSpinner);
            if (spinner != null) {
                mMainHandler.post(new Runnable() {
                    public void run() {
                        spinner.clearAnimation();
                        spinner.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * Attempts to play an AdMob interstitial ad before the video starts.
     */
    public void playInterstitialAd() {
        // The flag is set before the ad is requested, so the content gates hold playback from then
        // on. If the ad is already loaded it is shown at once; otherwise onAdLoaded shows it.
        // Closing the ad goes through interstitialAdCompleted. A failed load starts content only
        // when ETVClient is not globally paused, and in that case the flag stays set.
        final View view = getView();
        if (view == null) {
            if (ETVClient.isDebugEnabled()) {
                Log.w(TAG, "No interstitial ad because the view or context is missing.");
            }
        } else {
            mAdMobInterstitialWillPlay = true;
            if (ETVClient.isDebugEnabled()) {
                Log.v(TAG, "Playing an AdMob interstitial ad.");
            }
            mMainHandler.post(new Runnable() {
                public void run() {
                    final InterstitialAd interstitialAd = ETVClient.getInstance().requestInterstitialAd();
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            ETVVideoFragment videoFragment = mSelf.get();
                            if (videoFragment != null) {
                                videoFragment.interstitialAdCompleted();
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            ETVVideoFragment videoFragment = mSelf.get();
                            if (videoFragment != null) {
                                if (ETVClient.getInstance() != null && !ETVClient.getInstance().isPaused()) {
                                    videoFragment.mAdMobInterstitialWillPlay = false;
                                    videoFragment.start();
                                }
                            }
                        }

                        @Override
                        public void onAdLeftApplication() {
                            super.onAdLeftApplication();
                        }

                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            interstitialAd.show();
                        }
                    });
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                }
            });
        }
    }

    /**
     * Handles the IMA SDK's part of the process for VAST ads.
     */
    public void playVastAd() {
        // Needs a view, a VAST URL, and no ad currently playing. The [advertising_id] and
        // [view_random] placeholders are replaced, and device fields are appended with &, so the
        // VAST URL must already contain a query string. For example, SDK level 23 adds
        // &device[osv]=23. The loaded listener is added only once per load cycle, guarded by the
        // two flags; resetAdPlayer clears both flags and removes the listener.
        if (getView() != null) {
            if (getVideoInfo() != null && getVideoInfo().getVastUrl() != null) {
                if (!isAdPlaying()) {
                    if (ETVClient.isDebugEnabled()) {
                        Log.v(TAG, "playVastAd: playing VAST ad");
                    }
                    adWillPlay = true;
                    if (adPlayer == null) {
                        initAdPlayer();
                    }
                    FrameLayout adUiContainer = (FrameLayout) getView().findViewById(R.id.vfSurfaceContainer);
                    ImaSdkFactory adsSdk = ETVClient.getInstance().getImaSdkFactory();
                    AdsLoader adsLoader = ETVClient.getInstance().getImaAdsLoader();
                    AdDisplayContainer container = adsSdk.createAdDisplayContainer();
                    container.setPlayer(this);
                    container.setAdContainer(adUiContainer);
                    AdsRequest request = adsSdk.createAdsRequest();
                    String vastUrl = mVideoInfo.getVastUrl();

                    if (ETVClient.isDebugEnabled()) {
                        Log.v(TAG, String.format("Vast url before replacement: \"%s\"", vastUrl));
                    }

                    if (ETVClient.getGoogleAdId() != null) {
                        vastUrl = vastUrl.replace("[advertising_id]", ETVClient.getGoogleAdId());
                        vastUrl = String.format("%s&device[ifa]=%s", vastUrl, ETVClient.getGoogleAdId());
                    }

                    // nextInt(Integer.MAX_VALUE) yields a value from 0 to 2147483646, written in
                    // decimal.
                    vastUrl = vastUrl.replace("[view_random]", String.format("%d", new Random().nextInt(Integer.MAX_VALUE)));
                    vastUrl = String.format("%s&device[ua]=%s", vastUrl, EtvUtils.encodeUrlParameter(EtvUtils.getUserAgentString(getActivity())));
                    vastUrl = String.format("%s&device[os]=%s", vastUrl, "Android");
                    vastUrl = String.format("%s&device[osv]=%d", vastUrl, Build.VERSION.SDK_INT);
                    vastUrl = String.format("%s&device[make]=%s", vastUrl, EtvUtils.encodeUrlParameter(Build.MANUFACTURER));
                    vastUrl = String.format("%s&device[model]=%s", vastUrl, EtvUtils.encodeUrlParameter(Build.MODEL));

                    request.setAdTagUrl(vastUrl);
                    request.setAdDisplayContainer(container);
                    adsLoader.requestAds(request);

                    if (ETVClient.isDebugEnabled()) {
                        Log.v(TAG, String.format("Vast url after replacement: \"%s\"", vastUrl));
                    }

                    if (!adsManagerLoaded && !adsManagerLoading) {
                        adsManagerLoading = true;
                        adsLoader.addAdsLoadedListener(this);
                    }
                }
            }
        }
    }

    /**
     * Moves the player back to the beginning of the video.
     */
    public void rewind() {
        // The stored position is also reset, so a rebuilt player starts at 0. The seek completes
        // in onSeekComplete, which may start playback.
        if (mediaPlayer != null && mediaPlayer.isPrepared()) {
            if (ETVClient.isDebugEnabled()) {
                Log.v(TAG, "rewind");
            }
            mediaPlayer.seekTo(0);
            mVideoInfo.setCurrentPosition(0);
        }
    }

    /**
     * Shows the rotating loading indicator.
     */
    private void showSpinner() {
        // The spinner is changed through the main handler, and only while both the activity and
        // the view exist.
        if (getActivity() != null && getView() != null) {
            final ImageView spinner = (ImageView) getView().findViewById(R.id.vfSpinner);
            if (spinner != null) {
                final ETVVideoFragment videoFragment = mSelf.get();
                if (videoFragment != null) {
                    mMainHandler.post(new Runnable() {
                        public void run() {
                            spinner.setVisibility(View.VISIBLE);
                            videoFragment.animateSpinner(spinner);
                        }
                    });
                }
            }
        } else {
            if (ETVClient.isDebugEnabled()) {
                Log.v(TAG, "showSpinner: Activity not attached or View not yet created.");
            }
        }
    }

    /**
     * Displays the thumbnail screen.
     */
    private void showThumbnail() {
        // A post is made only when the thumbnail is not already visible, which avoids queuing
        // repeated visibility changes.
        if (getActivity() != null && getView() != null) {
            final ImageView thumbnail = (ImageView) getView().findViewById(R.id.vfThumbnailView);
            if (thumbnail != null && thumbnail.getVisibility() != View.VISIBLE) {
                mMainHandler.post(new Runnable() {
                    public void run() {
                        thumbnail.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    /**
     * Start or resume playback.
     */
    public void start() {
        // Picks one path in priority order. A prepared ad starts first. While casting, the media
        // is sent to the cast device. Otherwise a player is ensured; with a surface, the player is
        // attached and started once prepared, and if it is not yet prepared, mediaPlayerPrepared
        // calls start again later. Without a surface, a new one is built, and its surfaceCreated
        // calls start when the gates allow.
        if (mVideoInfo == null) {
            if (ETVClient.isDebugEnabled()) {
                Log.d(TAG, "No video info set; likely being restored from a stopped state");
            }
        } else {
            if (adPlayer != null && adPlayer.isPrepared()) {
                if (ETVClient.isDebugEnabled()) {
                    Log.d(TAG, String.format("start: ad will play before %s", mVideoInfo.getTitle()));
                }
                startAd();
            } else {
                if (ETVClient.isCasting()) {
                    hideSpinner();
                    ETVClient.playCastMedia(buildRemoteMediaInfo(), mVideoInfo.getCurrentPosition());
                } else {
                    if (mediaPlayer == null) {
                        if (ETVClient.isDebugEnabled()) {
                            Log.d(TAG, String.format("start: no media player for \"%s\"", mVideoInfo.getTitle()));
                        }
                        initMediaPlayer();
                    }
                    if (mediaSurfaceReady) {
                        mediaPlayer.setDisplay(mediaSurfaceHolder.get());
                        // An unprepared player is left attached to the surface. onPrepared then
                        // leads through mediaPlayerPrepared back into this method.
                        if (!mediaPlayer.isPrepared()) {
                            if (ETVClient.getInstance().getDebugMode()) {
                                Log.d(TAG, "start: not prepared vt=" + mVideoInfo.getTitle());
                            }
                        } else {
                            if (ETVClient.isDebugEnabled()) {
                                Log.v(TAG, String.format("start: starting playback for video \"%s\"", mVideoInfo.getTitle()));
                                Log.v(TAG, mVideoInfo.getVideoUrl());
                            }
                            hideSpinner();
                            if (mShouldShowProgress) {
                                showProgress();
                            }
                            mediaPlayer.start();
                            if (fwAdContext != null) {
                                fwAdContext.setVideoState(fwConstants.VIDEO_STATE_PLAYING());
                            }
                            hideThumbnail();
                        }
                    } else {
                        Log.d(TAG, String.format("start: media surface not ready for \"%s\"", mVideoInfo.getTitle()));
                        if (mSurfaceView == null) {
                            if (ETVClient.isDebugEnabled()) {
                                Log.d(TAG, "start: creating the media surface.");
                            }
                            mSurfaceView = new SurfaceView(getActivity());
                            // A freshly created player is not prepared yet, so the surface usually
                            // fills its parent until mediaPlayerPrepared resizes it to the video's
                            // aspect ratio.
                            if (mediaPlayer != null && mediaPlayer.isPrepared() && mediaPlayer.getVideoHeight() > 0) {
                                int screenWidth = getActivity().getResources().getDisplayMetrics().widthPixels;
                                int videoHeight = mediaPlayer.getVideoHeight() * screenWidth / mediaPlayer.getVideoWidth();
                                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(screenWidth, videoHeight);
                                lp.gravity = Gravity.CENTER_VERTICAL;
                                mSurfaceView.setLayoutParams(lp);
                            } else {
                                mSurfaceView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                            }
                            if (mSurfaceView.getHolder() != null) {
                                mSurfaceView.getHolder().addCallback(this);
                            }
                            View view = getView();
                            if (view != null) {
                                FrameLayout surfaceContainer = (FrameLayout) view.findViewById(R.id.vfSurfaceContainer);
                                if (surfaceContainer != null) {
                                    surfaceContainer.removeAllViews();
                                    surfaceContainer.addView(mSurfaceView);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Does the work that is necessary to start playing an ad on the adPlayer.
     */
    private void startAd() {
        // The content player is reset and prepared again so that it lets go of the shared surface
        // before the ad player takes it. Its later prepared callback sees adWillPlay or a playing
        // ad and does not start content.
        if (adPlayer != null && adPlayer.isPrepared()) {
            hideThumbnail();
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(null);
                mediaPlayer.reset();
                prepareMediaPlayer();
            }
            adPlayer.setDisplay(mediaSurfaceHolder.get());
            adPlayer.start();
        }
    }

    /**
     * Pauses playback.
     */
    public void pauseMediaPlayer() {
        // A playing ad takes priority over casting, and casting over local content. For local
        // content, the progress line is pinned before pausing, while the position is still the
        // live one. The position is saved so that a rebuilt player seeks back to it, FreeWheel is
        // told the video is paused, and the control is switched to its paused child if needed.
        if (isAdPlaying()) {
            pauseAd();
        } else {
            if (ETVClient.isCasting()) {
                ETVClient.pauseCastMedia();
            } else {
                if (mediaPlayer != null) {
                    if (mVideoInfo != null && mediaPlayer.isPrepared()) {
                        if (ETVClient.isDebugEnabled()) {
                            Log.v(TAG, String.format("pauseMediaPlayer: vt=%s", mVideoInfo.getTitle()));
                        }
                        if (mShouldShowProgress) {
                            pauseProgress();
                        }
                        mediaPlayer.pause();
                        mVideoInfo.setCurrentPosition(mediaPlayer.getCurrentPosition());
                        if (fwAdContext != null) {
                            fwAdContext.setVideoState(fwConstants.VIDEO_STATE_PAUSED());
                        }
                        if (getView() != null) {
                            ViewSwitcher playback = (ViewSwitcher) getView().findViewById(R.id.vfPlaybackControl);
                            if (playback != null) {
                                if (playback.getDisplayedChild() == 0) {
                                    playback.showNext();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Pauses the progress marker at the top of the video frame.
     */
    private void pauseProgress() {
        // Stops the running scale animation and pins the bar at the played fraction. For example,
        // 60000 ms of 240000 ms pins it at 0.25 of its width, measured from the left pivot that
        // showProgress sets.
        View view = getView();
        if (view != null) {
            if (mediaPlayer != null && mediaPlayer.isPrepared()) {
                if (mediaPlayer.getDuration() != 0) {
                    final ImageView progress = (ImageView) view.findViewById(R.id.vfProgress);
                    if (progress != null) {
                        float scaleX = mediaPlayer.getCurrentPosition() / (float) mediaPlayer.getDuration();
                        mMainHandler.post(new Runnable() {
                            public void run() {
                                progress.clearAnimation();
                                progress.setScaleX(scaleX);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * @return true if the player is prepared, not seeking and paused; otherwise false.
     */
    public boolean isPaused() {
        return mediaPlayer != null && mediaPlayer.isPrepared() && !mediaPlayer.isSeeking() && !mediaPlayer.isPlaying();
    }

    /**
     * Shows the thumbnail if the player is not playing.
     */
    public void drawStill() {
        // The thumbnail hides only while either player is prepared and playing; any other state
        // shows it.
        if (getView() != null) {
            int visibility = View.VISIBLE;
            if (mediaPlayer != null && mediaPlayer.isPrepared() && mediaPlayer.isPlaying()) {
                visibility = View.GONE;
            }
            if (adPlayer != null && adPlayer.isPrepared() && adPlayer.isPlaying()) {
                visibility = View.GONE;
            }
            View view = getView().findViewById(R.id.vfThumbnailView);
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    /**
     * Stops and releases all media resources for both ad and content.
     */
    protected void releaseMediaPlayer() {
        // The ad player is released first and the thumbnail shown. The content position is saved
        // only when the player was prepared. After the release, initMediaPlayer builds a new
        // player whose mediaPlayerPrepared seeks back to that position.
        resetAdPlayer();
        showThumbnail();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPrepared()) {
                mVideoInfo.setCurrentPosition(mediaPlayer.getCurrentPosition());
            }
            mediaPlayer.setDisplay(null);
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Releases resources that are currently attched to the ad player (if present).
     */
    private void resetAdPlayer() {
        // Detaches this fragment from the shared ads loader and clears both flags, so the next
        // playVastAd registers again. When the ad player was prepared, its position is stored in
        // adPosition before release. The ads manager is left as it is, so onAdsManagerLoaded can
        // restart it.
        AdsLoader adsLoader = ETVClient.getInstance().getImaAdsLoader();
        if (adsLoader != null) {
            adsLoader.removeAdErrorListener(this);
            adsLoader.removeAdsLoadedListener(this);
        }
        adsManagerLoading = false;
        adsManagerLoaded = false;
        if (adPlayer != null) {
            if (adPlayer.isPrepared()) {
                adPosition = adPlayer.getCurrentPosition();
            }
            adPlayer.setDisplay(null);
            adPlayer.reset();
            adPlayer.release();
            adPlayer = null;
        }
    }

    /**
     * Animates the bug bar out and makes it invisible.
     * @param delayAnimation when set to true, it will wait before animating the hide bug action.
     */
    protected void hideBugs(boolean delayAnimation) {
        // Works only while the bugs are marked visible, and clears that mark before any animation
        // starts. With delayAnimation the pop-out waits BUG_POP_OUT_DELAY (300 ms). The bar
        // becomes INVISIBLE when the animation ends, or at once if the animation cannot be loaded,
        // so it keeps its layout space.
        if (mBugsVisible) {
            mBugsVisible = false;
            if (getView() != null) {
                final LinearLayout bugContainer = (LinearLayout) getView().findViewById(R.id.vfBugBar);
                if (bugContainer != null) {
                    if (getActivity() != null && getActivity().getApplicationContext() != null) {
                        if (ETVClient.getInstance().getDebugMode()) {
                            Log.v(TAG, "hideBugs");
                        }
                        ScaleAnimation popOut = (ScaleAnimation) AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.bug_pop_out);
                        mMainHandler.post(new Runnable() {
                            public void run() {
                                bugContainer.clearAnimation();
                                if (popOut == null) {
                                    bugContainer.setVisibility(View.INVISIBLE);
                                } else {
                                    if (delayAnimation) {
                                        popOut.setStartOffset(BUG_POP_OUT_DELAY);
                                    }
                                    popOut.setAnimationListener(new Animation.AnimationListener() {
                                        public void onAnimationStart(Animation animation) {
                                        }

                                        public void onAnimationEnd(Animation animation) {
                                            bugContainer.setVisibility(View.INVISIBLE);
                                        }

                                        public void onAnimationRepeat(Animation animation) {
                                        }
                                    });
                                    bugContainer.startAnimation(popOut);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Handles the media player's part in the process of preparing media for playback.
     */
    private void mediaPlayerPrepared() {
        // Stores the duration, resizes the surface to the video's aspect ratio and tells
        // ETVClient. When the saved position differs from the player's, it seeks first and
        // onSeekComplete applies the gates; for example, a saved 42000 against a fresh player at 0
        // seeks to 42000. Otherwise the gates run here, in order: interstitial, VAST ad, current
        // video, global pause (which shows the paused control), ad playing and surface ready.
        mVideoInfo.setDuration(mediaPlayer.getDuration());
        if (mSurfaceView != null && mediaPlayer.getVideoHeight() > 0) {
            int screenWidth = getActivity().getResources().getDisplayMetrics().widthPixels;
            int videoHeight = mediaPlayer.getVideoHeight() * screenWidth / mediaPlayer.getVideoWidth();
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(screenWidth, videoHeight);
            lp.gravity = Gravity.CENTER_VERTICAL;
            mSurfaceView.setLayoutParams(lp);
        }
        ETVClient.getInstance().videoPrepared(this);
        hideSpinner();
        if (mVideoInfo.getCurrentPosition() != mediaPlayer.getCurrentPosition()) {
            if (ETVClient.isDebugEnabled()) {
                Log.d(TAG, String.format("mediaPlayerPrepared: seeking to %d for video \"%s\"",
                    mVideoInfo.getCurrentPosition(),
                    mVideoInfo.getTitle()));
            }
            mediaPlayer.seekTo(mVideoInfo.getCurrentPosition());
        } else {
            if (mAdMobInterstitialWillPlay) {
                if (ETVClient.isDebugEnabled()) {
                    Log.v(TAG, String.format("mediaPlayerPrepared: interstitial will play; title=%s", mVideoInfo.getTitle()));
                }
            } else {
                if (adWillPlay || isAdPlaying()) {
                    if (ETVClient.isDebugEnabled()) {
                        Log.v(TAG, String.format("mediaPlayerPrepared: ad will play; title=%s", mVideoInfo.getTitle()));
                    }
                    playVastAd();
                } else {
                    if (!ETVClient.getInstance().isCurrentVideo(mVideoInfo.getId())) {
                        if (ETVClient.getInstance().getDebugMode()) {
                            Log.d(TAG, String.format("mediaPlayerPrepared: not the current video \"%s\"", mVideoInfo.getTitle()));
                        }
                    } else if (ETVClient.getInstance().isPaused()) {
                        if (ETVClient.getInstance().getDebugMode()) {
                            Log.d(TAG, String.format("mediaPlayerPrepared: globally paused video \"%s\"", mVideoInfo.getTitle()));
                        }
                        if (getView() != null) {
                            ViewSwitcher playbackControl = (ViewSwitcher) getView().findViewById(R.id.vfPlaybackControl);
                            if (playbackControl != null) {
                                playbackControl.setDisplayedChild(1);
                            }
                        }
                    } else if (ETVClient.getInstance().isAdPlaying()) {
                        if (ETVClient.isDebugEnabled()) {
                            Log.d(TAG, String.format("mediaPlayerPrepared: ad will play before \"%s\"", mVideoInfo.getTitle()));
                        }
                    } else if (!mediaSurfaceReady) {
                        if (ETVClient.getInstance().getDebugMode()) {
                            Log.d(TAG, String.format("mediaPlayerPrepared: no surface for video \"%s\"", mVideoInfo.getTitle()));
                        }
                    } else {
                        if (ETVClient.isDebugEnabled()) {
                            Log.d(TAG, String.format("mediaPlayerPrepared: starting video \"%s\"", mVideoInfo.getTitle()));
                        }
                        ETVClient.getInstance().played();
                        start();
                    }
                }
            }
        }
    }

    /**
     * Configures the media player so that the progress bar appears at the top of the video control
     * screen as the video plays.
     * @param pShowProgress when set to true, displays a thin line at the top of the media
     *                      control screen that tracks the playback progress.
     */
    public static void setShowProgress(boolean pShowProgress) {
        // The flag is static, so it applies to every fragment. It is read at each start and each
        // pause, so a change takes effect on the next one.
        mShouldShowProgress = pShowProgress;
    }

    /**
     * Configures the bugs so that they show or hide the favorites counters.
     * @param pShowFavoritesData when set to true, shows favorites count.
     */
    public static void setShowFavoritesData(boolean pShowFavoritesData) {
        // The flag is static and is read when a bug container is wired and on each bar click.
        // Views built earlier keep a count view that was never shown.
        mShouldShowFavoritesData = pShowFavoritesData;
    }

    /**
     * Configures the fragment to show the time control buttons to change the video postion.
     * @param pShowTimeControl  when set to true, shows the time control.
     */
    public static void setShowTimeControl(boolean pShowTimeControl) {
        // The flag is static and is read only when a view's buttons are wired. Fragments whose
        // view already exists keep the state their buttons had.
        mShouldShowTimeControl = pShowTimeControl;
    }

    /**
     * Does nothing.
     * @param pShowFavoritesBug ignored.
     */
    public static void setShowFavoritesBug(boolean pShowFavoritesBug) {
    }

    /**
     * Displays a thin line that can be used to visually track where in the video the playback
     * is.
     */
    private void showProgress() {
        // Animates the bar's X scale from the played fraction up to full width over the remaining
        // milliseconds. For example, after 30000 ms of 120000 ms the bar starts at 0.25 and grows
        // to 1 over 90000 ms. Nothing runs when the remaining time is zero or less.
        View view = getView();
        if (view != null) {
            if (mediaPlayer != null && mediaPlayer.isPrepared()) {
                if (mediaPlayer.getDuration() != 0) {
                    final ImageView progress = (ImageView) view.findViewById(R.id.vfProgress);
                    if (progress != null) {
                        int duration = mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition();
                        if (duration > 0) {
                            // The left pivot makes the bar grow and shrink from its left edge,
                            // both here and in pauseProgress.
                            progress.setPivotX(0f);
                            float percent = mediaPlayer.getCurrentPosition() / (float) mediaPlayer.getDuration();
                            ScaleAnimation progressAnimation = new ScaleAnimation(percent,
                                    1f,
                                    1f,
                                    1f,
                                    ScaleAnimation.RELATIVE_TO_SELF,
                                    0f,
                                    ScaleAnimation.RELATIVE_TO_SELF,
                                    0.5f);
                            progressAnimation.setDuration(duration);
                            mMainHandler.post(new Runnable() {
                                public void run() {
                                    progress.setVisibility(View.VISIBLE);
                                    // The scale is reset to 1 first, so a fraction pinned by
                                    // pauseProgress does not multiply with the animation's own
                                    // scale; for example, 0.25 pinned times an animated 0.25 would
                                    // show 0.0625.
                                    progress.setScaleX(1);
                                    progress.startAnimation(progressAnimation);
                                }
                            });
                        }
                    }
                }
            }
        }
    }
}
