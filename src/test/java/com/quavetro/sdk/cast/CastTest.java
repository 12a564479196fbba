/*
 * Checks casting. With "stubs.cast.route" set, the cast menu offers a device, and the channel on
 * screen then plays on the device's RemoteMediaPlayer instead of the local player, through pause,
 * volume and the move to the next video, until casting stops. assertPlays reads EtvCastManager's
 * player by reflection and polls it, since the device changes state asynchronously. The @After
 * method clears the route property so other tests see no device.
 */
package com.quavetro.sdk.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.quavetro.ETVMainActivity;
import com.quavetro.R;
import com.quavetro.Start;
import com.quavetro.User;
import com.quavetro.sdk.ETVChannelAdapter;
import com.quavetro.sdk.ETVChannelInfo;
import com.quavetro.sdk.ETVChannelPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Chromecast: the menu lists the cast stand-in's device, which then plays the channel on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CastTest {

	@After
	public void noDevice() {
		System.clearProperty("stubs.cast.route");
	}

	@Test
	public void theChannelPlaysOnTheDeviceUntilItIsDisconnected() throws Exception {
		System.setProperty("stubs.cast.route", "true");
		ETVMainActivity activity = User.returning();
		// Opens the cast menu, whose status shows the device before it is connected.
		activity.findViewById(R.id.homeCastButton).performClick();
		Start.run(1000);
		assertEquals("Available", status(activity));
		User.tap(activity, "Cast device");
		assertEquals("Connected", status(activity));
		activity.onBackPressed();
		Start.run(1000);
		// Non-empty bounds mean the icon has been laid out on the button.
		assertFalse(castIcon(activity).getBounds().isEmpty());

		User.watch(activity, "World Report");
		assertPlays("700-1", MediaStatus.PLAYER_STATE_PLAYING);
		// A channel without videos is not sent: the device plays on and takes what follows.
		EtvCastManager.sendChannelToDevice(new ETVChannelInfo.Builder().id("1").logoUrl("https://api.example/logos/1.png").build());
		// The local player stays stopped while casting.
		assertFalse(User.plays(activity, "mediaPlayer"));
		ViewGroup controls = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.channelOverlay)).getChildAt(0);
		// The first control toggles pause and play on the device.
		User.tap(controls.getChildAt(0));
		assertPlays("700-1", MediaStatus.PLAYER_STATE_PAUSED);
		User.tap(controls.getChildAt(0));
		assertPlays("700-1", MediaStatus.PLAYER_STATE_PLAYING);
		// A key down followed by a key up makes one press; one step up must bring the device to
		// 0.6, checked within 0.001.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(0.6, Cast.CastApi.getVolume(null), 0.001);
		// Running a full media duration ends 700-1 on the device, which then loads 700-2.
		Start.run(RemoteMediaPlayer.MEDIA_DURATION_MILLIS);
		assertPlays("700-2", MediaStatus.PLAYER_STATE_PLAYING);

		// The second control opens the cast menu again.
		User.tap(controls.getChildAt(1));
		User.tap(activity, "Stop casting");
		activity.onBackPressed();
		// Disconnected, the manager sends no channel.
		ETVChannelPager pager = (ETVChannelPager) activity.findViewById(com.quavetro.sdk.R.id.channelPager);
		// With no connection the call sends nothing, and the video plays locally.
		EtvCastManager.sendChannelToDevice(((ETVChannelAdapter) pager.getAdapter()).getChannelInfo());
		// Two taps on the first control pause and then resume, and the local media player starts.
		User.tap(controls.getChildAt(0));
		User.tap(controls.getChildAt(0));
		Start.runUntil(30000, () -> User.plays(activity, "mediaPlayer"));
	}

	/**
	 * Without a device the cast button is off, so the menu cannot be opened.
	 */
	@Test
	public void withoutADeviceTheCastButtonIsOff() throws Exception {
		ETVMainActivity activity = User.returning();
		// The button is disabled but still shows its icon.
		assertFalse(activity.findViewById(R.id.homeCastButton).isEnabled());
		assertFalse(castIcon(activity).getBounds().isEmpty());
	}

	private static Drawable castIcon(ETVMainActivity pActivity) {
		// Index 1 of getCompoundDrawables is the top drawable (the order is left, top, right,
		// bottom).
		return ((TextView) pActivity.findViewById(R.id.homeCastButton)).getCompoundDrawables()[1];
	}

	private static String status(ETVMainActivity pActivity) {
		View stop = pActivity.findViewById(R.id.chromecastStopCasting);
		String status = User.text(pActivity.findViewById(R.id.chromecastDeviceStatus));
		// The stop button must be visible exactly when the status reads "Connected".
		assertEquals(status.equals("Connected"), stop.getVisibility() == View.VISIBLE);
		return status;
	}

	/**
	 * Waits until the device has loaded the video and is in the state.
	 */
	private static void assertPlays(String pVideo, int pState) throws Exception {
		RemoteMediaPlayer device = ReflectionHelpers.getField(EtvCastManager.getInstance(), "mRemoteMediaPlayer");
		// The device's content id is the video's URL built from its id, so this checks the device
		// loaded that video.
		Start.runUntil(30000, () -> device.getMediaInfo() != null && device.getMediaInfo().getContentId().equals("https://api.example/videos/" + pVideo + ".mp4")
				&& device.getMediaStatus().getPlayerState() == pState);
	}
}
