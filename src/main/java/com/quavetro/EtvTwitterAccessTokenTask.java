package com.quavetro;

import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Asynchronous task to grab an access token
 */
public class EtvTwitterAccessTokenTask extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = "EtvTwitterAccessTokenTask";

    /**
     * Weak reference to the main activity, to call post execution code if the activity still exists
     */
    private final WeakReference<ETVMainActivity> mainActivityRef;

    /**
     * Twitter object to associate access token with
     */
    private final Twitter twitter;

    /**
     * Request token to use for call
     */
    private RequestToken requestToken;

    /**
     * Access token grabbed as part of asynchronous task
     */
    private AccessToken accessToken;

    /**
     * Constructor
     *
     * @param mainActivity etv main activity
     * @param twitter twitter object
     * @param requestToken request token
     */
    public EtvTwitterAccessTokenTask(ETVMainActivity mainActivity, Twitter twitter, RequestToken requestToken) {
        super();
        this.mainActivityRef = new WeakReference<>(mainActivity);
        this.twitter = twitter;
        this.requestToken = requestToken;
    }

    @Override
    public Boolean doInBackground(String... requestData)  {

        // grab an access token. if there's a problem, make a note of it
        try {
            // requestData[0] must be the OAuth verifier for the stored request token. Calling
            // execute() with no arguments throws ArrayIndexOutOfBoundsException here.
            accessToken = twitter.getOAuthAccessToken(requestToken, requestData[0]);
        } catch (TwitterException te) {
            // Any TwitterException leaves accessToken unset and returns false, so onPostExecute
            // takes no action and the user stays on the current screen.
            Log.e(TAG, "doInBackground", te);
            return false;
        }

        return true;
    }

    @Override
    public void onPostExecute(Boolean success) {

        // if the access token was successfully acquired, update the twitter object and advance to the tweet submission step
        if (success) {
            // Runs on the UI thread. The activity is held weakly, so if it has been destroyed the
            // token is dropped and the twitter object stays unauthorized.
            ETVMainActivity mainActivity = mainActivityRef.get();
            if (mainActivity != null) {
                mainActivity.twitterAccessGranted = true;
                // Attach the token before showing the tweet step, so the twitter object is
                // authorized by the time a tweet can be submitted.
                twitter.setOAuthAccessToken(accessToken);
                mainActivity.showTweetFragment();
            }
        }

    }
}
