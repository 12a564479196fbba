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
import com.quavetro.Jobs;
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
		Jobs.touch(pActivity.findViewById(R.id.channelPager), 0);
		ViewGroup overlay = (ViewGroup) pActivity.findViewById(R.id.channelOverlay);
		((ViewGroup) ((ViewGroup) overlay.getChildAt(2)).getChildAt(2)).getChildAt(0).performClick();
		pActivity.onBackPressed();
		Jobs.run(pActivity, 1000);
	}

	@Test
	public void favourite() throws Exception {
		ETVMainActivity activity = Jobs.home(1).get();
		Jobs.tap(activity, "World Report");
		Jobs.run(activity, 1000);
		favourite(activity);
		assertTrue(Jobs.logged("Added Favorite", "700-1"));

		Jobs.tap(activity, "Favorites");
		Jobs.run(activity, 1000);
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.channelPager)).getAdapter().getCount());
		assertNotNull(Jobs.text(activity.getWindow().getDecorView(), "World Report: clip 1"));
		favourite(activity);
		assertTrue(Jobs.logged("Removed Favorite", "700-1"));
		assertNull(Jobs.text(activity.getWindow().getDecorView(), "Favorites"));
	}
}
