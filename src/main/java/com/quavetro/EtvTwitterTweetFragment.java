/*
 * Renders the last step of posting to Twitter: an editable text field prefilled with the default
 * share message, a submit button and a back link. Submitting hands the current text and a result
 * handler to the activity's tweet method, and the tweeting flag blocks further submissions until
 * that handler reports back. On success the activity returns to the waiting line and records a
 * Twitter share. On failure a toast invites a retry and submission is unlocked again.
 */
package com.quavetro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quavetro.sdk.EtvTextView;

import java.lang.ref.WeakReference;

import twitter4j.Status;

/**
 * Fragment to render final tweet phase of twitter publishing flow
 */
public class EtvTwitterTweetFragment extends Fragment {

    /**
     * Prevents repeated submissions while a tweet is in process
     */
    private boolean tweeting;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.tweet_, null);

        if (v != null) {

            // create weak references to etv main activity and this fragment
            final WeakReference<ETVMainActivity> mainActivityRef = new WeakReference<>((ETVMainActivity) v.getContext());
            // Weak references let the asynchronous callbacks below run without keeping the
            // activity or this fragment alive; when either has been released, the callback does
            // nothing.
            final WeakReference<EtvTwitterTweetFragment> selfRef = new WeakReference<>(this);

            // grab the edit text that lets the user enter their tweet text
            final EditText tweetEntry = (EditText) v.findViewById(R.id.tweetEntry);
            if (tweetEntry != null) {
                // The default message is only a starting point; whatever the field holds at click
                // time is what gets posted.
                tweetEntry.setText(v.getContext().getString(R.string.waiting_line_default_share_message));
                tweetEntry.setTypeface(ETVMainActivity.mTypeface);
            }

            // grab the submit button that posts the user's tweet to twitter
            Button tweetSubmit = (Button) v.findViewById(R.id.tweetSubmit);
            if (tweetSubmit != null) {
                tweetSubmit.setTypeface(ETVMainActivity.mTypeface);

                tweetSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If the layout has no entry field, the button is still wired, but every
                        // click is ignored.
                        if (tweetEntry != null) {

                            EtvTwitterTweetFragment tweetFragment = selfRef.get();

                            // While a submission is pending, further taps are dropped. The flag is
                            // cleared only inside the handler callbacks, and only when both the
                            // activity and fragment references are still live.
                            if (tweetFragment != null && !tweetFragment.tweeting) {

                                tweetFragment.tweeting = true;

                                // Here v is the clicked button, not the inflated layout, so its
                                // context is cast to the activity.
                                ETVMainActivity mainActivity = (ETVMainActivity) v.getContext();
                                mainActivity.tweet(tweetEntry.getText().toString(), new EtvTwitterTweetTask.EtvTweetHandler() {
                                    @Override
                                    public void onError() {
                                        ETVMainActivity mainActivity = mainActivityRef.get();
                                        if (mainActivity != null) {

                                            EtvTwitterTweetFragment tweetFragment = selfRef.get();

                                            if (tweetFragment != null) {
                                                // Clearing the flag before the toast lets the user
                                                // tap submit again to retry.
                                                tweetFragment.tweeting = false;

                                                Toast.makeText(mainActivity, "Failed to update Twitter status, please try again.", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                    @Override
                                    public void onSuccess(Status status) {
                                        ETVMainActivity mainActivity = mainActivityRef.get();
                                        if (mainActivity != null) {

                                            EtvTwitterTweetFragment tweetFragment = selfRef.get();

                                            if (tweetFragment != null) {
                                                tweetFragment.tweeting = false;

                                                Toast.makeText(mainActivity, "Success! Get ready to jump...", Toast.LENGTH_SHORT).show();
                                                // The activity navigates back to the waiting line
                                                // first, then reports the share with the channel
                                                // name twitter.
                                                mainActivity.returnToWaitingLine();
                                                mainActivity.submitShare("twitter");
                                            }
                                        }
                                    }
                                });
                            }

                        }
                    }
                });
            }

            // grab back button, surface via onBackPressed from etv main activity
            EtvTextView back = (EtvTextView) v.findViewById(R.id.tweetBack);
            if (back != null) {
                back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Back navigation is delegated to the activity, so this link behaves the
                        // same as the system back key.
                        ETVMainActivity mainActivity = (ETVMainActivity) v.getContext();
                        mainActivity.onBackPressed();
                    }
                });
            }

        }

        return v;
    }
}
