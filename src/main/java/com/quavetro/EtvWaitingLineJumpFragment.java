package com.quavetro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.quavetro.sdk.EtvTextView;

import java.lang.ref.WeakReference;

/**
 * Fragment to render share composition view
 */
public class EtvWaitingLineJumpFragment extends Fragment {

    /**
     * Icons are sized as a fraction of screen height with no density factor. For example, 1920/5 =
     * 384 px.
     */
    private static final float SOCIAL_ICON_DIMENSION = 5f;  // constant that scales the icons into view

    private boolean sharedOnTwitter;                        // have we published to twitter for this user?
    private boolean sharedOnFacebook;                       // have we published to facebook for this user?

    /**
     * Listeners reach the fragment through this weak reference, not the implicit outer reference.
     */
    private final WeakReference<EtvWaitingLineJumpFragment> selfRef = new WeakReference<>(this);
    private final View.OnClickListener facebookClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // grab a strongly-typed variable for this fragment if the weak reference is valid
            EtvWaitingLineJumpFragment jumpFragment = selfRef.get();
            if (jumpFragment != null) {

                // if facebook hasn't been shared on, switch to the next icon
                if (!jumpFragment.sharedOnFacebook && view instanceof ViewSwitcher) {
                    ((ViewSwitcher) view).showNext();
                }

                // execute our share flow
                ((ETVMainActivity) view.getContext()).shareOnFacebook();
            }
        }
    };
    private final View.OnClickListener twitterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            ((ETVMainActivity) view.getContext()).shareOnTwitter();
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Inflated with a null root, so the layout params used below come from each child's own
        // XML declaration.
        final View view = inflater.inflate(R.layout.waiting_jump_, null);

        if (view != null) {

            // grab our screen dimensions
            int screenHeight = ((ETVMainActivity) view.getContext()).getScreenHeight();

            // grab back button, surface via onBackPressed from etv main activity
            EtvTextView back = (EtvTextView) view.findViewById(R.id.waitingJumpBack);
            if (back != null) {
                back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ETVMainActivity mainActivity = (ETVMainActivity) v.getContext();
                        mainActivity.onBackPressed();
                    }
                });
            }

            // set click listener for twitter label
            TextView twitterLabel = (TextView) view.findViewById(R.id.waitingJumpTwitterLabel);
            if (twitterLabel != null) {
                twitterLabel.setOnClickListener(twitterClickListener);
            }

            // set click listener for twitter image, sets it to appropriate default or tracking share based on sharedOnTwitter value
            ViewSwitcher twitterIcon = (ViewSwitcher) view.findViewById(R.id.waitingJumpTwitterIcon);
            if (twitterIcon != null) {
                twitterIcon.setOnClickListener(twitterClickListener);
                // The view is rebuilt from the flags, so a recreated view shows the second child
                // if sharing already happened.
                if (sharedOnTwitter) {
                    twitterIcon.showNext();
                }
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) twitterIcon.getLayoutParams();
                params.width = (int) (screenHeight / SOCIAL_ICON_DIMENSION);
                params.height = (int) (screenHeight / SOCIAL_ICON_DIMENSION);
            }

            // set click listener for facebook label
            TextView facebookLabel = (TextView) view.findViewById(R.id.waitingJumpFacebookLabel);
            // Label and icon share one listener, so tapping either starts the same share flow.
            if (facebookLabel != null) {
                facebookLabel.setOnClickListener(facebookClickListener);
            }

            // set click listener for facebook image, sets it to appropriate default or tracking share based on sharedOnFacebook value
            ViewSwitcher facebookIcon = (ViewSwitcher) view.findViewById(R.id.waitingJumpFacebookIcon);
            if (facebookIcon != null) {
                facebookIcon.setOnClickListener(facebookClickListener);
                if (sharedOnFacebook) {
                    facebookIcon.showNext();
                }

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) facebookIcon.getLayoutParams();
                params.width = (int) (screenHeight / SOCIAL_ICON_DIMENSION);
                params.height = (int) (screenHeight / SOCIAL_ICON_DIMENSION);
            }
        }

        return view;
    }

    /**
     * Update fragment with an indication that we've shared on facebook
     *
     * @param shared whether we have shared on facebook
     */
    public void setSharedOnFacebook(boolean shared) {
        // The view is not touched here. The new value appears only when onCreateView next runs.
        sharedOnFacebook = shared;
    }

    /**
     * Update fragment with an indication that we've shared on twitter
     *
     * @param shared whether we share on twitter
      */
    public void setSharedOnTwitter(boolean shared) {
        sharedOnTwitter = shared;

        // if we've indeed shared and the view is valid, and the default icon is still showing, then show tracking view
        if (sharedOnTwitter && getView() != null) {
            ViewSwitcher twitterIcon = (ViewSwitcher) getView().findViewById(R.id.waitingJumpTwitterIcon);
            if (twitterIcon != null) {
                // Child 0 is the default icon, and the second child is the shared view.
                ImageView default_ = (ImageView) twitterIcon.getChildAt(0);
                if (default_ != null) {
                    // If the next view is the default, the second child is already showing.
                    // Skipping showNext keeps repeated calls from toggling back.
                    if (!default_.equals(twitterIcon.getNextView())) {
                        twitterIcon.showNext();
                    }
                }
            }
        }
    }
}
