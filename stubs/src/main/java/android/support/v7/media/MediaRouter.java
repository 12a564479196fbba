package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's media router, with two routes: the device's own (local
 * playback, selected at first) and one Cast device (remote playback).
 * <p>
 * The Cast route is present while the system property {@code stubs.cast.route} is {@code true}
 * (e.g. {@code -Dstubs.cast.route=true}). The property is read each time routes are scanned, that
 * is each time a callback is added with {@link #CALLBACK_FLAG_PERFORM_ACTIVE_SCAN}: a route found
 * is reported to the callbacks with onRouteAdded, a route gone with onRouteRemoved (after
 * unselecting it if it was selected). Selecting a route reports onRouteUnselected for the route
 * selected before, then onRouteSelected. Callbacks are called on the main thread after the
 * caller's current work. {@code CastDevice.getFromBundle(route.getExtras())} gives the Cast
 * route's device, and GoogleApiClient connects to it only while it is present.
 */
public final class MediaRouter {

	public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;

	private static final int ROUTE_ADDED = 0;
	private static final int ROUTE_REMOVED = 1;
	private static final int ROUTE_SELECTED = 2;
	private static final int ROUTE_UNSELECTED = 3;

	private static MediaRouter sInstance;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<Callback> mCallbacks = new ArrayList<>();
	private final List<RouteInfo> mRoutes = new ArrayList<>();
	private final RouteInfo mDefaultRoute;
	private final RouteInfo mCastRoute;
	private RouteInfo mSelectedRoute;

	private MediaRouter() {
		Bundle castExtras = new Bundle();
		castExtras.putString("com.google.android.gms.cast.EXTRA_CAST_DEVICE_ID", "stubs-cast-device");
		mDefaultRoute = new RouteInfo("DEFAULT_ROUTE", "Phone", RouteInfo.PLAYBACK_TYPE_LOCAL, null);
		mCastRoute = new RouteInfo("CAST_ROUTE", "Cast device", RouteInfo.PLAYBACK_TYPE_REMOTE, castExtras);
		mRoutes.add(mDefaultRoute);
		mSelectedRoute = mDefaultRoute;
	}

	/**
	 * The context is ignored and no thread check is made, whereas the support library throws
	 * IllegalStateException off the main thread.
	 */
	public static MediaRouter getInstance(Context pContext) {
		if (sInstance == null) {
			sInstance = new MediaRouter();
		}
		return sInstance;
	}

	public List<RouteInfo> getRoutes() {
		return new ArrayList<>(mRoutes);
	}

	public RouteInfo getSelectedRoute() {
		return mSelectedRoute;
	}

	/**
	 * @param pSelector the categories asked for (the stand-in reports all its routes)
	 * @param pFlags {@link #CALLBACK_FLAG_PERFORM_ACTIVE_SCAN} scans for the Cast route
	 */
	public void addCallback(MediaRouteSelector pSelector, Callback pCallback, int pFlags) {
		// A null callback is added here, whereas the support library throws
		// IllegalArgumentException for a null selector or callback.
		if (!mCallbacks.contains(pCallback)) {
			mCallbacks.add(pCallback);
		}
		if ((pFlags & CALLBACK_FLAG_PERFORM_ACTIVE_SCAN) != 0) {
			boolean present = Boolean.getBoolean("stubs.cast.route");
			if (present && !mRoutes.contains(mCastRoute)) {
				mRoutes.add(mCastRoute);
				report(ROUTE_ADDED, mCastRoute);
			} else if (!present && mRoutes.contains(mCastRoute)) {
				if (mSelectedRoute == mCastRoute) {
					selectRoute(mDefaultRoute);
				}
				mRoutes.remove(mCastRoute);
				report(ROUTE_REMOVED, mCastRoute);
			}
		}
	}

	public void removeCallback(Callback pCallback) {
		mCallbacks.remove(pCallback);
	}

	/**
	 * A null route is accepted here, whereas the support library throws IllegalArgumentException.
	 */
	public void selectRoute(RouteInfo pRoute) {
		if (pRoute != mSelectedRoute) {
			report(ROUTE_UNSELECTED, mSelectedRoute);
			mSelectedRoute = pRoute;
			report(ROUTE_SELECTED, pRoute);
		}
	}

	private void report(final int pEvent, final RouteInfo pRoute) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Callback callback : new ArrayList<>(mCallbacks)) {
					if (pEvent == ROUTE_ADDED) {
						callback.onRouteAdded(MediaRouter.this, pRoute);
					} else if (pEvent == ROUTE_REMOVED) {
						callback.onRouteRemoved(MediaRouter.this, pRoute);
					} else if (pEvent == ROUTE_SELECTED) {
						callback.onRouteSelected(MediaRouter.this, pRoute);
					} else {
						callback.onRouteUnselected(MediaRouter.this, pRoute);
					}
				}
			}
		});
	}

	/**
	 * Told of route changes; each method does nothing unless overridden.
	 */
	public abstract static class Callback {
		/**
		 * Only these four events exist here; the library's Callback also has onRouteChanged,
		 * onRouteVolumeChanged and provider events.
		 */
		public void onRouteAdded(MediaRouter pRouter, RouteInfo pRoute) {
		}

		public void onRouteRemoved(MediaRouter pRouter, RouteInfo pRoute) {
		}

		public void onRouteSelected(MediaRouter pRouter, RouteInfo pRoute) {
		}

		public void onRouteUnselected(MediaRouter pRouter, RouteInfo pRoute) {
		}
	}

	/**
	 * One route; enabled while the router has it.
	 */
	public final class RouteInfo {

		public static final int PLAYBACK_TYPE_LOCAL = 0;
		public static final int PLAYBACK_TYPE_REMOTE = 1;

		private final String mId;
		private final String mName;
		private final int mPlaybackType;
		private final Bundle mExtras;

		private RouteInfo(String pId, String pName, int pPlaybackType, Bundle pExtras) {
			mId = pId;
			mName = pName;
			mPlaybackType = pPlaybackType;
			mExtras = pExtras;
		}

		public String getId() {
			return mId;
		}

		public String getName() {
			return mName;
		}

		public int getPlaybackType() {
			return mPlaybackType;
		}

		public Bundle getExtras() {
			return mExtras;
		}

		public boolean isEnabled() {
			return mRoutes.contains(this);
		}

		public boolean isSelected() {
			return this == mSelectedRoute;
		}

		@Override
		public String toString() {
			return mName;
		}
	}
}
