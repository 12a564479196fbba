package com.quavetro.sdk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Modal display fragment
 */
public class EtvModalFragment extends Fragment implements View.OnClickListener {

    // Bundle keys
    public static final String KEY_INFLATED_VIEW = "etvInflatedView";

    // View tags
    private static final String VIEW_TAG_CANCEL = "etvViewTagCancel";

    // Inflated view ID
    private int mInflatedView;

    // Interaction listeners
    private final ArrayList<WeakReference<InteractionListener>> mInteractionListeners = new ArrayList<>();

    /**
     * Pull the subview resource ID from saved state or fragment arguments.
     *
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle pSavedState) {
        super.onCreate(pSavedState);

        // Reload saved state
        if ((pSavedState != null) && pSavedState.containsKey(KEY_INFLATED_VIEW)) {
            // Saved state is read first. 0 means no layout, so the arguments are consulted only
            // while nothing was restored.
            mInflatedView = pSavedState.getInt(KEY_INFLATED_VIEW);
        }
        if ((getArguments() != null) && (mInflatedView == 0) && getArguments().containsKey(KEY_INFLATED_VIEW)) {
            mInflatedView = getArguments().getInt(KEY_INFLATED_VIEW);
        }
    }

    /**
     * Configure UI.
     *
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedState) {
        // Inflate UI
        View view = pInflater.inflate(R.layout.fragment_modal, pContainer, false);

        // Initialize inflated sub-view
        if (view != null) {
            // Only positive resource IDs are inflated; 0 leaves the container empty.
            if (mInflatedView > 0) {
                ViewGroup subViewContainer = (ViewGroup) view.findViewById(R.id.modalSubviewContainer);
                if (subViewContainer != null) {
                    // Inflate child
                    pInflater.inflate(mInflatedView, subViewContainer, true);

                    // Attach listeners
                    EtvTextView accept = (EtvTextView) subViewContainer.findViewWithTag("modalAccept");
                    // Only a view tagged "modalAccept" in the inflated layout is wired up. Other
                    // views in it never reach onClick.
                    if (accept != null) {
                        accept.setOnClickListener(this);
                    }
                }
            }

            // Attach listeners to invariant content
            ImageButton cancel = (ImageButton) view.findViewById(R.id.modalCancel);
            if (cancel != null) {
                // The tag lets onClick tell cancel apart; every other clicked view counts as
                // accept.
                cancel.setTag(VIEW_TAG_CANCEL);
                cancel.setOnClickListener(this);
            }
        }
        return(view);
    }

    /**
     * Save state.
     *
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle pOutState) {
        if (pOutState == null) {
            pOutState = new Bundle();
        }

        // Save state
        if (mInflatedView > 0) {
            // Nothing is saved for 0, so onCreate falls back to the arguments after recreation.
            pOutState.putInt(KEY_INFLATED_VIEW, mInflatedView);
        }

        // Continue
        super.onSaveInstanceState(pOutState);
    }

    /**
     * Trigger interaction listener callbacks.
     *
     * {@inheritDoc}
     */
    @Override
    public void onClick(View view) {
        // Listeners run in the order added. Collected references are skipped here but stay in the
        // list until removeInteractionListener runs.
        if ((view.getTag() != null) && view.getTag().equals(VIEW_TAG_CANCEL)) {
            // Reject
            for (WeakReference<InteractionListener> listenerRef : mInteractionListeners) {
                InteractionListener interactionListener = listenerRef.get();
                if (interactionListener != null) {
                    interactionListener.onCancel();
                }
            }
        } else {
            // Accept
            for (WeakReference<InteractionListener> listenerRef : mInteractionListeners) {
                InteractionListener interactionListener = listenerRef.get();
                if (interactionListener != null) {
                    interactionListener.onPress(view);
                }
            }
        }
    }

    /**
     * Add an interaction listener.
     *
     * @param pInteractionListener InteractionListener instance
     */
    public void addInteractionListener(InteractionListener pInteractionListener) {
        // Only a weak reference is kept, so the caller must hold the listener or it may stop
        // receiving calls. Adding the same listener twice calls it twice.
        mInteractionListeners.add(new WeakReference<>(pInteractionListener));
    }

    /**
     * Remove a specific interaction listener, also dropping collected ones.
     *
     * @param pInteractionListener InteractionListener instance to remove from the list
     */
    public void removeInteractionListener(InteractionListener pInteractionListener) {
        // Removes every entry equal to the argument, duplicates included, and drops any whose
        // listener has been collected.
        Iterator<WeakReference<InteractionListener>> iterator = mInteractionListeners.iterator();
        while (iterator.hasNext()) {
            InteractionListener interactionListener = iterator.next().get();
            if (interactionListener == null) {
                iterator.remove();
            } else if (interactionListener.equals(pInteractionListener)) {
                iterator.remove();
            }
        }
    }

    /**
     * Interaction listener.
     */
    public interface InteractionListener {

        /**
         * Invoked when the modal view's cancel button is pressed.
         */
        void onCancel();

        /**
         * Invoked when a view other than the cancel button is pressed.
         *
         * @param pInflatedView pressed view
         */
        void onPress(View pInflatedView);
    }
}
