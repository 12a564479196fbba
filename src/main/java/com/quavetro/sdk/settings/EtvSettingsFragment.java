/*
 * Shows a settings list whose downloads section is rebuilt on every resume, keeping its rows in
 * one adapter and updating them as download service events arrive. onCreate restores the stored
 * values from saved state or arguments, onAttach creates the adapter once, onCreateView binds it
 * to the list, and onResume rebuilds the rows and registers for download events until onPause.
 * Taps on the delete and sync rows and changes of the downloads toggle fan out to a static list of
 * EventListener objects shared by every instance. The service callbacks find rows by position, so
 * they depend on the fixed row order header, toggle, limit, delete, sync.
 */
package com.quavetro.sdk.settings;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.R;
import com.quavetro.sdk.download.EtvDownloadService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

public class EtvSettingsFragment extends Fragment implements EtvDownloadService.Listener {
	/**
	 * Receives settings events from any EtvSettingsFragment instance: the toggle reports
	 * onSettingsChanged with the key and value it is given, the delete row calls
	 * onSettingsDeleteDownloads, and the sync row calls either the sync or the cancel method
	 * depending on its current state.
	 */
	public interface EventListener {
		void onSettingsChanged(String pKey, Object pValue);

		void onSettingsDeleteDownloads();

		void onSettingsSyncDownloads();

		void onSettingsCancelSync();

		void onSettingsDone();
	}

	private static final String TAG = "EtvSettingsFragment";

	/**
	 * Indexes into mSections; convertSectionItemToAdapterIndex also treats them as the order of
	 * sections in the adapter.
	 */
	private static final int SECTION_ACCOUNT = 0;
	private static final int SECTION_DOWNLOADS = 1;
	private static final int SECTION_PLAYBACK = 2;
	private static final int SECTION_NOTIFICATIONS = 3;

	private static final int SECTION_COUNT = 4;

	public static final String KEY_DOWNLOADS_ENABLED = "downloadsEnabled";
	public static final String KEY_DOWNLOADS_LIMIT = "downloadsLimit";
	public static final String KEY_DOWNLOADS_SYNCING = "downloadsSyncing";
	public static final String KEY_LAST_DATA_SYNC = "lastDataSync";
	public static final String KEY_NOTIFICATIONS_ENABLED = "notificationsEnabled";
	public static final String KEY_STORAGE_IN_USE = "storageInUse";

	/**
	 * Current settings values, restored in onCreate and written back in onSaveInstanceState;
	 * mStorageInUse and the shown sizes are whole megabytes.
	 */
	private boolean mDownloadsEnabled;
	private long mDownloadsLimit;
	private long mLastDataSync;
	private boolean mNotificationsEnabled;
	private long mStorageInUse;

	/**
	 * Listen for settings events.
	 */
	private static final ArrayList<EventListener> mEventListeners = new ArrayList<EventListener>();

	/**
	 * Holds one EtvSettingsSection per section constant; onResume fills in SECTION_DOWNLOADS, and
	 * the toggle listener and service callbacks read its rows by index.
	 */
	private final EtvSettingsSection[] mSections = new EtvSettingsSection[SECTION_COUNT];

	private EtvSettingsSectionAdapter mSettingsSectionAdapter;

	/**
	 * Set on the sync row while a sync is running, so a tap asks every registered EventListener to
	 * cancel it.
	 */
	private final View.OnClickListener mSettingsDownloadsCancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View pView) {
			for (EventListener eventListener : mEventListeners) {
				eventListener.onSettingsCancelSync();
			}
		}
	};

	/**
	 * Set on the sync row while idle, so a tap asks every registered EventListener to start a
	 * sync.
	 */
	private final View.OnClickListener mSettingsDownloadsSyncListener = new View.OnClickListener() {
		@Override
		public void onClick(View pView) {
			for (EventListener eventListener : mEventListeners) {
				eventListener.onSettingsSyncDownloads();
			}
		}
	};

	/**
	 * The UI runnables and the toggle listener go through this weak reference and do nothing once
	 * it has been cleared.
	 */
	private final WeakReference<EtvSettingsFragment> mSettingsRef = new WeakReference<EtvSettingsFragment>(this);

	@Override
	public void onAttach(Activity pActivity) {
		super.onAttach(pActivity);

		// Created only on the first attach, so the same adapter and its rows survive a detach and
		// reattach.
		if (mSettingsSectionAdapter == null) {
			mSettingsSectionAdapter = new EtvSettingsSectionAdapter(getActivity(), R.layout.list_settings_item);
		}
	}

	@Override
	public void onCreate(Bundle pSavedState) {
		super.onCreate(pSavedState);

		// -- Check if there is a previously saved state, if so then check the bundle for settings values.
		if (pSavedState != null) {
			// Saved state wins over arguments; missing booleans default to true and missing longs
			// to 0. With neither bundle the fields keep false and 0.
			mDownloadsEnabled = pSavedState.getBoolean(KEY_DOWNLOADS_ENABLED, true);
			mDownloadsLimit = pSavedState.getLong(KEY_DOWNLOADS_LIMIT);
			mLastDataSync = pSavedState.getLong(KEY_LAST_DATA_SYNC);
			mNotificationsEnabled = pSavedState.getBoolean(KEY_NOTIFICATIONS_ENABLED, true);
			mStorageInUse = pSavedState.getLong(KEY_STORAGE_IN_USE);
		} else if (getArguments() != null) {
			// -- Theres no state saved, but arguments were passed in.
			mDownloadsEnabled = getArguments().getBoolean(KEY_DOWNLOADS_ENABLED, true);
			mDownloadsLimit = getArguments().getLong(KEY_DOWNLOADS_LIMIT);
			mLastDataSync = getArguments().getLong(KEY_LAST_DATA_SYNC);
			mNotificationsEnabled = getArguments().getBoolean(KEY_NOTIFICATIONS_ENABLED, true);
			mStorageInUse = getArguments().getLong(KEY_STORAGE_IN_USE);
		}

		// Logs the last sync time only in debug mode and only when one was recorded, so a stored
		// value of 0 logs nothing.
		if (ETVClient.isDebugEnabled() && mLastDataSync > 0) {
			Date lastSync = new Date();
			lastSync.setTime(mLastDataSync);
			Log.v(TAG, String.format("Last data sync was %s", lastSync.toString()));
		}
	}

	@Override
	public View onCreateView(LayoutInflater pLayoutInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
		// Inflated without attaching to pContainer, because the fragment framework adds the
		// returned view itself.
		View view = pLayoutInflater.inflate(R.layout.settings_fragment, pContainer, false);
		if (view != null) {
			ListView listView = (ListView) view.findViewById(R.id.settingsSectionListView);
			if (listView != null) {
				listView.setAdapter(mSettingsSectionAdapter);
			}
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so service events update rows only while the
		// fragment is resumed.
		EtvDownloadService.attachListener(this);

		// -- Rebuild the settings listing
		mSettingsSectionAdapter.clear();

		// -- Add downloads section items.
		mSections[SECTION_DOWNLOADS] = new EtvSettingsSection(getString(R.string.settings_downloads));
		// Row 1 is the on/off toggle; row 0 is the header that the EtvSettingsSection constructor
		// adds.
		mSections[SECTION_DOWNLOADS].addItem(new EtvSettingsSectionItem.Builder()
				.setLabel(getString(R.string.settings_downloads_enabled))
				.setOnChangeListener(new EtvSettingsSectionItem.OnChangeListener() {
					@Override
					public void onChange(String pKey, Object pValue) {
						// Listeners hear every change first; then the adapter is reshaped,
						// re-adding rows 2 to 4 when enabled or removing them when disabled.
						EtvSettingsFragment fragment = mSettingsRef.get();
						if (fragment != null) {
							for (EventListener eventListener : mEventListeners) {
								eventListener.onSettingsChanged(pKey, pValue);
							}
							// Only a Boolean true enables; false, null and any other value take
							// the disable branch.
							if (pValue instanceof Boolean && pValue.equals(true)) {
								mDownloadsEnabled = true;

								// -- Downloads have been enabled.
								int startIndex = mSettingsSectionAdapter.getPosition(mSections[SECTION_DOWNLOADS]
										.getItems().get(1));
								// startIndex is the toggle's adapter position, so row i goes to
								// startIndex + i - 1, directly after it; with the toggle at
								// position 1, rows 2, 3 and 4 land at positions 2, 3 and 4.
								int count = mSections[SECTION_DOWNLOADS].getItems().size();
								for (int i = 2; i < count; i++) {
									if (i == 3) {
										// Refreshes the delete row's size before it is shown
										// again, dividing bytes by 1024 twice into whole
										// megabytes, e.g. 5,767,168 bytes gives 5 MB.
										mStorageInUse = EtvDownloadService.calculateStorageUsed() / 1024 / 1024;
										mSections[SECTION_DOWNLOADS].getItems().get(i).setValue(String.format(
												"%d %s",
												mStorageInUse, getString(R.string.settings_downloads_limit_mb)));
									} else if (i == 4) {
										// Only the label is reset here; the sync row keeps the
										// value and click listener it already had.
										mSections[SECTION_DOWNLOADS].getItems().get(i).setLabel(getString(R.string.settings_downloads_sync_now));
									}

									mSettingsSectionAdapter.insert(mSections[SECTION_DOWNLOADS].getItems().get(i),
											startIndex + i - 1);
								}

								mSettingsSectionAdapter.notifyDataSetChanged();
							} else {
								mDownloadsEnabled = false;

								// -- Downloads have been disabled.
								int count = mSections[SECTION_DOWNLOADS].getItems().size();
								for (int i = 2; i < count; i++) {
									// Removes those same row objects, leaving the header and
									// toggle, the same two rows onResume adds when downloads are
									// off.
									mSettingsSectionAdapter.remove(mSections[SECTION_DOWNLOADS].getItems().get(i));
								}

								mSettingsSectionAdapter.notifyDataSetChanged();
							}
						}
					}
				})
				.setValue(mDownloadsEnabled)
				.build());
		// Row 2 shows the download limit in megabytes; it gets no click listener, so it is display
		// only.
		mSections[SECTION_DOWNLOADS].addItem(new EtvSettingsSectionItem.Builder()
				.setLabel(getString(R.string.settings_downloads_limit))
				.setValue(String.format("%d %s", mDownloadsLimit, getString(R.string.settings_downloads_limit_mb)))
				.build());
		// Row 3 shows storage in use and asks every EventListener to delete downloads when tapped;
		// later service callbacks overwrite its size text.
		mSections[SECTION_DOWNLOADS].addItem(new EtvSettingsSectionItem.Builder()
				.setLabel(getString(R.string.settings_downloads_delete))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View pView) {
						for (EventListener eventListener : mEventListeners) {
							eventListener.onSettingsDeleteDownloads();
						}
					}
				})
				.setValue(String.format("%d %s", mStorageInUse, getString(R.string.settings_downloads_limit_mb)))
				.build());
		// Row 4 reflects whether the service is syncing right now: syncing gives the syncing
		// label, a cancel value and the cancel listener, otherwise the sync-now label, no value
		// and the sync listener.
		boolean syncing = EtvDownloadService.isSyncing(getActivity());
		mSections[SECTION_DOWNLOADS]
				.addItem(new EtvSettingsSectionItem.Builder()
						.setLabel(syncing ? getString(R.string.settings_downloads_syncing) : getString(R.string.settings_downloads_sync_now))
						.setValue(syncing ? getString(R.string.settings_downloads_cancel) : null)
						.setOnClickListener(syncing ? mSettingsDownloadsCancelListener : mSettingsDownloadsSyncListener)
						.build());

		// With downloads off only the header and toggle enter the adapter; the other rows stay in
		// mSections for the toggle to insert later.
		if (mDownloadsEnabled) {
			mSettingsSectionAdapter.addAll(mSections[SECTION_DOWNLOADS].getItems());
		} else {
			mSettingsSectionAdapter.add(mSections[SECTION_DOWNLOADS].getItems().get(0));
			mSettingsSectionAdapter.add(mSections[SECTION_DOWNLOADS].getItems().get(1));
		}

		mSettingsSectionAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		EtvDownloadService.detachListener(this);
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle pOutState) {
		// Falls back to a new bundle if none is given, so the puts below always have a target;
		// onCreate reads the same keys back.
		Bundle bundle = pOutState;
		if (bundle == null) {
			bundle = new Bundle();
		}

		bundle.putBoolean(KEY_DOWNLOADS_ENABLED, mDownloadsEnabled);
		bundle.putLong(KEY_DOWNLOADS_LIMIT, mDownloadsLimit);
		bundle.putLong(KEY_LAST_DATA_SYNC, mLastDataSync);
		bundle.putBoolean(KEY_NOTIFICATIONS_ENABLED, mNotificationsEnabled);
		bundle.putLong(KEY_STORAGE_IN_USE, mStorageInUse);

		super.onSaveInstanceState(bundle);
	}

	/**
	 * Maps an item of a section to its position in the adapter; a disabled downloads section only shows its first two items.
	 */
	private int convertSectionItemToAdapterIndex(int pSection, int pIndex) {
		// Adds up the row counts of the sections before pSection, counting a disabled downloads
		// section as two rows. The loop starts at 1, so for SECTION_DOWNLOADS it does not run and
		// the result is pIndex, e.g. (SECTION_DOWNLOADS, 4) gives 4.
		int sectionItemAdapterIndex = 0;
		for (int i = 1; i < pSection; i++) {
			if (i == SECTION_DOWNLOADS && !mDownloadsEnabled) {
				sectionItemAdapterIndex += 2;
			} else {
				sectionItemAdapterIndex += mSections[i].getItems().size();
			}
		}

		return sectionItemAdapterIndex + pIndex;
	}

	public void downloadsCanceled() {
		// Posts the update to the UI thread; the runnable skips it when downloads are off, since
		// the sync row is then not in the adapter.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				EtvSettingsFragment fragment = mSettingsRef.get();
				if (fragment != null && fragment.mDownloadsEnabled) {
					// -- Update the download sync as Now.
					int syncItemIndex = convertSectionItemToAdapterIndex(SECTION_DOWNLOADS, 4);
					// Resets the sync row to idle: sync-now label, no value and the sync listener,
					// so the next tap starts a sync.
					fragment.mSettingsSectionAdapter.getItem(syncItemIndex)
							.setLabel(getString(R.string.settings_downloads_sync_now));
					fragment.mSettingsSectionAdapter.getItem(syncItemIndex).setValue(null);
					fragment.mSettingsSectionAdapter.getItem(syncItemIndex)
							.setOnClickListener(mSettingsDownloadsSyncListener);

					fragment.mSettingsSectionAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	public void downloadsComplete() {
		ETVClient.log(TAG, "downloadsComplete");
		// Rows 3 and 4 are in the adapter only while downloads are enabled.
		if (!mDownloadsEnabled) {
			return;
		}

		// -- Update the download sync as Now.
		int syncItemIndex = convertSectionItemToAdapterIndex(SECTION_DOWNLOADS, 4);
		EtvSettingsSectionItem item = mSettingsSectionAdapter.getItem(syncItemIndex);
		item.setLabel(getString(R.string.settings_downloads_sync_now));
		item.setValue(null);
		item.setOnClickListener(mSettingsDownloadsSyncListener);

		// Converts bytes to whole megabytes for the delete row, e.g. 10,485,760 bytes gives 10 MB.
		long storageInUse = EtvDownloadService.calculateStorageUsed() / 1024 / 1024;
		int deleteDownloadsItemIndex = convertSectionItemToAdapterIndex(SECTION_DOWNLOADS, 3);
		mSettingsSectionAdapter.getItem(deleteDownloadsItemIndex).setValue(String.format("%d %s", storageInUse, getString(R.string.settings_downloads_limit_mb)));

		mSettingsSectionAdapter.notifyDataSetChanged();
	}

	public void downloadsDeleted() {
		ETVClient.log(TAG, "downloadsDeleted");
		// Shows 0 MB on the delete row once the service reports the downloads deleted.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				EtvSettingsFragment fragment = mSettingsRef.get();
				if (fragment != null && fragment.mDownloadsEnabled) {
					int deleteDownloadsItemIndex = convertSectionItemToAdapterIndex(SECTION_DOWNLOADS, 3);
					fragment.mSettingsSectionAdapter.getItem(deleteDownloadsItemIndex)
							.setValue(String.format("%d %s", 0, getString(R.string.settings_downloads_limit_mb)));
					fragment.mSettingsSectionAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	public void downloadsStarted() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				EtvSettingsFragment fragment = mSettingsRef.get();
				if (fragment != null && fragment.mDownloadsEnabled) {
					// -- Update the download sync as Cancel.
					int syncItemIndex = convertSectionItemToAdapterIndex(SECTION_DOWNLOADS, 4);
					// Switches the sync row to its running state, whose tap cancels the sync.
					fragment.mSettingsSectionAdapter.getItem(syncItemIndex)
							.setLabel(getString(R.string.settings_downloads_syncing));
					fragment.mSettingsSectionAdapter.getItem(syncItemIndex)
							.setValue(getString(R.string.settings_downloads_cancel));
					fragment.mSettingsSectionAdapter.getItem(syncItemIndex)
							.setOnClickListener(mSettingsDownloadsCancelListener);

					fragment.mSettingsSectionAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	public void downloadsUpdated(final int pCompleted, final int pGoal) {
		// Computed on the calling thread before posting, and kept in the field so a later save
		// stores the latest size.
		mStorageInUse = EtvDownloadService.calculateStorageUsed() / 1024 / 1024;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				EtvSettingsFragment fragment = mSettingsRef.get();
				if (fragment != null && fragment.mDownloadsEnabled) {
					int deleteDownloadsItemIndex = convertSectionItemToAdapterIndex(SECTION_DOWNLOADS, 3);
					// The sync row sits right after the delete row, at 4, and shows progress as
					// completed count, text, goal, e.g. 3 and 10 give "3 <text> 10".
					int syncItemIndex = deleteDownloadsItemIndex + 1;
					fragment.mSettingsSectionAdapter.getItem(syncItemIndex)
							.setLabel(getString(R.string.settings_downloads_syncing));
					fragment.mSettingsSectionAdapter.getItem(syncItemIndex)
							.setValue(String.format("%d %s %d", pCompleted,
									getString(R.string.settings_downloads_syncing_update), pGoal));

					fragment.mSettingsSectionAdapter.getItem(deleteDownloadsItemIndex)
							.setValue(String.format("%d %s", mStorageInUse, getString(R.string.settings_downloads_limit_mb)));

					fragment.mSettingsSectionAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * The list is static, so listeners are shared by every fragment instance and stay registered
	 * until detached; the contains check keeps a listener from being added twice.
	 */
	public static void attachEventListener(EventListener pEventListener) {
		if (!mEventListeners.contains(pEventListener)) {
			mEventListeners.add(pEventListener);
		}
	}

	/**
	 * A listener that was never attached is ignored.
	 */
	public static void detachEventListener(EventListener pEventListener) {
		if (mEventListeners.contains(pEventListener)) {
			mEventListeners.remove(pEventListener);
		}
	}

	/**
	 * pTotal is not used; the sync row shows counts only once onDownloadCompleted arrives.
	 */
	@Override
	public void onDownloadsStarted(int pTotal) {
		downloadsStarted();
	}

	@Override
	public void onDownloadCompleted(int pCompleted, int pGoal) {
		downloadsUpdated(pCompleted, pGoal);
	}

	/**
	 * The cancel reason is not used; every cancel resets the sync row the same way.
	 */
	@Override
	public void onDownloadsCanceled(EtvDownloadService.CancelReason pCancelReason) {
		downloadsCanceled();
	}

	@Override
	public void onDownloadsDeleted() {
		downloadsDeleted();
	}

	/**
	 * Called when the whole run finishes, restoring the sync row and refreshing the storage size.
	 */
	@Override
	public void onAllDownloadsCompleted() {
		downloadsComplete();
	}
}
