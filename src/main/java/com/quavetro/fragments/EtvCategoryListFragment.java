/*
 * Shows the channel categories in a list, with a header, back, settings, sync and play controls.
 * onCreate reads the arguments and builds the category adapter, first rearranging the "Popular"
 * category when a demote or promote flag is set; onCreateView inflates the layout named in the
 * arguments, attaches that adapter and wires the click handlers. While the fragment is resumed it
 * receives subscription and download events, and most of them lead to showButtonForCurrentState.
 * That method picks which of the sync and play buttons to show from the subscription count and a
 * stored download count. The two visibility flags keep a show or hide call from running its slide
 * animation again when the button is already in that state.
 */
package com.quavetro.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.quavetro.ETVApplication;
import com.quavetro.ETVCategoryListAdapter;
import com.quavetro.ETVMainActivity;
import com.quavetro.R;
import com.quavetro.sdk.ETVCategoryInfo;
import com.quavetro.sdk.ETVChannelInfo;
import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.EtvTextView;
import com.quavetro.sdk.channel.EtvSubscriptionManager;
import com.quavetro.sdk.download.EtvDownloadService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;

public class EtvCategoryListFragment extends Fragment implements EtvSubscriptionManager.EventListener, EtvDownloadService.Listener {
	public static final String KEY_LAYOUT = "layout";
	public static final String KEY_NUM_CHANNELS = "numChannels";
	public static final String KEY_CHANNEL_N = "channel%d";
	public static final String KEY_MULTI_SELECT = "multiSelect";
	public static final String KEY_NUM_COLUMNS = "numColumns";
	public static final String KEY_NUM_ROWS = "numRows";
	public static final String KEY_PROMOTE_BAEBLE_MUSIC = "promoteBaebleMusic";
	public static final String KEY_DEMOTE_CNN = "demoteCnn";

	/**
	 * Weak reference to this fragment, read by the button animation listeners when an animation
	 * starts or ends.
	 */
	private WeakReference<EtvCategoryListFragment> mSelf = new WeakReference<>(this);
	private ETVCategoryListAdapter mCategoryListAdapter;
	private boolean mMultiSelectEnabled;
	private boolean mPromoteBaebleMusic;
	private boolean mDemoteCnn;
	private int mLayout;
	private int mNumColumns;
	private int mNumRows;
	/**
	 * Tracks whether the sync button is meant to be shown; onCreateView sets it to match the
	 * initial visibility, and the show and hide methods test and flip it.
	 */
	private boolean mSyncButtonVisible = true;
	private boolean mAnimatingSyncButton = false;
	/**
	 * Starts false, so the first showPlayButton call runs the slide-in animation.
	 */
	private boolean mPlayButtonVisible = false;
	private boolean mAnimatingPlayButton = false;

	@Override
	public void onCreate(Bundle pSavedState) {
		super.onCreate(pSavedState);
		
		// The column count follows the orientation at creation time (3 in portrait, 4 otherwise);
		// rows are fixed at 2. Both are passed to the adapter.
		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mNumColumns = 3;
		} else {
			mNumColumns = 4;
		}
		
		mNumRows = 2;
		
		// Arguments must be read before the adapter is built, because
		// initializeCategoryListAdapter uses the demote and promote flags, the layout and the
		// column count. Without arguments every flag stays false and mLayout stays 0.
		if (getArguments() != null) {
			mMultiSelectEnabled = getArguments().getBoolean(KEY_MULTI_SELECT);
			mPromoteBaebleMusic = getArguments().getBoolean(KEY_PROMOTE_BAEBLE_MUSIC);
			mDemoteCnn = getArguments().getBoolean(KEY_DEMOTE_CNN);
			mLayout = getArguments().getInt(KEY_LAYOUT);
		}

		// May leave the adapter null when no client instance exists yet; onCreateView tries again.
		if (mCategoryListAdapter == null) {
			initializeCategoryListAdapter();
		}
	}

	@Override
	public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
		ETVApplication.log(EtvCategoryListFragment.class.getSimpleName(), "onCreateView");
		View root = null;

		// A layout id of 0, the default when the argument is missing, inflates nothing, so the
		// fragment returns a null view.
		if (mLayout > 0) {
			root = pInflater.inflate(mLayout, pContainer, false);

			if (mCategoryListAdapter == null) {
				initializeCategoryListAdapter();
			}

			if (root != null) {
				final EtvTextView header = (EtvTextView) root.findViewById(R.id.categoryListHeader);
				if (header != null) {
					// The header text depends on whether multi-select was requested in the
					// arguments.
					if (mMultiSelectEnabled) {
						header.setText(getString(R.string.category_list_multi_select_header));
					} else {
						header.setText(getString(R.string.category_list_header));
					}
				}
				
				final EtvTextView back = (EtvTextView) root.findViewById(R.id.categoryListBack);
				if (back != null) {
					back.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The back action runs only when the view's context is the main
							// activity; otherwise the click does nothing.
							if (v.getContext() instanceof ETVMainActivity) {
								((ETVMainActivity) v.getContext()).returnHome();
							}													
						}
					});
				}

				ListView categoriesList = (ListView) root.findViewById(R.id.categoryListView);
				if ((categoriesList != null) && (mCategoryListAdapter != null)) {
					categoriesList.setAdapter(mCategoryListAdapter);
				}

				final LinearLayout syncButton = (LinearLayout) root.findViewById(R.id.categorySyncButton);
				if (syncButton != null) {
					syncButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View pView) {
							// Unlike the back button, this cast assumes the host is always the
							// main activity.
							ETVMainActivity context = (ETVMainActivity) pView.getContext();
							context.onSettingsSyncDownloads();
						}
					});

					// The initial sync button state comes from the subscription count: with no
					// subscribed channels it is gone, otherwise visible. mSyncButtonVisible is
					// kept equal so later show and hide calls animate only on a real change.
					if (EtvSubscriptionManager.getChannels().size() == 0) {
						syncButton.setVisibility(View.GONE);
						mSyncButtonVisible = false;
					} else {
						syncButton.setVisibility(View.VISIBLE);
						mSyncButtonVisible = true;
					}
				}
				
				ImageView settingsButton = (ImageView) root.findViewById(R.id.categoryListSettings);
				if (settingsButton != null) {
					settingsButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							ETVMainActivity context = (ETVMainActivity) v.getContext();
							context.showSettingsFragment();
						}
					});
				}
			}
		}
		
		return root;
	}

	private void animateSpinner() {
		View view = getView();
		if (view != null) {
			final ImageView spinner = (ImageView) view.findViewById(R.id.categorySyncSpinner);
			if (spinner != null) {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						RotateAnimation animation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
						animation.setDuration(1000);
						animation.setInterpolator(new LinearInterpolator());
						animation.setRepeatCount(Animation.INFINITE);
						animation.setRepeatMode(Animation.RESTART);
						
						spinner.clearAnimation();
						spinner.startAnimation(animation);
					}
				});
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Listeners are attached only while resumed and detached again in onPause, so events are
		// not delivered to a paused fragment.
		EtvSubscriptionManager.attachListener(this);
		EtvDownloadService.attachListener(this);
		ETVApplication.log(EtvCategoryListFragment.class.getSimpleName(), "onResume");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		ETVApplication.log(EtvCategoryListFragment.class.getSimpleName(), "onPause");
		EtvSubscriptionManager.detachListener(this);
		EtvDownloadService.detachListener(this);
	}

	@Override
	public void onAttach(Activity pActivity) {
		super.onAttach(pActivity);
		ETVApplication.log(EtvCategoryListFragment.class.getSimpleName(), "onAttach");
	}
	
	/**
	 * Does nothing without a client instance. The adapter is built at most once, but the column,
	 * row and layout settings below are applied on every call. The adapter is created with the
	 * client's category list even when that list is null or empty; the rearranging only runs for a
	 * non-empty list.
	 */
	private void initializeCategoryListAdapter() {
		if (ETVClient.getInstance() != null) {
			if (mCategoryListAdapter == null) {
				ArrayList<ETVCategoryInfo> categories = ETVClient.getInstance().getCategories();
				if (categories != null && categories.size() > 0) {
					// Demotion is checked first, so when both flags are set only the demote step
					// runs.
					if (mDemoteCnn) {
						int popularIndex = -1;
						int cnnPopularIndex = -1;
						ETVChannelInfo cnnNews = null;
						
						for (int i = 0; i < categories.size(); i++) {
							// Records the index of the "Popular" category and the first position
							// of channel "300" inside it.
							if (categories.get(i).getHeader().equals("Popular")) {
								popularIndex = i;
								
								for (int k = 0; k < categories.get(i).getChannels().size(); k++) {
									if (categories.get(i).getChannels().get(k).getId().equals("300")) {
										cnnPopularIndex = k;
										break;
									}
								}
							} else if (categories.get(i).getHeader().equals("News")) {
								Random random = new Random();
								
								// Pick a random news channel other than "300" and "700" to replace it in "Popular";
								// each channel is drawn once, so a News holding no other leaves cnnNews null
								ArrayList<ETVChannelInfo> news = new ArrayList<>(categories.get(i).getChannels());
								while (cnnNews == null && news.size() > 0) {
									ETVChannelInfo channel = news.remove(random.nextInt(news.size()));
									if (!channel.getId().equals("300") && !channel.getId().equals("700")) {
										cnnNews = channel;
									}
								}
							}
						}
						
						// Channel "300" in Popular is swapped for the random News pick at the same
						// index, so Popular keeps its size and the order of the other channels. If
						// Popular, "300" or a News pick is not found, nothing changes.
						if (cnnPopularIndex >= 0 && popularIndex >= 0 && cnnNews != null) {
							categories.get(popularIndex).getChannels().remove(cnnPopularIndex);
							categories.get(popularIndex).getChannels().add(cnnPopularIndex, cnnNews);
						}
					} else if (mPromoteBaebleMusic) {
						int artsIndex = -1;
						int baebleIndex = -1;
						int popularIndex = -1;
						for (int i = 0; i < categories.size(); i++) {
							if (categories.get(i).getHeader().equals("Popular")) {
								popularIndex = i;
							} else if (categories.get(i).getHeader().equals("Arts")) {
								artsIndex = i;
								for (int k = 0; k < categories.get(i).getChannels().size(); k++) {
									if (categories.get(i).getChannels().get(k).getId().equals("648")) {
										baebleIndex = k;
										break;
									}
								}
							}
						}
						
						// Index 1, the second slot in Popular, is overwritten with channel "648"
						// from Arts. The same channel object then appears in both categories. A Popular
						// without a second slot is left as it is.
						if (artsIndex >= 0 && baebleIndex >= 0 && popularIndex >= 0 && categories.get(popularIndex).getChannels().size() > 1) {
							categories.get(popularIndex).getChannels().remove(1);
							categories.get(popularIndex).getChannels().add(1, categories.get(artsIndex).getChannels().get(baebleIndex));
						}
					}
				}
				
				mCategoryListAdapter = new ETVCategoryListAdapter(getActivity(), R.layout.category, categories);
			}

			mCategoryListAdapter.setNumColumns(mNumColumns);
			mCategoryListAdapter.setNumRows(mNumRows);
			
			// The row layout passed to the adapter depends on which fragment layout was inflated:
			// category_ for fragment_category_list, new_category_ for any other.
			if (mLayout == R.layout.fragment_category_list) {
				mCategoryListAdapter.setLayout(R.layout.category_);
			} else {
				mCategoryListAdapter.setLayout(R.layout.new_category_);
			}
		}
	}

	/**
	 * Builds the adapter if it does not exist yet, then asks it to refresh its rows.
	 */
	public void updateCategories() {
		if (mCategoryListAdapter == null) {
			initializeCategoryListAdapter();
		}

		mCategoryListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onUserChannelsLoaded() {
		// Copies the adapter into a final local so the posted runnable refreshes on the UI thread
		// with that instance.
		if (getActivity() != null && mCategoryListAdapter != null) {
			final ETVCategoryListAdapter listAdapter = mCategoryListAdapter;
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					listAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onUserSubscribed(ETVChannelInfo pChannel) {
		// showButtonForCurrentState needs the activity for its preferences and UI thread, so the
		// event is ignored when the fragment is detached.
		if (getActivity() != null) {
			showButtonForCurrentState();
		}
	}

	@Override
	public void onUserUnsubscribed(ETVChannelInfo pChannel) {
		if (getActivity() != null) {
			showButtonForCurrentState();
		}
	}
	
	/**
	 * Slides the button down by its own height over 200 ms. Fill-after keeps it at the end
	 * position, and at the end of the animation it is set to gone.
	 */
	private void hideButton(final int pId) {
		View root = getView();
		if (root != null) {
			final ViewGroup button = (ViewGroup) root.findViewById(pId);
			if (button != null) {
				final ListView categoriesList = (ListView) root.findViewById(R.id.categoryListView);
				
				ETVApplication.log(EtvCategoryListFragment.class.getSimpleName(), "Executing hide animation");
				TranslateAnimation hideAnim = new TranslateAnimation(0.0f, 0.0f, 0.0f, button.getHeight());
				hideAnim.setDuration(200L);
				hideAnim.setInterpolator(new AccelerateDecelerateInterpolator());
				hideAnim.setFillAfter(true);
				hideAnim.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation pAnimation) {
						EtvCategoryListFragment self = mSelf.get();
						// The list's bottom margin is cleared when the slide starts, so the list
						// takes the space the button leaves.
						if (categoriesList != null) {
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) categoriesList.getLayoutParams();
							params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, 0);
							categoriesList.setLayoutParams(params);
						}
					}
					
					@Override
					public void onAnimationRepeat(Animation pAnimation) {
					}
					
					@Override
					public void onAnimationEnd(Animation pAnimation) {
						EtvCategoryListFragment self = mSelf.get();
						if (self != null) {
							button.setVisibility(View.GONE);
						}
					}
				});
				
				button.startAnimation(hideAnim);
			}
		}
	}
	
	/**
	 * The flag is cleared before animating, so a second call while the button is hidden does
	 * nothing.
	 */
	public void hideSyncButton() {
		ETVApplication.log(EtvCategoryListFragment.class.getSimpleName(), "Hiding sync button");
		if (mSyncButtonVisible) {
			mSyncButtonVisible = false;
			hideButton(R.id.categorySyncButton);
		}
	}
	
	public void hidePlayButton() {
		ETVApplication.log(EtvCategoryListFragment.class.getSimpleName(), "Hiding play button");
		if (mPlayButtonVisible) {
			mPlayButtonVisible = false;
			hideButton(R.id.categoryPlayButton);
		}
	}
	
	/**
	 * The button is made visible first, then slides up from one button height below its place to
	 * its final position.
	 */
	private void showButton(final int pId) {
		View root = getView();
		if (root != null) {
			final ViewGroup button = (ViewGroup) root.findViewById(pId);
			if (button != null) {
				button.setVisibility(View.VISIBLE);
				
				final ListView categoriesList = (ListView) root.findViewById(R.id.categoryListView);
				TranslateAnimation showAnim = new TranslateAnimation(0.0f, 0.0f, button.getHeight(), 0.0f);
				showAnim.setDuration(200L);
				showAnim.setInterpolator(new AccelerateDecelerateInterpolator());
				showAnim.setFillAfter(true);
				showAnim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation pAnimation) {
						EtvCategoryListFragment self = mSelf.get();
					}

					@Override
					public void onAnimationRepeat(Animation pAnimation) {
					}

					@Override
					public void onAnimationEnd(Animation pAnimation) {
						EtvCategoryListFragment self = mSelf.get();
						// Once the button is in place, the list's bottom margin is set to the
						// button's height so the button does not cover the last rows.
						if (categoriesList != null) {
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) categoriesList.getLayoutParams();
							params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, button.getHeight());
							categoriesList.setLayoutParams(params);
						}
					}
				});

				button.startAnimation(showAnim);
			}
		}
	}
	
	/**
	 * The flag is set before animating, so a second call while the button is shown does nothing.
	 */
	public void showSyncButton() {
		ETVApplication.log(EtvCategoryListFragment.class.getSimpleName(), "Showing sync button");
		if (!mSyncButtonVisible) {
			mSyncButtonVisible = true;
			showButton(R.id.categorySyncButton);
		}
	}
	
	public void showPlayButton() {
		ETVApplication.log(EtvCategoryListFragment.class.getSimpleName(), "Showing play button");
		if (!mPlayButtonVisible) {
			mPlayButtonVisible = true;
			showButton(R.id.categoryPlayButton);
		}
	}

	@Override
	public void onDownloadsStarted(int pNumChannels) {
		// Assumes the host is the main activity, which then shows the onboarding fragment when
		// downloads begin.
		ETVApplication.log(EtvCategoryListFragment.class.getSimpleName(), "onDownloadsStarted");
		((ETVMainActivity) getActivity()).showNewOnboardingFragment();
	}

	@Override
	public void onDownloadCompleted(int pTotalCompleted, int pTotal) {
		ETVApplication.log(EtvCategoryListFragment.class.getSimpleName(), "onDownloadCompleted");
		// Each completed download re-evaluates the buttons, so the play button can appear after
		// the first stored download.
		showButtonForCurrentState();
	}

	@Override
	public void onDownloadsCanceled(EtvDownloadService.CancelReason pCancelReason) {
		// Canceling or deleting downloads can bring the stored count back to zero, which shows the
		// sync button again if channels remain.
		showButtonForCurrentState();
	}

	@Override
	public void onDownloadsDeleted() {
		showButtonForCurrentState();
	}

	@Override
	public void onAllDownloadsCompleted() {
		ETVApplication.log(EtvCategoryListFragment.class.getSimpleName(), "onAllDownloadsCompleted");
		// The onboarding dismissal is posted to the UI thread, as is the button change in
		// showButtonForCurrentState below.
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				EtvCategoryListFragment self = mSelf.get();
				if (self != null) {
					((ETVMainActivity) getActivity()).hideNewOnboardingFragment();
				}
			}
		});
		showButtonForCurrentState();
	}

	/**
	 * The counts are read on the calling thread and captured as finals for the posted runnable.
	 * The download count comes from the "num_downloads" preference and defaults to 0.
	 */
	private void showButtonForCurrentState() {
		final int numChannels = EtvSubscriptionManager.getChannels().size();
		final int numDownloads = getActivity().getSharedPreferences("com_quavetro_sdk", Context.MODE_PRIVATE).getInt("num_downloads", 0);
		ETVApplication.log(EtvCategoryListFragment.class.getSimpleName(), String.format("Channels %d, downloads %d", numChannels, numDownloads));
		// Download events arrive on the download service's thread; the buttons change on the UI
		// thread.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Example: 0 channels hides both buttons; 3 channels with 0 downloads shows sync
				// and hides play; 3 channels with 5 downloads hides sync and shows play.
				if (numChannels == 0) {
					hidePlayButton();
					hideSyncButton();
				} else if (numChannels > 0 && numDownloads == 0) {
					showSyncButton();
					hidePlayButton();
				} else {
					hideSyncButton();
					showPlayButton();
				}
			}
		});
	}
}
