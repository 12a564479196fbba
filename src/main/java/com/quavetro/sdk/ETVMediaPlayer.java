/*
 * Wraps MediaPlayer so callers can ask whether it is preparing, prepared or seeking, which the
 * base class does not report. prepare, prepareAsync and seekTo raise these flags; only setPrepared
 * and setSeeking clear them outside reset(). Every method is synchronized on the player, so a flag
 * check and the call it guards happen as one step.
 */
package com.quavetro.sdk;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import java.io.IOException;

public class ETVMediaPlayer extends MediaPlayer {
    private boolean mPrepared = false;
    private boolean mPreparing = false;
    private boolean mSeeking = false;

    @Override
    public synchronized void prepare() throws IOException {
        mPreparing = true;
        super.prepare();
    }

    @Override
    public synchronized void prepareAsync() {
        mPreparing = true;
        super.prepareAsync();
    }

    @Override
    public synchronized void reset() {
        super.reset();
        mPrepared = false;
        mPreparing = false;
        mSeeking = false;
    }

    @Override
    public synchronized int getDuration() {
        // Returns 0 instead of querying the base player before setPrepared(true) has been called.
        return mPrepared ? super.getDuration() : 0;
    }

    @Override
    public synchronized void release() {
        super.release();
    }

    @Override
    public synchronized void seekTo(int time) {
        mSeeking = true;
        super.seekTo(time);
    }


    @Override
    public synchronized void setDisplay(SurfaceHolder display) {
        super.setDisplay(display);
    }

    @Override
    public synchronized void start() {
        // Ignored until prepared, and while already playing, so repeated calls never restart
        // playback.
        if (mPrepared && !isPlaying())
            super.start();
    }


    public synchronized boolean isPrepared() {
        return mPrepared;
    }

    public synchronized boolean isSeeking() {
        return mSeeking;
    }

    /**
     * Marking the player prepared also ends the preparing state; passing false leaves mPreparing
     * as it was.
     */
    public synchronized void setPrepared(boolean prepared) {
        mPrepared = prepared;
        if (prepared)
            mPreparing = false;
    }

    public synchronized void setSeeking(boolean seeking) {
        mSeeking = seeking;
    }

    public synchronized boolean isPreparing() {
        return mPreparing;
    }

    @Override
    public synchronized boolean isPlaying() {
        return super.isPlaying();
    }

    @Override
    public synchronized void pause() {
        // Pauses only a prepared player that is playing; any other call does nothing.
        if (mPrepared && isPlaying()) {
            super.pause();
        }
    }

}
