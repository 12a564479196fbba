package com.quavetro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EtvWaitingLineFragment extends Fragment {

    /**
     * placeInLine is 1-based: place 1 shows 0 ahead. For example, place 5 of 100 shows 4 ahead and
     * 95 behind.
     */
    private long placeInLine;                           // our current place in the etv line
    private long totalInLine;                           // the current total in the etv line
    /**
     * This starts at the last figure (19) until real counts arrive. It must stay within
     * 0..NUM_DUDES-1 to match a child of the line layout.
     */
    private int placeInLineOfDudes = NUM_DUDES - 1;     // the number of dudes we should render for our current place in the etv line

    /**
     * The line layout must hold exactly this many figures, because animatePlaceChange indexes them
     * by position.
     */
    private static final int NUM_DUDES = 20;                // number of dudes rendered in the line
    private static final float SCALE_FACTOR_LOGO = 10f;     // logo dimension scaling
    private static final float SCALE_FACTOR_BUTTONS = 9f;   // wait/jump buttons dimension scaling

    private final View.OnClickListener jumpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            getFragmentManager().beginTransaction().add(R.id.mainContainer, new EtvWaitingLineJumpFragment(), "WaitingLineJump").addToBackStack("WaitingLineJump").commit();
        }
    };

    private final View.OnClickListener waitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            getFragmentManager().beginTransaction().add(R.id.mainContainer, new EtvWaitingLineWaitFragment(), "WaitingLineWait").addToBackStack("WaitingLineWait").commit();
        }
    };

    // animates a change in place, restoring the old dude and darkening the new one
    private void animatePlaceChange(int oldPlace, int newPlace) {

        // if we can grab our view and grab the line linear layout holding all our dudes
        if (getView() != null) {
            LinearLayout line = (LinearLayout) getView().findViewById(R.id.waitingLineLine);
            if (line != null) {

                // animate the change in our place in line
                ImageView oldDude = (ImageView) line.getChildAt(oldPlace);
                ImageView newDude = (ImageView) line.getChildAt(newPlace);
                if (oldDude != null && newDude != null) {
                    oldDude.setImageResource(R.drawable.person);
                    newDude.setImageResource(R.drawable.person_dark);
                }
            }
        }
    }

    // calculates what percentile of the line we're presumably in and updates accordingly
    private void calculatePlaceInLinePercentile() {

        // get our old place in the line
        int oldPlace = placeInLineOfDudes;

        // recalculate place in line
        placeInLineOfDudes = Math.min((int) (((float) placeInLine / totalInLine) * NUM_DUDES), NUM_DUDES - 1);

        // if there's a change, make the necessary changes to reflect that in the waiting line UI
        if (oldPlace != placeInLineOfDudes) {
            // Only a changed index triggers a redraw, so repeated updates with the same ratio do
            // nothing.
            animatePlaceChange(oldPlace, placeInLineOfDudes);
        }
    }

    /**
     * Method to set our current placeInLine. If the totalInLine has been set, then the percentile within the line will also be recalculated
     *
     * @param placeInLine new place in line
     */
    public void setPlaceInLine(long placeInLine) {
        this.placeInLine = placeInLine;

        // if we already have the total in line, recalculate the percentile
        if (totalInLine > 0) {
            calculatePlaceInLinePercentile();
        }

        // assuming we can grab our view, update the place in line textview
        if (getView() != null) {
            TextView ahead = (TextView) getView().findViewById(R.id.waitingLineAhead);
            if (ahead != null) {
                // Ahead excludes ourselves, so place 1 shows 0.
                ahead.setText(String.format("%d", placeInLine - 1));
                ahead.setTypeface(ETVMainActivity.mTypeface);
            }
        }
    }

    /**
     * Method to set the total in the line we're waiting in. If the new total is positive, then recalculate the place in line percentile.
     *
     * @param totalInLine new total in line
     */
    public void setTotalInLine(long totalInLine) {
        this.totalInLine = totalInLine;

        // if the total in line is positive, recalculate the percentile
        if (totalInLine > 0) {
            calculatePlaceInLinePercentile();
        }

        // assuming we can grab our view, update the number behind us in the line textview
        if (getView() != null) {
            TextView behind = (TextView) getView().findViewById(R.id.waitingLineBehind);
            if (behind != null) {
                // Uses the current placeInLine. Setting place first and then total keeps this
                // count consistent.
                behind.setText(String.format("%d", totalInLine - placeInLine));
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated with a null root, so the layout params cast below depend only on how each child
        // is declared in the XML.
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.waiting_, null);

        // as long as our view is valid
        if (view != null) {

            // grab our screen dimensions
            int screenWidth = ((ETVMainActivity) view.getContext()).getScreenWidth();
            int screenHeight = ((ETVMainActivity) view.getContext()).getScreenHeight();
            float screenDensity = ((ETVMainActivity) view.getContext()).getScreenDensity();

            // set up of login link
            TextView login = (TextView) view.findViewById(R.id.waitingLineLogin);
            if (login != null) {
                login.setTypeface(ETVMainActivity.mTypeface);
                login.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view != null && view.getContext() != null && view.getContext() instanceof ETVMainActivity) {
                        }
                    }
                });
            }

            // sizing for the endless tv logo
            ImageView logo = (ImageView) view.findViewById(R.id.waitingLineLogo);
            if (logo != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) logo.getLayoutParams();
                // The layout params are mutated in place before the first layout pass, so no
                // setLayoutParams call is needed. For example, height 1920 at density 2 gives
                // (1920/10)*2 = 384 px.
                params.width = (int) ((screenHeight / SCALE_FACTOR_LOGO) * screenDensity);
                params.height = (int) ((screenHeight / SCALE_FACTOR_LOGO) * screenDensity);
            }

            // set custom typeface for the banner labels
            TextView bannerLeft = (TextView) view.findViewById(R.id.waitingLineBannerLeft);
            if (bannerLeft != null) {
                bannerLeft.setTypeface(ETVMainActivity.mTypeface);
            }
            TextView bannerRight = (TextView) view.findViewById(R.id.waitingLineBannerRight);
            if (bannerRight != null) {
                bannerRight.setTypeface(ETVMainActivity.mTypeface);
            }

            // set up the number of users ahead in the wait line, as well as the label describing them
            TextView ahead = (TextView) view.findViewById(R.id.waitingLineAhead);
            if (ahead != null) {
                ahead.setText(String.format("%d", placeInLine - 1));
                ahead.setTypeface(ETVMainActivity.mTypeface);
            }
            TextView aheadLabel = (TextView) view.findViewById(R.id.waitingLineAheadLabel);
            if (aheadLabel != null) {
                aheadLabel.setTypeface(ETVMainActivity.mTypeface);
            }

            // set up the number of users behind us in the wait line, as well as the label describing them
            TextView behind = (TextView) view.findViewById(R.id.waitingLineBehind);
            if (behind != null) {
                behind.setText(String.format("%d", totalInLine - placeInLine));
                behind.setTypeface(ETVMainActivity.mTypeface);
            }
            TextView behindLabel = (TextView) view.findViewById(R.id.waitingLineBehindLabel);
            if (behindLabel != null) {
                behindLabel.setTypeface(ETVMainActivity.mTypeface);
            }

            // render the people in the wait line
            LinearLayout line = (LinearLayout) view.findViewById(R.id.waitingLineLine);
            if (line != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) line.getLayoutParams();
                // The line spans 80% of the screen width. Each figure gets an equal share of it:
                // for 1080 px, 864/20 = 43 px per figure.
                params.width = (int) ((float) screenWidth * 0.8f);
                // Each figure is one sixth of the screen height.
                int manHeight = (int) ((float) screenHeight / 6f);
                int manWidth = (int) (((float) screenWidth * 0.8f) / NUM_DUDES);
                // The loop count must equal NUM_DUDES, so that figure indexes from
                // calculatePlaceInLinePercentile line up with children.
                for (int i = 0; i < NUM_DUDES; i++) {
                    ImageView imageView = new ImageView(view.getContext());
                    // The figure at our current place is drawn dark. animatePlaceChange later
                    // swaps which one is dark.
                    if (i == placeInLineOfDudes) {
                        imageView.setImageResource(R.drawable.person_dark);
                    } else {
                        imageView.setImageResource(R.drawable.person);
                    }
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(manWidth, manHeight);
                    imageView.setLayoutParams(llp);

                    line.addView(imageView);
                }
            }

            // set up wait call to action
            ImageView wait = (ImageView) view.findViewById(R.id.waitingLineWait);
            if (wait != null) {
                wait.setOnClickListener(waitClickListener);

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) wait.getLayoutParams();
                // Same rule as the logo with a divisor of 9. For example, (1920/9)*2 = 426 px.
                params.width = (int) ((screenHeight / SCALE_FACTOR_BUTTONS) * screenDensity);
                params.height = (int) ((screenHeight / SCALE_FACTOR_BUTTONS) * screenDensity);
            }
            TextView waitLabel = (TextView) view.findViewById(R.id.waitingLineWaitLabel);
            if (waitLabel != null) {
                waitLabel.setTypeface(ETVMainActivity.mTypeface);
                // Icon and label share one listener, so either one triggers the same action.
                waitLabel.setOnClickListener(waitClickListener);
            }

            // set up jump call to action
            ImageView jump = (ImageView) view.findViewById(R.id.waitingLineJump);
            if (jump != null) {
                jump.setOnClickListener(jumpClickListener);

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) jump.getLayoutParams();
                params.width = (int) ((screenHeight / SCALE_FACTOR_BUTTONS) * screenDensity);
                params.height = (int) ((screenHeight / SCALE_FACTOR_BUTTONS) * screenDensity);
            }
            TextView jumpLabel = (TextView) view.findViewById(R.id.waitingLineJumpLabel);
            if (jumpLabel != null) {
                jumpLabel.setTypeface(ETVMainActivity.mTypeface);
                jumpLabel.setOnClickListener(jumpClickListener);
            }
        }

        return view;
    }
}
