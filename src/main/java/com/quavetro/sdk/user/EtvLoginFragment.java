/*
 * Shows register, login and skip buttons, applies the client typefaces to them when a client
 * instance exists, and forwards each click to every listener in a static list. The list is
 * separate from the carousel's, so a listener must be attached to each fragment whose clicks it
 * needs.
 */
package com.quavetro.sdk.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.R;

import java.util.ArrayList;
import java.util.List;

public class EtvLoginFragment extends Fragment implements View.OnClickListener {

    // Listeners
    private static final List<EtvLoginInteractionListener> mListeners = new ArrayList<EtvLoginInteractionListener>();

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedState) {
        // Inflate the layout, set its view, and return it.
        View v = pInflater.inflate(R.layout.fragment_login, pContainer, false);
        if (v != null) {
            // Setup the register button.
            Button btn = (Button) v.findViewById(R.id.loginRegisterButton);
            if (btn != null) {
                if (ETVClient.getInstance() != null) {
                    btn.setTypeface(ETVClient.getInstance().mTypeface);
                }
                btn.setOnClickListener(this);
            }

            // Setup the login button.
            btn = (Button) v.findViewById(R.id.loginLoginButton);
            if (btn != null) {
                if (ETVClient.getInstance() != null) {
                    btn.setTypeface(ETVClient.getInstance().mTypeface);
                }
                btn.setOnClickListener(this);
            }

            // Setup the skip button.
            btn = (Button) v.findViewById(R.id.loginSkipButton);
            if (btn != null) {
                if (ETVClient.getInstance() != null) {
                    // The skip button takes the regular typeface while the other two take
                    // mTypeface; all three keep their layout font when no client instance exists.
                    btn.setTypeface(ETVClient.getInstance().mTypefaceRegular);
                }
                btn.setOnClickListener(this);
            }

        }
        return v;
    }

    @Override
    public void onClick(View view) {
        // Clicks from any view other than the three buttons, or with a null view, are ignored.
        if (view != null) {
            if (view.getId() == R.id.loginRegisterButton) {
                for (EtvLoginInteractionListener listener : mListeners) {
                    listener.onRegister();
                }
            } else if (view.getId() == R.id.loginLoginButton) {
                for (EtvLoginInteractionListener listener : mListeners) {
                    listener.onLogin();
                }
            } else if (view.getId() == R.id.loginSkipButton) {
                for (EtvLoginInteractionListener listener : mListeners) {
                    listener.onSkip();
                }
            }
        }
    }

    public static void attachListener(EtvLoginInteractionListener listener) {
        // Duplicate attachments are skipped, so each listener receives one call per click.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public static void detachListener(EtvLoginInteractionListener listener) {
        // Removing a listener that was never attached leaves the list unchanged.
        mListeners.remove(listener);
    }

}
