package com.quavetro;

import android.os.AsyncTask;
import android.util.Log;

import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Asynchronous task to submit a status update
 */
public class EtvTwitterTweetTask extends AsyncTask<String, Void, twitter4j.Status> {

    private static final String TAG = "EtvTwitterTweetTask";

    /**
     * Allow a client to be notified of the success or failure of this asynchronous tweet submission task
     */
    public interface EtvTweetHandler {

        /**
         * Called if there was an error during status submission
         */
        void onError();

        /**
         * Called upon the successful submission of a status update
         * @param status twitter status that was posted
         */
        void onSuccess(twitter4j.Status status);
    }

    /**
     * Twitter object used to submit the posted status
     */
    private Twitter twitter;

    /**
     * Notification of task result
     */
    private EtvTweetHandler tweetHandler;

    /**
     * Constructor
     *
     * @param twitter associate post with this twitter object
     */
    public EtvTwitterTweetTask(Twitter twitter) {
        this.twitter = twitter;
    }

    @Override
    public twitter4j.Status doInBackground(String... messages)  {

        // submit the status update. if there's a problem, make a note of it
        twitter4j.Status status = null;
        try {
            // messages[0] is the status text. At least one argument must be passed to execute().
            status = twitter.updateStatus(messages[0]);
        } catch (TwitterException te) {
            // The exception is logged, not rethrown. A null status is the only failure signal
            // passed to onPostExecute.
            Log.e(TAG, "doInBackground: error", te);
        }

        return status;
    }

    @Override
    public void onPostExecute(twitter4j.Status status) {

        // A handler is optional. It must be set before execute() for a result to be delivered.
        if (tweetHandler != null) {
            // Both a TwitterException and a null return from updateStatus are reported as onError.
            if (status == null) {
                tweetHandler.onError();
            } else {
                tweetHandler.onSuccess(status);
            }
        }

    }

    /**
     * Set the tweetHandler for this Task
     *
     * @param tweetHandler tweet handler
     */
    public void setTweetHandler(EtvTweetHandler tweetHandler) {
        this.tweetHandler = tweetHandler;
    }
}
