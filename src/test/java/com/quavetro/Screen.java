package com.quavetro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * What the tests look up on the screen, as a user sees it.
 */
class Screen {

	/**
	 * The device is on wifi (by default the host has a mobile connection only).
	 */
	static void onWifi() {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(manager).setActiveNetworkInfo(wifi);
	}

	/**
	 * Start.run, with the screen drawn after each 100 ms as the host's display draws it: a scroll
	 * (a pager's page change) goes on only as it is drawn.
	 */
	static void run(Activity pActivity, long pMillis) throws InterruptedException {
		Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		for (long elapsed = 0; elapsed < pMillis; elapsed += 100) {
			Start.run(100);
			pActivity.getWindow().getDecorView().draw(canvas);
		}
	}

	/**
	 * @return the fragment the app added under pTag, or null
	 */
	static Fragment fragment(FragmentActivity pActivity, String pTag) {
		return pActivity.getSupportFragmentManager().findFragmentByTag(pTag);
	}

	/**
	 * @return the text pView shows
	 */
	static String text(View pView) {
		return ((TextView) pView).getText().toString();
	}

	/**
	 * Taps pView: the click goes to it or, where it takes none, to the nearest parent that does.
	 */
	static void tap(View pView) {
		while (!pView.isClickable())
			pView = (View) pView.getParent();
		pView.performClick();
	}

	/**
	 * @return the first shown view under pRoot that shows pText, or null
	 */
	static View withText(View pRoot, String pText) {
		if (pRoot.getVisibility() != View.VISIBLE)
			return null;
		if (pRoot instanceof TextView && pText.equals(text(pRoot)))
			return pRoot;
		if (pRoot instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) pRoot).getChildCount(); i++) {
				View found = withText(((ViewGroup) pRoot).getChildAt(i), pText);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
