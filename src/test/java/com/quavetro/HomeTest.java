/*
 * Drives the home grid under Robolectric in two tests. The first seeds a returning user's
 * preferences and adds two channels from the category list. It then checks each cell's label, logo
 * and new-video mark, enters edit mode, removes one channel and opens the other. The second lays
 * out a bare ETVGridView by hand and counts its end-of-scroll callbacks. Both rely on Start to
 * launch the app and move its clock on.
 */
package com.quavetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.quavetro.sdk.ETVChannelFragment;
import com.quavetro.sdk.channel.EtvSubscriptionManager;

/**
 * Home: the grid of subscribed channels with their logos and new-video marks, the add-channel
 * cell, and edit mode, which removes a channel.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Test
	public void gridOfChannelsAndEditMode() throws Exception {
		// A returning user, last here on 1 March 2016: of the News channels, Local Desk has a
		// video from later on, World Report none.
		RuntimeEnvironment.getApplication().getSharedPreferences(ETVApplication.PREFERENCES, 0).edit()
				.putInt("onboarding", 1).putLong("lastAppOpen", 1456790400000L).commit();
		// Launch already runs the app's clock for ten seconds, so home is drawn by the time the
		// grid is looked up.
		ETVMainActivity activity = Start.launch().get();
		View grid = activity.findViewById(R.id.homeGridView);
		User.tap(User.find(grid, "Add channels"));
		View categories = activity.findViewById(R.id.categoryListView);
		// Both channels are picked while the category list covers home. The grid held from before
		// is read again afterwards, so it must refresh in place.
		User.tap(User.find(categories, "World Report"));
		User.tap(User.find(categories, "Local Desk"));
		activity.findViewById(R.id.categoryListBack).performClick();
		// Three seconds lets the list close and the new subscriptions reach the grid before the
		// list is checked gone.
		Start.run(3000);
		assertNull(User.fragment(activity, "CategoryList"));
		// Cells carry their channel title as tag. That is why the lookup of a removed channel
		// below returns null.
		View worldReport = grid.findViewWithTag("World Report");
		View localDesk = grid.findViewWithTag("Local Desk");
		assertEquals("World Report", User.text(worldReport.findViewById(R.id.channelItemLabel)));
		assertNotNull(((ImageView) worldReport.findViewById(R.id.channelItemImage)).getDrawable());
		assertEquals(View.INVISIBLE, worldReport.findViewById(R.id.channelItemNew).getVisibility());
		assertEquals(View.VISIBLE, localDesk.findViewById(R.id.channelItemNew).getVisibility());

		// A long click enters edit mode. The add cell becomes the cell tagged DoneEditing, and the
		// cells show their remove marks.
		worldReport.performLongClick();
		Start.run(500);
		assertEquals("Done", User.text(grid.findViewWithTag("DoneEditing").findViewById(R.id.channelItemAddSaveText)));
		assertEquals(View.VISIBLE, worldReport.findViewById(R.id.channelItemRemove).getVisibility());
		// In edit mode a plain click removes the channel instead of opening it, which leaves one
		// subscription.
		worldReport.performClick();
		Start.run(500);
		assertEquals(1, EtvSubscriptionManager.getUserChannelCount());
		assertNull(grid.findViewWithTag("World Report"));
		// Leaving edit mode brings the add cell back and hides the remove marks again.
		User.tap(User.find(grid, "Done"));
		assertNotNull(User.find(grid, "Add channels"));
		assertEquals(View.GONE, grid.findViewWithTag("Local Desk").findViewById(R.id.channelItemRemove).getVisibility());
		// The grid recycles Local Desk's first cell, made a slot further on, for Local Desk's slot now
		User.tap(((ETVGridView) grid).getAdapter().getView(1, localDesk, (ViewGroup) grid));
		assertEquals("Local Desk", ((ETVChannelFragment) User.fragment(activity, "Channel")).getChannelInfo().getTitle());
	}

	/**
	 * The grid tells of its bottom (in landscape) only once its last row shows.
	 */
	@Test
	@Config(qualifiers = "land")
	public void bottomOfTheGridIsItsLastRow() {
		// The setup is a one-column grid of ten 100-pixel cells in a 300-pixel frame, so rows 0 to
		// 2 fill it exactly and nothing below has shown yet.
		ETVGridView grid = new ETVGridView(RuntimeEnvironment.getApplication());
		grid.setNumColumns(1);
		grid.setAdapter(new ArrayAdapter<String>(RuntimeEnvironment.getApplication(), 0, new String[10]) {
			@Override
			public View getView(int pPosition, View pRecycled, ViewGroup pParent) {
				View cell = new View(getContext());
				cell.setLayoutParams(new AbsListView.LayoutParams(100, 100));
				return cell;
			}
		});
		// A one-element array lets the anonymous listener count. Only scrolledToBottom calls are
		// counted.
		final int[] bottoms = {0};
		grid.setOnScrolledToEndListener(new ETVGridView.OnScrolledToEndListener() {
			public void scrolledToTop() {}
			public void scrolledToBottom() { bottoms[0]++; }
		});
		// Measuring and laying out by hand gives the grid its 100 by 300 frame without attaching
		// it to a window.
		grid.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 100, 300);
		// The third of ten rows ends at the grid's bottom edge
		assertEquals(0, bottoms[0]);
		// Seven scrolls of 100 move the content 700 pixels. The last row spans 900 to 1000, so it
		// then ends at 1000 - 700 = 300, the bottom edge; six scrolls would leave it 100 pixels
		// below.
		for (int i = 0; i < 7; i++)
			grid.scrollListBy(100);
		assertTrue(bottoms[0] > 0);
	}
}
