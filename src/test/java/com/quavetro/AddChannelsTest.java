package com.quavetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.quavetro.sdk.channel.EtvSubscriptionManager;

/**
 * Adding channels: the category list and a category's full list, subscribing and unsubscribing,
 * the channel limit's modal, and the channels then on the home grid.
 */
@RunWith(RobolectricTestRunner.class)
public class AddChannelsTest {

	@Test
	public void categoryListsSubscribeUpToTheLimit() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences(ETVApplication.PREFERENCES, 0).edit()
				.putInt("onboarding", 1).commit();
		ETVMainActivity activity = Start.launch().get();
		Screen.tap(Screen.withText(activity.findViewById(R.id.homeGridView), "Add channels"));
		Screen.run(activity, 1000);
		ListView categories = (ListView) activity.findViewById(R.id.categoryListView);
		assertEquals(4, categories.getCount());
		View popular = categories.getChildAt(0);
		assertEquals("Popular", Screen.text(popular.findViewById(R.id.categoryHeader)));
		assertEquals(View.GONE, popular.findViewById(R.id.categoryMore).getVisibility());
		Screen.tap(Screen.withText(popular, "Live Music"));
		Screen.run(activity, 200);
		assertEquals(1, EtvSubscriptionManager.getUserChannelCount());
		// Live Music shows as added in Popular and in Arts.
		assertEquals(View.VISIBLE, Screen.withText(categories.getChildAt(0), "ADDED").getVisibility());
		Screen.tap(Screen.withText(categories.getChildAt(0), "Live Music"));
		Screen.run(activity, 200);
		assertEquals(0, EtvSubscriptionManager.getUserChannelCount());
		assertNull(Screen.withText(categories.getChildAt(0), "ADDED"));

		categories.setSelection(3);
		Screen.run(activity, 500);
		View all = categories.getChildAt(categories.getChildCount() - 1);
		assertEquals("All channels", Screen.text(all.findViewById(R.id.categoryHeader)));
		all.findViewById(R.id.categoryMore).performClick();
		Screen.run(activity, 1000);
		View full = activity.findViewById(R.id.categoryListFullGridView);
		String[] titles = { "News Now", "World Report", "Local Desk", "Live Music", "Kitchen Table", "Gallery Walk" };
		for (String title : titles)
			Screen.tap(Screen.withText(full, title));
		Screen.run(activity, 500);
		assertEquals(6, EtvSubscriptionManager.getUserChannelCount());
		assertNull(Screen.fragment(activity, "Modal"));
		Screen.tap(Screen.withText(full, "Premieres"));
		Screen.run(activity, 500);
		Fragment modal = Screen.fragment(activity, "Modal");
		assertEquals(R.layout.modal_channel_unlimited, modal.getArguments().getInt("etvInflatedView"));
		assertEquals(6, EtvSubscriptionManager.getUserChannelCount());

		modal.getView().findViewById(R.id.modalCancel).performClick();
		Screen.run(activity, 500);
		activity.findViewById(R.id.categoryListFullBack).performClick();
		Screen.run(activity, 500);
		activity.findViewById(R.id.categoryListBack).performClick();
		Screen.run(activity, 2000);
		View grid = activity.findViewById(R.id.homeGridView);
		assertNull(Screen.fragment(activity, "CategoryList"));
		assertNotNull(grid.findViewWithTag("News Now"));
		assertEquals("Kitchen Table", Screen.text(grid.findViewWithTag("Kitchen Table").findViewById(R.id.channelItemLabel)));
	}
}
