/*
 * Shows the cast routes known to EtvCastManager in a list, plus a stop-casting button. The
 * fragment registers itself as an EtvCastListener from onStart to onStop. Connect, connecting and
 * disconnect events update the button and refresh the list adapter on the UI thread. The
 * available, unavailable and connection-failed events are ignored. The adapter survives view
 * recreation, so rebuilding the view reattaches the same adapter.
 */
package com.quavetro.sdk.cast;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.R;

/**
 * UI Fragment facilitating selection and connection with a Google Cast device.
 */
public class EtvChromecastMenuFragment
    extends Fragment
    implements EtvCastListener{

    /**
     * Created once from EtvCastManager.getAvailableDevices() and reused when onCreateView runs
     * again; the listener callbacks call refresh on it to re-read the device list.
     */
    private EtvChromecastMenuListAdapter    mChromecastMenuListAdapter;

    // Inherited Methods

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        final View view = pInflater.inflate(R.layout.fragment_chromecast_menu, pContainer, false);
        if (view != null) {
            // Retrieve the ListView view where the Chromecast devices will go
            ListView     lvChromecastDeviceListView = (ListView) view.findViewById(R.id.chromecastDeviceListView);
            if (lvChromecastDeviceListView != null) {
                // Create the custom adapter for handling the Chromecast devices
                if (mChromecastMenuListAdapter == null) {
                    mChromecastMenuListAdapter = new EtvChromecastMenuListAdapter(getActivity(), R.layout.chromecast_menu_item, EtvCastManager.getAvailableDevices());
                }
                lvChromecastDeviceListView.setAdapter(mChromecastMenuListAdapter);
            }

            Button btnChromecastStopCasting = (Button) view.findViewById(R.id.chromecastStopCasting);
            if (btnChromecastStopCasting != null) {
                btnChromecastStopCasting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The click only disconnects when ETVClient reports casting; otherwise it
                        // does nothing, even if the button is visible.
                        if (ETVClient.isCasting()) {
                            EtvCastManager.disconnectFromDevice();
                        }
                    }
                });
                // Sets the button's initial state from the casting flag at view creation; later
                // changes arrive only through the listener callbacks below.
                if (ETVClient.isCasting()) {
                    btnChromecastStopCasting.setEnabled(true);
                    btnChromecastStopCasting.setVisibility(View.VISIBLE);
                } else {
                    btnChromecastStopCasting.setEnabled(false);
                    btnChromecastStopCasting.setVisibility(View.GONE);
                }
            }
        }
        return view;
    }

    @Override
    public void onStart() {
        // Make sure that we are listening to changes on Chromecast related events
        super.onStart();
        // Attaching in onStart and detaching in onStop limits callbacks to the visible period;
        // removing the detach would leave the manager calling a stopped fragment.
        EtvCastManager.attachListener(this);
    }

    @Override
    public void onStop() {
        // We no longer need to listen to Chromecast change events
        EtvCastManager.detachListener(this);
        super.onStop();
    }

    // EtvCastListener Methods

    @Override
    public void onChromecastAvailable() {
    }

    @Override
    public void onChromecastConnected() {
        // The view is captured before posting because runOnUiThread may run the Runnable later;
        // view changes must happen on the UI thread. With no view or no activity, the update is
        // skipped and onCreateView sets the state next time.
        final View view = getView();
        if ((view != null) && (getActivity() != null)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Button btnChromecastStopCasting = (Button) view.findViewById(R.id.chromecastStopCasting);
                    if (btnChromecastStopCasting != null) {
                        btnChromecastStopCasting.setVisibility(View.VISIBLE);
                        btnChromecastStopCasting.setEnabled(true);
                    }
                    if (mChromecastMenuListAdapter != null) {
                        mChromecastMenuListAdapter.refresh();
                    }
                }
            });
        }
    }

    @Override
    public void onChromecastConnecting() {
        final View view = getView();
        if ((view != null) && (getActivity() != null)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Connecting leaves the button as it is and only refreshes the list, so rows
                    // switch to the connecting icon and status; the refresh is skipped if the
                    // button is absent.
                    Button btnChromecastStopCasting = (Button) view.findViewById(R.id.chromecastStopCasting);
                    if (btnChromecastStopCasting != null) {
                        if (mChromecastMenuListAdapter != null) {
                            mChromecastMenuListAdapter.refresh();
                        }
                    }

                }
            });
        }
    }

    @Override
    public void onChromecastConnectionFailed() {
    }

    @Override
    public void onChromecastDisconnected() {
        final View view = getView();
        if ((view != null) && (getActivity() != null)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Disconnect reverses the connected state: the button is hidden and disabled,
                    // and rows are redrawn without the casting status.
                    Button btnChromecastStopCasting = (Button) view.findViewById(R.id.chromecastStopCasting);
                    if (btnChromecastStopCasting != null) {
                        btnChromecastStopCasting.setVisibility(View.GONE);
                        btnChromecastStopCasting.setEnabled(false);
                    }
                    if (mChromecastMenuListAdapter != null) {
                        mChromecastMenuListAdapter.refresh();
                    }
                }
            });
        }
    }

    @Override
    public void onChromecastUnavailable() {
    }
}
