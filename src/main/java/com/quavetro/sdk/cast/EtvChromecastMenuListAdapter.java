/*
 * Feeds MediaRouter routes to a ListView for the cast menu. The adapter keeps its own mRoutes
 * reference and overrides the count, item and position lookups. That lets refresh swap in a new
 * list from EtvCastManager.getAvailableDevices() and call notifyDataSetChanged. getView builds
 * each row fresh. It picks the icon and status text from the route's enabled and selected state
 * and from ETVClient's global casting and connecting flags. Clicking a row passes its route to
 * EtvCastManager.selectDevice.
 */
package com.quavetro.sdk.cast;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.media.MediaRouter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.R;

import java.util.List;

public class EtvChromecastMenuListAdapter
        extends ArrayAdapter<MediaRouter.RouteInfo> {

    // Keep local copy of the Chromecast device routes
    private List<MediaRouter.RouteInfo> mRoutes;

    public EtvChromecastMenuListAdapter(
            Context pContext,
            int pResource,
            List<MediaRouter.RouteInfo> pRoutes) {
        super(pContext, pResource, pRoutes);
        // The same list goes to the superclass, but every lookup here reads mRoutes; after
        // refresh, the superclass's list no longer matches what is shown.
        mRoutes = pRoutes;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows instead of an exception.
        return (mRoutes == null) ? 0 : mRoutes.size();
    }

    @Override
    public MediaRouter.RouteInfo getItem(int pPosition) {
        // Out-of-range positions give null; with two routes, position 2 or -1 returns null.
        return ((mRoutes != null) && (pPosition >= 0) && (pPosition < mRoutes.size())) ? mRoutes.get(pPosition) : null;
    }

    @Override
    public int getPosition(MediaRouter.RouteInfo pRouteInfo) {
        // Returns -1 when either the route or the list is null, otherwise indexOf, which is also
        // -1 for a route not in the list.
        return ((pRouteInfo != null) && (mRoutes != null)) ? mRoutes.indexOf(pRouteInfo) : -1;
    }

    @Override
    public View getView(int pPosition, View pRecycledView, ViewGroup pParent) {
        // Route shown by this row
        final MediaRouter.RouteInfo currentItem = getItem(pPosition);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // A new row is inflated on every call and the recycled view is not reused; it is only
        // returned as-is if inflation gives null.
        final View view = inflater.inflate(R.layout.chromecast_menu_item, pParent, false);
        if (view != null) {
            // Set the tag based on the item (route ID)
            view.setTag(getItem(pPosition).getId());
            ImageView     ivChromecastDeviceIcon = (ImageView) view.findViewById(R.id.chromecastDeviceIcon);
            if (ivChromecastDeviceIcon != null) {
                // A disabled route always shows the disabled icon. For enabled routes, casting
                // beats connecting, which beats off. The flags are global, so every enabled row
                // shows the same state.
                if (currentItem.isEnabled()) {
                    if (ETVClient.isCasting()) {
                        ivChromecastDeviceIcon.setImageResource(R.drawable.ic_media_route_on_holo_light);
                    } else if (ETVClient.isChromecastConnecting()) {
                        ivChromecastDeviceIcon.setImageResource(R.drawable.ic_media_route_connecting_holo_light);
                        // getDrawable returns the drawable just set, and start runs its frames so
                        // the connecting icon animates.
                        AnimationDrawable connecting = (AnimationDrawable) ivChromecastDeviceIcon.getDrawable();
                        if (connecting != null) {
                            connecting.start();
                        }
                    } else {
                        ivChromecastDeviceIcon.setImageResource(R.drawable.ic_media_route_off_holo_light);
                    }
                } else {
                    ivChromecastDeviceIcon.setImageResource(R.drawable.ic_media_route_disabled_holo_light);
                }
            }
            TextView tvChromecastDeviceName = (TextView) view.findViewById(R.id.chromecastDeviceName);
            if (tvChromecastDeviceName != null) {
                tvChromecastDeviceName.setText(currentItem.getName());
            }
            TextView tvChromecastDeviceStatus = (TextView) view.findViewById(R.id.chromecastDeviceStatus);
            if (tvChromecastDeviceStatus != null) {
                if (currentItem.isEnabled()) {
                    if (ETVClient.isCasting()) {
                        tvChromecastDeviceStatus.setText(getContext().getString(R.string.chromecast_device_status_connected));
                    } else if (ETVClient.isChromecastConnecting()) {
                        tvChromecastDeviceStatus.setText(getContext().getString(R.string.chromecast_device_status_connecting));
                    } else {
                        // Selected versus enabled text is only chosen when the app is neither
                        // casting nor connecting.
                        if (currentItem.isSelected()) {
                            tvChromecastDeviceStatus.setText(getContext().getString(R.string.chromecast_device_status_selected));
                        } else {
                            tvChromecastDeviceStatus.setText(getContext().getString(R.string.chromecast_device_status_enabled));
                        }
                    }
                } else {
                    tvChromecastDeviceStatus.setText(getContext().getString(R.string.chromecast_device_status_disabled));
                }
            }
            // Assign listener for clicking on a line item
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View pClickedView) {
                    // currentItem is final and captured, so each row's click selects the route
                    // that row was built for.
                    EtvCastManager.selectDevice(currentItem);
                }
            });
            pRecycledView = view;
        }
        return pRecycledView;
    }

    public void refresh() {
        // Re-reads the device list and notifies observers, so the ListView calls getView again for
        // every row.
        mRoutes = EtvCastManager.getAvailableDevices();
        notifyDataSetChanged();
    }
}
