/*
 * Two tests share the ETVClient categories and the static subscription count from
 * EtvSubscriptionManager. The first walks the UI from the home grid through the category list and
 * a category's full list, subscribing and unsubscribing until the limit's modal appears. It then
 * backs out to check the grid. The second edits the client's category lists in place and adds an
 * EtvCategoryListFragment with a flag each time, checking that Popular is left as it was.
 */
package com.quavetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.quavetro.fragments.EtvCategoryListFragment;
import com.quavetro.sdk.ETVCategoryInfo;
import com.quavetro.sdk.ETVChannelInfo;
import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.channel.EtvSubscriptionManager;

import java.util.ArrayList;

/**
 * Adding channels: the category list and a category's full list, subscribing and unsubscribing,
 * the channel limit's modal, and the channels then on the home grid.
 */
@RunWith(RobolectricTestRunner.class)
public class AddChannelsTest {

	@Test
	public void categoryListsSubscribeUpToTheLimit() throws Exception {
		ETVMainActivity activity = User.returning();
		User.tap(User.find(activity.findViewById(R.id.homeGridView), "Add channels"));
		ListView categories = (ListView) activity.findViewById(R.id.categoryListView);
		// The configuration gives four category rows.
		assertEquals(4, categories.getCount());
		View sync = activity.findViewById(R.id.categorySyncButton);
		// The sync button stays hidden until a subscription changes.
		assertEquals(View.GONE, sync.getVisibility());
		View popular = categories.getChildAt(0);
		assertEquals("Popular", User.text(popular.findViewById(R.id.categoryHeader)));
		assertEquals(View.GONE, popular.findViewById(R.id.categoryMore).getVisibility());
		User.tap(User.find(popular, "Live Music"));
		assertEquals(1, EtvSubscriptionManager.getUserChannelCount());
		assertEquals(View.VISIBLE, sync.getVisibility());
		// Live Music shows as added in Popular and in Arts.
		assertEquals(View.VISIBLE, User.find(categories.getChildAt(0), "ADDED").getVisibility());
		// Tapping an added channel again unsubscribes it, and its ADDED label goes away.
		User.tap(User.find(categories.getChildAt(0), "Live Music"));
		assertEquals(0, EtvSubscriptionManager.getUserChannelCount());
		assertNull(User.find(categories.getChildAt(0), "ADDED"));

		// Scrolling to index 3 brings the last row, All channels, into the laid-out children.
		categories.setSelection(3);
		Start.run(500);
		View all = categories.getChildAt(categories.getChildCount() - 1);
		assertEquals("All channels", User.text(all.findViewById(R.id.categoryHeader)));
		all.findViewById(R.id.categoryMore).performClick();
		Start.run(1000);
		View full = activity.findViewById(R.id.categoryListFullGridView);
		String[] titles = { "News Now", "World Report", "Local Desk", "Live Music", "Kitchen Table", "Gallery Walk" };
		for (String title : titles)
			User.tap(User.find(full, title));
		// Six subscriptions open no modal.
		assertEquals(6, EtvSubscriptionManager.getUserChannelCount());
		assertNull(User.fragment(activity, "Modal"));
		// A seventh channel opens the unlimited-channels modal instead of subscribing, so the
		// count stays at six.
		User.tap(User.find(full, "Premieres"));
		Fragment modal = User.fragment(activity, "Modal");
		assertEquals(R.layout.modal_channel_unlimited, modal.getArguments().getInt("etvInflatedView"));
		assertEquals(6, EtvSubscriptionManager.getUserChannelCount());

		// Cancelling and going back twice returns to the home grid, whose items are tagged by
		// channel title.
		modal.getView().findViewById(R.id.modalCancel).performClick();
		Start.run(500);
		activity.findViewById(R.id.categoryListFullBack).performClick();
		Start.run(500);
		activity.findViewById(R.id.categoryListBack).performClick();
		Start.run(2000);
		View grid = activity.findViewById(R.id.homeGridView);
		assertNull(User.fragment(activity, "CategoryList"));
		assertNotNull(grid.findViewWithTag("News Now"));
		assertEquals("Kitchen Table", User.text(grid.findViewWithTag("Kitchen Table").findViewById(R.id.channelItemLabel)));
	}

	/**
	 * The featured channel's swap in Popular is left out where the configuration's categories
	 * give it no counterpart: a News without other channels, no News, a Popular of one channel.
	 */
	@Test
	public void featuredChannelWithoutACounterpartLeavesPopular() throws Exception {
		ETVMainActivity activity = User.returning();
		ArrayList<ETVCategoryInfo> categories = ETVClient.getInstance().getCategories();
		ArrayList<ETVChannelInfo> popular = categories.get(0).getChannels();
		// First case: News, at index 1, is kept but emptied.
		categories.get(1).getChannels().clear();
		categoryList(activity, EtvCategoryListFragment.KEY_DEMOTE_CNN);
		// Second case: News is removed, and Popular's first channel must still be 300.
		categories.remove(1);
		categoryList(activity, EtvCategoryListFragment.KEY_DEMOTE_CNN);
		assertEquals("300", popular.get(0).getId());
		// Third case: Popular is cut down to its first channel, and its size must stay one.
		popular.subList(1, popular.size()).clear();
		categoryList(activity, EtvCategoryListFragment.KEY_PROMOTE_BAEBLE_MUSIC);
		assertEquals(1, popular.size());
	}

	/**
	 * The fragment is added with no container, and commitNow runs its setup before the caller's
	 * next line.
	 */
	private static void categoryList(ETVMainActivity pActivity, String pFlag) {
		Bundle arguments = new Bundle();
		arguments.putBoolean(pFlag, true);
		Fragment list = new EtvCategoryListFragment();
		list.setArguments(arguments);
		pActivity.getSupportFragmentManager().beginTransaction().add(list, null).commitNow();
	}
}
