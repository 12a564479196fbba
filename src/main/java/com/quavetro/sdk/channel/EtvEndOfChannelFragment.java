package com.quavetro.sdk.channel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quavetro.sdk.EtvTextView;
import com.quavetro.sdk.R;

/**
 * Shows the end-of-channel screen and forwards clicks on its back and get-downloads views to a
 * single listener. Any event raised while no listener is set is dropped, not queued.
 */
public class EtvEndOfChannelFragment extends Fragment implements View.OnClickListener
{
    // Set the tag used for the back view
    private static final String VIEW_TAG_BACK = "endOfChannelBack";

    // Set the tag used for the get downloads view
    private static final String VIEW_TAG_GET_DOWNLOADS = "endOfChannelGetDownloads";


    // Keep track of our event listener
    private EventListener mEventListener;


    /**
     * Public Constructor
     */
    public EtvEndOfChannelFragment()
    {
        // Required default public constructor
    }


    /**
     * onDisplayed fires here, each time the view is created, so the listener must be set before
     * the fragment creates its view or that event is missed.
     */
    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState)
    {
        // Inflate the view
        View root = pInflater.inflate(R.layout.fragment_end_of_channel, pContainer, false);

        // Check that we were successful
        if (root != null)
        {
            // Get a reference to the back view
            EtvTextView backView = (EtvTextView) root.findViewById(R.id.endOfChannelBack);
            // A view missing from the layout is skipped, so that button simply does nothing rather
            // than failing the inflate.
            if (backView != null)
            {
                // Set ourself as the click listener for back and set the tag
                backView.setOnClickListener(this);
                // onClick tells the two views apart by this tag only, so a view given a different
                // tag, or none, is ignored there.
                backView.setTag(VIEW_TAG_BACK);
            }

            // Get a reference to the get downloads view
            Button getDownloadsView = (Button) root.findViewById(R.id.endOfChannelGetDownloads);
            if (getDownloadsView != null)
            {
                // Set ourself as the click listener for get downloads and set the tag
                getDownloadsView.setOnClickListener(this);
                // Tagged the same way as the back view; both constants must stay distinct or
                // onClick would route both clicks to the back event.
                getDownloadsView.setTag(VIEW_TAG_GET_DOWNLOADS);
            }

            // Check if we have an event listener
            if (mEventListener != null)
            {
                // Forward the event
                mEventListener.onDisplayed();
            }
        }
        return root;
    }


    /**
     * Views without a tag or with an unknown tag are ignored, and clicks made while no listener is
     * set are lost.
     */
    @Override
    public void onClick(View pV)
    {
        // Check whether the passed in view was valid
        if (pV != null && pV.getTag() != null)
        {
            // Check whether we have an event listener
            if (mEventListener != null)
            {
                // Check what was clicked
                if (pV.getTag().equals(VIEW_TAG_BACK))
                {
                    // Forward the event
                    mEventListener.onBackPressed();
                }
                else if (pV.getTag().equals(VIEW_TAG_GET_DOWNLOADS))
                {
                    // Forward the event
                    mEventListener.onGetDownloads();
                }
            }
        }
    }


    /**
     * <p>
     *     Sets the given event listener as the one to be used to send events to. Set to null if no longer needed.
     * </p>
     *
     * @param   pEvenetListener     The event listener to use
     */
    public void setEventListener(EventListener pEvenetListener)
    {
        // Replaces any previous listener, since only one is held at a time; passing null stops all
        // events.
        mEventListener = pEvenetListener;
    }


    /**
     * <p>
     *     This interface allows the end of channel fragment get download and get back events to be processed
     * </p>
     */
    public interface EventListener
    {
        /**
         * <p>
         *     Called when the back view is clicked
         * </p>
         */
        public void onBackPressed();

        /**
         * <p>
         *     Called when the get downloads view is clicked
         * </p>
         */
        public void onGetDownloads();

        /**
         * <p>
         *     Called when this end of channel fragment is displayed
         * </p>
         */
        public void onDisplayed();
    }
}
