package com.quavetro.sdk;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.View;

import com.quavetro.sdk.youtube.EtvYouTubeOnInitializedListener;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The PagerAdapter for the streaming media channel view pager.
 */
final public class ETVChannelAdapter extends FragmentStatePagerAdapter {

    /**
     * The class tag.
     */
    private static final String TAG = "EtvChannelAdapter";

    /**
     * The channel information instance.
     */
    private ETVChannelInfo mChannelInfo;

    /**
     * The fragments instantiated by this adapter.
     */
    private ArrayList<WeakReference<Fragment>> mFragments;

    /**
     * The YouTube media players attached to fragments.
     */
    private ArrayList<WeakReference<YouTubePlayer>> mYouTubePlayers;

    /**
     * Whether the YouTube media players are initializing.
     */
    private ArrayList<Boolean> mYouTubePlayersInit;

    /**
     * The fragment manager.
     */
    private FragmentManager mFragmentManager;

    /**
     * Whether a preview is active.
     */
    private volatile boolean mPreviewing;

    /**
     * The position of the preview.
     */
    private volatile int mPreviewPosition;

    /**
     * The default constructor.
     *
     * @param pFm The fragment manager.
     */
    public ETVChannelAdapter(final FragmentManager pFm) {
        super(pFm);
        // These three lists run in parallel and are indexed by video position. setChannelInfo
        // fills them to the video count. Until then, getItem and the position methods that reach it
        // without asking getVideo first throw IndexOutOfBoundsException.
        mFragments = new ArrayList<WeakReference<Fragment>>();
        mYouTubePlayers = new ArrayList<WeakReference<YouTubePlayer>>();
        mYouTubePlayersInit = new ArrayList<Boolean>();
        mPreviewing = false;
        mPreviewPosition = -1;
        mFragmentManager = pFm;
    }

    /**
     * Gets the count of videos.
     *
     * @return The count.
     */
    @Override
    public int getCount() {
        // Stays 0 until a channel info with a video list has been set.
        if ((mChannelInfo != null) && (mChannelInfo.getVideos() != null))
            return mChannelInfo.getVideos().size();
        return 0;
    }

    /**
     * Gets the fragment for the channel at the specified position, instantiating it automatically.
     *
     * @param pPosition The position index.
     * @return The fragment.
     */
    @Override
    public Fragment getItem(final int pPosition) {
        Fragment result = null;
        // The cache holds weak references, so a fragment may have been collected. In that case a
        // new one is built in the else branch.
        if (mFragments.get(pPosition).get() != null) {
            EtvUtils.v(ETVChannelAdapter.TAG, String.format("Returning a cached fragment at position %d", pPosition));
            result = mFragments.get(pPosition).get();
            if (result instanceof YouTubePlayerSupportFragment) {
                // Only the current page starts YouTube initialization. The init flag blocks a
                // second initialize call while the listener has not yet delivered a player.
                if ((mChannelInfo.getCurrentPosition() == pPosition) &&
                        (mYouTubePlayers.get(pPosition).get() == null) &&
                        (mYouTubePlayersInit.get(pPosition) == false)) {
                    mYouTubePlayersInit.set(pPosition, true);
                    ((YouTubePlayerSupportFragment) result).initialize(ETVClient.getInstance().youTubeApiKey(), new EtvYouTubeOnInitializedListener(this, pPosition));
                }
            }
        } else {
            // Player type 1 is YouTube.
            if (mChannelInfo.getVideos().get(pPosition).getPlayer() == ETVVideoInfo.TYPE_YOUTUBE) {
                // Videos with checked direct data play in ETVVideoFragment even when the player
                // type is YouTube. They never get a YouTube fragment.
                if (mChannelInfo.getVideos().get(pPosition).hasCheckedDirectData() && mChannelInfo.getVideos().get(pPosition).hasDirectData()) {
                    result = new ETVVideoFragment();
                    result.setArguments(mChannelInfo.getVideos().get(pPosition).toBundle());
                } else if (ETVClient.getInstance().isYouTubePlayerEnabled()) {
                    result = YouTubePlayerSupportFragment.newInstance();
                    EtvUtils.v(ETVChannelAdapter.TAG, String.format("Instantiated a new YouTubePlayerSupportFragment at %d", pPosition));
                    // Off-screen YouTube fragments are created uninitialized. prepareAt or startAt
                    // initializes them later.
                    if (mChannelInfo.getCurrentPosition() == pPosition) {
                        EtvUtils.v(ETVChannelAdapter.TAG, String.format("Initialize YouTube media at position %d", pPosition));
                        ETVClient.getInstance().startPrepareMediaPlayer(mChannelInfo.getVideos().get(pPosition));
                        mYouTubePlayersInit.set(pPosition, true);
                        ((YouTubePlayerSupportFragment) result).initialize(ETVClient.getInstance().youTubeApiKey(), new EtvYouTubeOnInitializedListener(this, pPosition));
                    }
                } else {
                    EtvUtils.v(ETVChannelAdapter.TAG, String.format("Initializing an EtvWebViewPlayerFragment at position %d", pPosition));
                    result = new ETVWebViewPlayerFragment();
                    result.setArguments(mChannelInfo.getVideos().get(pPosition).toBundle());
                }
            }
            // Any player type other than 1 falls through to ETVVideoFragment.
            if (result == null) {
                EtvUtils.v(ETVChannelAdapter.TAG, String.format("Initializing an EtvVideoFragment at position %d", pPosition));
                result = new ETVVideoFragment();
                result.setArguments(mChannelInfo.getVideos().get(pPosition).toBundle());
            }
            // Cache the reference.
            mFragments.set(pPosition, new WeakReference<Fragment>(result));
        }
        return result;
    }

    /**
     * Returns the relationship between the <code>View</code> and the <code>Object</code> for this page.
     *
     * @param pView   The view.
     * @param pObject The object,
     * @return Whether the view and object are related.
     */
    @Override
    public boolean isViewFromObject(final View pView, final Object pObject) {
        // Pager objects are the fragments returned by getItem, so a page matches when that
        // fragment's root view is the view.
        return ((Fragment) pObject).getView() == pView;
    }

    /**
     * Handles an error at the requested position.
     *
     * @param pPosition The position.
     * @param pSwap     Whether to swap the player.
     */
    public void errorAt(int pPosition, boolean pSwap) {
        if (ETVClient.getInstance().getDebugMode())
            Log.d(ETVChannelAdapter.TAG, String.format("errorAt: position=%d", pPosition));
        // getItem may build a fragment here if none is cached. Disabling the YouTube player is
        // client-wide, so later type-1 fragments use the web view or direct-data player.
        if (pSwap && (getItem(pPosition) instanceof YouTubePlayerSupportFragment)) {
            ETVClient.setYouTubePlayerEnabled(false);
            mFragments.set(pPosition, new WeakReference<Fragment>(null));
            this.notifyDataSetChanged();
        }
    }

    /**
     * Gets the media info at the specified position, validating the position.
     *
     * @param pPosition The position.
     * @return The informational video object.
     */
    protected ETVVideoInfo getVideo(final int pPosition) {
        // Out-of-range positions and an empty list give null here, unlike getVideoInfoAt, which
        // throws.
        int numVideos = getCount();
        return (numVideos == 0) || (pPosition < 0) || (pPosition >= numVideos) ? null : mChannelInfo.getVideos().get(pPosition);
    }

    /**
     * Sets the channel information.
     *
     * @param pChannelInfo The channel info bundle.
     */
    public void setChannelInfo(final ETVChannelInfo pChannelInfo) {
        mChannelInfo = pChannelInfo;

        // All three lists are cleared and refilled together so each stays exactly as long as the
        // video list.
        mFragments.clear();

        mYouTubePlayers.clear();
        mYouTubePlayersInit.clear();

        // This only warns, and setup continues with whatever videos are present.
        if (!mChannelInfo.isLoaded())
            EtvUtils.w(ETVChannelAdapter.TAG, "Channel information was set before loading");

        while (mFragments.size() < mChannelInfo.getVideos().size()) {
            mFragments.add(new WeakReference<Fragment>(null));
            mYouTubePlayers.add(new WeakReference<YouTubePlayer>(null));
            mYouTubePlayersInit.add(false);
        }

        // Recreate fragment references from the fragment manager, starting just before the current position.
        int startPos = mChannelInfo.getCurrentPosition();
        // The recreation starts one page before the current one, for example current 5 gives 4. At
        // position 0 it stays 0.
        if (startPos > 0) startPos--;
        if (mFragmentManager != null) {
            EtvUtils.d(ETVChannelAdapter.TAG, String.format("Recreating fragment references starting at position %d", startPos));
            List<Fragment> fragments = mFragmentManager.getFragments();
            if (fragments != null)
                for (Fragment f : fragments) {
                    // One page a slot, in the manager's order; freed entries (null) hold no page.
                    if (f != null && startPos < mFragments.size())
                        mFragments.set(startPos++, new WeakReference<Fragment>(f));
                }
            else EtvUtils.w(ETVChannelAdapter.TAG, String.format("No existing fragment list in manager"));
        } else EtvUtils.w(ETVChannelAdapter.TAG, String.format("Unexpected missing fragment manager"));

        if (ETVClient.getInstance() != null && getCount() > 0) {
            // The current position must index an existing video; an empty channel has none. The
            // pager is refreshed only while the client's context is alive.
            ETVClient.getInstance().setCurrentVideo(mChannelInfo.getVideos().get(mChannelInfo.getCurrentPosition()).getId());
            if (ETVClient.getInstance().isContextAlive())
                this.notifyDataSetChanged();
        }
    }

    /**
     * Gets the channel info object.
     *
     * @return The object.
     */
    public ETVChannelInfo getChannelInfo() {
        return mChannelInfo;
    }

    /**
     * Disables preview mode.
     */
    public void clearPreview() {
        // Logging and reset happen only when a preview position or flag is actually set.
        if ((mPreviewPosition != -1) || mPreviewing) {
            if (ETVClient.getInstance().getDebugMode()) Log.d(ETVChannelAdapter.TAG, "clearPreview: p=" + mPreviewPosition);
            mPreviewing = false;
            mPreviewPosition = -1;
        }
    }

    /**
     * Releases all media players.
     */
    protected void releaseAllMediaPlayers() {
        EtvUtils.v(ETVChannelAdapter.TAG, "Releasing all of the things.");
        // Saves each YouTube playback time before release so startAt can seek back to it. The
        // finally block releases the player and clears the init flag even when the time can't be
        // read, so a later prepareAt or startAt can initialize again.
        for (int i = 0; i < mFragments.size(); i++) {
            YouTubePlayer player = mYouTubePlayers.get(i).get();
            if (player != null) {
                try {
                    mChannelInfo.getVideos().get(i).setCurrentPosition(player.getCurrentTimeMillis());
                } catch (IllegalStateException e) {
                    //Expected if the player is in-between video initializations.
                } finally {
                    player.release();
                    mYouTubePlayers.set(i, new WeakReference<YouTubePlayer>(null));
                    mYouTubePlayersInit.set(i, false);
                }
            }
            Fragment f = mFragments.get(i).get();
            if (f != null) {
                if (f instanceof ETVVideoFragment)
                    ((ETVVideoFragment) f).releaseMediaPlayer();
                else if (f instanceof YouTubePlayerSupportFragment) {
                    //Nothing to do with this type of player.
                }
            }
        }
    }

    /**
     * Gets the index position of the object in this adapter.
     *
     * @param pObject The object.
     * @return The position.
     */
    @Override
    public int getItemPosition(Object pObject) {
        // Fragments not found in the cache report POSITION_NONE, which tells the pager the page no
        // longer exists.
        int result = POSITION_NONE;

        if (pObject instanceof Fragment) {
            for (int i = 0; i < mFragments.size(); i++) {
                Fragment f = mFragments.get(i).get();
                if ((f != null) && f.equals(pObject)) {
                    EtvUtils.v(ETVChannelAdapter.TAG, String.format("Position of Fragment is %d", i));
                    return i;
                }
            }
        } else if (pObject instanceof ETVVideoInfo) {
            result = mChannelInfo.getVideos().indexOf(pObject);
            EtvUtils.v(ETVChannelAdapter.TAG, String.format("Position of EtvVideoInfo is %d", result));
            if (result < 0) result = POSITION_NONE;
        }

        return result;
    }

    /**
     * Gets the video info at the specified position.
     *
     * @param pPosition The position.
     * @return The info object at that position.
     */
    public ETVVideoInfo getVideoInfoAt(final int pPosition) {
        return mChannelInfo.getVideos().get(pPosition);
    }

    /**
     * Gets the media player at the specified position.
     *
     * @param pPosition The position.
     * @return The media player at that position.
     */
    public YouTubePlayer getYouTubePlayerAt(final int pPosition) {
        return mYouTubePlayers.get(pPosition).get();
    }

    /**
     * Sets the media player at the position specified. Externally, this method is intended to be used by
     * an event handler.
     *
     * @param pPosition  The position of the media player object.
     * @param pYouTubePlayer The media player object.
     */
    public void setPlayerAt(final int pPosition, final YouTubePlayer pYouTubePlayer) {
        // A player has arrived, so initialization is no longer in progress for this position.
        mYouTubePlayersInit.set(pPosition, false);
        mYouTubePlayers.set(pPosition, new WeakReference<YouTubePlayer>(pYouTubePlayer));
    }

    /**
     * Pauses the player at the specified position.
     *
     * @param pPosition The position.
     */
    public void pauseAt(final int pPosition) {
        Fragment item = getVideo(pPosition) == null ? null : getItem(pPosition);
        if (item == null)
            EtvUtils.w(ETVChannelAdapter.TAG, String.format("Unexpected missing fragment at position %d", pPosition));
        else if (item instanceof YouTubePlayerSupportFragment) {
            YouTubePlayer player = mYouTubePlayers.get(pPosition).get();
            if (player == null)
                EtvUtils.w(ETVChannelAdapter.TAG, String.format("Missing YouTube player (unable to pause) position %d", pPosition));
            else {
                EtvUtils.v(ETVChannelAdapter.TAG, String.format("Pausing YouTube player at position %d", pPosition));
                player.pause();
            }
        } else if (item instanceof ETVVideoFragment) {
            if (ETVClient.getInstance().getDebugMode()) Log.d(ETVChannelAdapter.TAG, "pauseAt: VF p=" + pPosition);
            ((ETVVideoFragment) item).pauseMediaPlayer();
        } else if (item instanceof ETVWebViewPlayerFragment) {
            if (ETVClient.getInstance().getDebugMode()) Log.d(ETVChannelAdapter.TAG, "pauseAt: WVPF p=" + pPosition);
            ((ETVWebViewPlayerFragment) item).pauseWebViewPlayer();
        }
    }

    /**
     * Offers YouTube data for the items following the current item.
     *
     * @param pCurrentItem     The position of the "current" item.
     * @param pQueueAheadCount The number of following items to offer.
     */
    public void prepareAheadAt(final int pCurrentItem, final int pQueueAheadCount) {
        ETVVideoInfo videoInfo = getVideo(pCurrentItem);
        if ((videoInfo != null) && (videoInfo.getPlayer() == ETVVideoInfo.TYPE_YOUTUBE) &&
                ETVClient.isYouTubeSecretApiEnabled())

            for (int i = 0; i < pQueueAheadCount; i++) {
                int nextItem = pCurrentItem + i + 1;
                // Offering stops at the end of the list. The slot passed is 0-based: current 4
                // with count 3 offers videos 5, 6 and 7 as slots 0, 1 and 2.
                if (nextItem >= mChannelInfo.getVideos().size()) return;
                ETVClient.getInstance().youTubeDataOffer(getVideo(nextItem), i);
            }
    }

    /**
     * Prepares the media player at the specified position.
     *
     * @param pPosition The position.
     */
    public void prepareAt(final int pPosition) {
        Fragment item = getItem(pPosition);
        if (item == null)
            EtvUtils.w(ETVChannelAdapter.TAG, String.format("Unexpected missing fragment at position %d", pPosition));
        else if (item instanceof YouTubePlayerSupportFragment) {
            YouTubePlayer player = mYouTubePlayers.get(pPosition).get();
            if (player == null) {
                EtvUtils.w(ETVChannelAdapter.TAG, String.format("Missing YouTube player (unable to prepare) position %d", pPosition));
                // Skipped when initialization is already in progress, so initialize is not called
                // twice for one fragment.
                if (!mYouTubePlayersInit.get(pPosition)) {
                    EtvUtils.w(ETVChannelAdapter.TAG, String.format("Initializing YouTube player (unable to prepare) position %d", pPosition));
                    ETVClient.getInstance().startPrepareMediaPlayer(mChannelInfo.getVideos().get(pPosition));
                    mYouTubePlayersInit.set(pPosition, true);
                    ((YouTubePlayerSupportFragment) item).initialize(ETVClient.getInstance().youTubeApiKey(), new EtvYouTubeOnInitializedListener(this, pPosition));
                }
            } else {
                EtvUtils.v(ETVChannelAdapter.TAG, String.format("Preparing YouTube player at position %d", pPosition));
                player.loadVideo(mChannelInfo.getVideos().get(pPosition).getExternalId());
            }
        } else if (item instanceof ETVVideoFragment)
            ((ETVVideoFragment) item).initMediaPlayer();
    }

    /**
     * Sets the preview mode for the item at <code>pPosition</code>.
     *
     * @param pPosition The position.
     */
    public void previewAt(final int pPosition) {
        // A repeat call for the position already previewed, or a position outside the adapter's
        // range, does nothing.
        if (!mPreviewing || (mPreviewPosition != pPosition)) {
            if ((pPosition >= 0) && (pPosition < getCount())) {
                mPreviewing = true;
                mPreviewPosition = pPosition;
                if (ETVClient.getInstance().getDebugMode()) Log.d(ETVChannelAdapter.TAG, "previewAt: p=" + pPosition);
                Fragment f = getItem(pPosition);
                if (f instanceof ETVWebViewPlayerFragment)
                    ((ETVWebViewPlayerFragment) f).synchronizeWebViewPlayer();
            }
        }
    }

    /**
     * Clears the preview and logs a refresh at the specified position.
     *
     * @param pPosition The position.
     */
    public void refreshAt(final int pPosition) {
        clearPreview();
        EtvUtils.v(ETVChannelAdapter.TAG, String.format("Refreshing at position %d", pPosition));
    }

    /**
     * Releases the media player at the specified position.
     *
     * @param pPosition The position.
     */
    public void releaseAt(final int pPosition) {
        Fragment item = getItem(pPosition);
        if (item != null) {
            if (item instanceof YouTubePlayerSupportFragment) {
                YouTubePlayer player = mYouTubePlayers.get(pPosition).get();
                if (player == null)
                    EtvUtils.w(ETVChannelAdapter.TAG, String.format("Missing YouTube player (unable to release) position %d", pPosition));
                else {
                    EtvUtils.v(ETVChannelAdapter.TAG, String.format("Releasing YouTube player at position %d", pPosition));
                    try {
                        // Saving the playback time lets startAt seek back to it when this video
                        // starts again.
                        mChannelInfo.getVideos().get(pPosition).setCurrentPosition(player.getCurrentTimeMillis());
                    } catch (IllegalStateException e) {
                        EtvUtils.e(ETVChannelAdapter.TAG, String.format("Unable to save media time at position %d", pPosition), e);
                    } finally {
                        player.release();
                        mYouTubePlayers.set(pPosition, new WeakReference<YouTubePlayer>(null));
                    }
                }
            } else if (item instanceof ETVVideoFragment) {
                if (ETVClient.getInstance().getDebugMode()) Log.d(ETVChannelAdapter.TAG, "releaseAt: VF p=" + pPosition);
                ((ETVVideoFragment) item).releaseMediaPlayer();
            } else if (item instanceof ETVWebViewPlayerFragment) {
                if (ETVClient.getInstance().getDebugMode()) Log.d(ETVChannelAdapter.TAG, "releaseAt: WVPF p=" + pPosition);
                ((ETVWebViewPlayerFragment) item).releaseWebViewPlayer();
            }
        }
    }

    /**
     * Rewinds the player at the specified position.
     *
     * @param pPosition The position.
     */
    public void rewindAt(final int pPosition) {
        Fragment item = getItem(pPosition);
        if (item != null) {
            // Resetting the saved time first means a later startAt plays from the start instead of
            // seeking back.
            mChannelInfo.getVideos().get(pPosition).setCurrentPosition(0);
            if (item instanceof YouTubePlayerSupportFragment) {
                YouTubePlayer player = mYouTubePlayers.get(pPosition).get();
                if (player == null)
                    EtvUtils.w(ETVChannelAdapter.TAG, String.format("Missing YouTube player (unable to rewind) position %d", pPosition));
                else {
                    EtvUtils.v(ETVChannelAdapter.TAG, String.format("Rewinding YouTube player at position %d", pPosition));
                    player.seekToMillis(0);
                }
            } else if (item instanceof ETVVideoFragment)
                ((ETVVideoFragment) item).rewind();
            else if (item instanceof ETVWebViewPlayerFragment)
                ((ETVWebViewPlayerFragment) item).rewindWebViewPlayer();
        }
    }

    /**
     * Shows an ad.
     *
     * @param pPosition The position index.
     */
    public void showAdAt(int pPosition) {
        Fragment item = getItem(pPosition);
        if (item instanceof ETVVideoFragment) {
            if (ETVClient.isDebugEnabled())
                Log.v(ETVChannelAdapter.TAG, String.format("showAdAt: playing VAST ad at position %d", pPosition));
            // A VAST ad takes precedence when the video has a VAST URL. Otherwise an interstitial
            // plays only if AdMob is enabled. Other fragment types show nothing.
            if ((((ETVVideoFragment) item).getVideoInfo() != null) && (((ETVVideoFragment) item).getVideoInfo().getVastUrl() != null))
                ((ETVVideoFragment) item).playVastAd();
            else if (ETVClient.isAdMobEnabled())
                ((ETVVideoFragment) item).playInterstitialAd();
        }
    }

    /**
     * Starts the player at the specified position.
     *
     * @param pPosition The position.
     */
    public void startAt(final int pPosition) {
        Fragment item = getVideo(pPosition) == null ? null : getItem(pPosition);
        if (item != null) {
            if (item instanceof YouTubePlayerSupportFragment) {
                // While the client is globally paused, YouTube pages do not start, and returning
                // here also skips prepareAheadAt.
                if (ETVClient.getInstance().isPaused()) {
                    EtvUtils.d(ETVChannelAdapter.TAG, String.format("Stopped playback (paused global state) at position %d", pPosition));
                    return;
                }
                YouTubePlayer player = mYouTubePlayers.get(pPosition).get();
                if (player == null) {
                    EtvUtils.w(ETVChannelAdapter.TAG, String.format("Missing YouTube player (unable to start) position %d", pPosition));
                    // Begin initialization if it hasn't been done already.
                    if (!mYouTubePlayersInit.get(pPosition)) {
                        EtvUtils.d(ETVChannelAdapter.TAG, String.format("Initializing YouTube player (unable to start) position %d", pPosition));
                        ETVClient.getInstance().startPrepareMediaPlayer(mChannelInfo.getVideos().get(pPosition));
                        mYouTubePlayersInit.set(pPosition, true);
                        ((YouTubePlayerSupportFragment) item).initialize(ETVClient.getInstance().youTubeApiKey(), new EtvYouTubeOnInitializedListener(this, pPosition));
                    }
                } else {
                    if (player.isPlaying()) {
                        EtvUtils.d(ETVChannelAdapter.TAG, String.format("Stopped playback (already playing) at position %d", pPosition));
                        return;
                    }
                    int statePos = mChannelInfo.getVideos().get(pPosition).getCurrentPosition();
                    // When the player is behind the saved time, for example at 0 with 30000 ms
                    // saved, it seeks to the saved time instead of calling play.
                    if (player.getCurrentTimeMillis() < statePos) {
                        EtvUtils.v(ETVChannelAdapter.TAG, String.format("Seeking on YouTube player at position %d", pPosition));
                        player.seekToMillis(statePos);
                    } else {
                        EtvUtils.v(ETVChannelAdapter.TAG, String.format("Starting YouTube player at position %d", pPosition));
                        player.play();
                    }
                }
            } else if (item instanceof ETVVideoFragment) {
                if (ETVClient.isDebugEnabled())
                    Log.d(ETVChannelAdapter.TAG, String.format("Starting an ETVVideoFragment at position %d", pPosition));
                // A preroll ad plays only when not casting and an ad is ready. Otherwise the
                // fragment starts directly.
                if (!ETVClient.isCasting() && ETVClient.getInstance().isAdReady())
                    ETVClient.getInstance().playPrerollAd((ETVVideoFragment) item);
                else ((ETVVideoFragment) item).start();
            } else if (item instanceof ETVWebViewPlayerFragment) {
                if (ETVClient.getInstance().getDebugMode()) Log.d(ETVChannelAdapter.TAG, String.format("startAt: WVPF p=%d", pPosition));
                ((ETVWebViewPlayerFragment) item).startWebViewPlayer();
            }
            // Offers data for the next three videos. Skipped when the YouTube branch returned
            // early.
            prepareAheadAt(pPosition, 3);
        }
    }

}
