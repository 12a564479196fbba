package com.quavetro;

import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.RequestToken;

/**
 * Asynchronous task to grab a request token
 */
public class EtvTwitterRequestTokenTask extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = "EtvTwitterRequestTokenTask";

    /**
     * Weak reference to the main activity, to call post execution code if the activity still exists
     */
    private final WeakReference<ETVMainActivity> mainActivityRef;

    /**
     * Twitter object to associate request token with
     */
    private final Twitter twitter;

    /**
     * Request token grabbed as part of asynchronous task
     */
    private RequestToken requestToken;

    /**
     * Constructor
     *
     * @param mainActivity etv main activity
     * @param twitter twitter app object
     */
    public EtvTwitterRequestTokenTask(ETVMainActivity mainActivity, Twitter twitter) {
        super();
        this.mainActivityRef = new WeakReference<>(mainActivity);
        this.twitter = twitter;
    }

    @Override
    public Boolean doInBackground(String... requestData)  {

        // grab a request token. if there's a problem, make a note of it
        try {
            // requestData[0] is the OAuth callback URL. At least one argument must be passed to
            // execute().
            requestToken = twitter.getOAuthRequestToken(requestData[0]);
        } catch (TwitterException te) {
            Log.e(TAG, "doInBackground", te);
            // On failure requestToken stays null, and onPostExecute never shows the request
            // fragment.
            return false;
        }

        return true;
    }

    @Override
    public void onPostExecute(Boolean success) {

        // if the request was successful, advance to the next step in the twitter auth flow
        if (success) {
            // Runs on the UI thread. The activity is held weakly, so a token that arrives after
            // the activity is gone is discarded.
            ETVMainActivity mainActivity = mainActivityRef.get();
            if (mainActivity != null) {
                // The request token is handed on so the later access-token step can exchange it.
                mainActivity.showTwitterRequestFragment(requestToken);
            }
        }

    }
}
