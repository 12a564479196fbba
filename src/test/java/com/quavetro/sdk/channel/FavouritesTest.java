package com.quavetro.sdk.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.quavetro.ETVMainActivity;
import com.quavetro.Start;
import com.quavetro.User;
import com.quavetro.sdk.R;

/**
 * Favourites: a video favourited from the overlay is in the favourites channel until unfavourited.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class FavouritesTest {

	/**
	 * Pauses the video on screen and taps the overlay's favourite button.
	 */
	private static void favourite(ETVMainActivity pActivity) throws Exception {
		User.touch(pActivity.findViewById(R.id.channelPager), 0);
		ViewGroup overlay = (ViewGroup) pActivity.findViewById(R.id.channelOverlay);
		((ViewGroup) ((ViewGroup) overlay.getChildAt(2)).getChildAt(2)).getChildAt(0).performClick();
		pActivity.onBackPressed();
		Start.run(1000);
	}

	@Test
	public void favourite() throws Exception {
		ETVMainActivity activity = User.home(1).get();
		User.tap(activity, "World Report");
		favourite(activity);
		assertTrue(User.logged("Added Favorite", "700-1"));

		User.tap(activity, "Favorites");
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.channelPager)).getAdapter().getCount());
		assertNotNull(User.find(activity.getWindow().getDecorView(), "World Report: clip 1"));
		favourite(activity);
		assertTrue(User.logged("Removed Favorite", "700-1"));
		assertNull(User.find(activity.getWindow().getDecorView(), "Favorites"));
	}
}
