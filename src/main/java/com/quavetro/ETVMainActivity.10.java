package com.quavetro;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import com.appboy.Appboy;
import com.appboy.ui.AppboyFeedFragment;
import com.quavetro.fragments.ETVCategoryListFull;
import com.quavetro.fragments.EtvCategoryListFragment;
import com.quavetro.fragments.EtvHomeFragment;
import com.quavetro.fragments.EtvNewHomeFragment;
import com.quavetro.me.EtvMeFragment;
import com.quavetro.onboarding.EtvCategoryOnboardingFragment;
import com.quavetro.onboarding.EtvCoachingFragment;
import com.quavetro.onboarding.EtvNewOnboardingFragment;
import com.quavetro.onboarding.EtvOnboardingFragment;
import com.quavetro.sdk.ETVChannelFragment;
import com.quavetro.sdk.ETVChannelInfo;
import com.quavetro.sdk.ETVChannelPager;
import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.ETVEventListener;
import com.quavetro.sdk.EtvModalFragment;
import com.quavetro.sdk.cast.EtvChromecastMenuFragment;
import com.quavetro.sdk.channel.EtvSubscriptionManager;
import com.quavetro.sdk.download.EtvDownloadFragment;
import com.quavetro.sdk.download.EtvDownloadService;
import com.quavetro.sdk.playback.EtvSuggestionFragment;
import com.quavetro.sdk.purchase.EtvPurchaseManager;
import com.quavetro.sdk.settings.EtvSettingsFragment;
import com.quavetro.sdk.user.EtvAuthFragment;
import com.quavetro.sdk.user.EtvLoginCarouselFragment;
import com.quavetro.sdk.user.EtvLoginFragment;
import com.quavetro.sdk.user.EtvLoginInteractionListener;
import com.quavetro.sdk.user.EtvUser;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Main activity which serves as the base container for the SDK UI.
 */
public class ETVMainActivity extends FragmentActivity
	implements ETVEventListener,
			   EtvSettingsFragment.EventListener,
			   FragmentManager.OnBackStackChangedListener,
			   EtvModalFragment.InteractionListener,
			   EtvSubscriptionManager.EventListener,
			   EtvPurchaseManager.InteractionListener,
			   ETVChannelPager.EndOfChannelListener,
			   EtvLoginInteractionListener,
			   EtvAuthFragment.InteractionListener,
			   EtvDownloadService.Listener,
			   ETVClient.ChannelListener {
	
	private String emailAddress;

	private boolean mShowOnboarding;
	
	private boolean mSuggestionExperimentStarted;
	
	private boolean mSuggestionExperimentUnique;
	
	private boolean mSuggestionExperimentShow;
	
	private final WeakReference<ETVMainActivity> mSelf = new WeakReference<ETVMainActivity>(this);
	
	private Tracker mGaTracker = null;
	
	private MessageHandler mHandler = new MessageHandler();
	
	@Override
	public void onUserUnsubscribed(final ETVChannelInfo pChannelInfo)
	{
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run()
				{
					// The activity is read through the weak reference. If it has been cleared,
					// none of the analytics in this block are sent.
					ETVMainActivity mainActivity = mSelf.get();
					if (mainActivity != null) {
						Map<String, String> flurryData = new HashMap<String, String>();
						flurryData.put("channel id", pChannelInfo.getId());
						flurryData.put("channel title", pChannelInfo.getTitle());
						FlurryAgent.logEvent("Removed Channel", flurryData);
						mainActivity.logAmazonEvent("remove channel");
						// Each removal sends both a generic event and one per channel, for example
						// "remove channel 42".
						mainActivity.logAmazonEvent(String.format("remove channel %s", pChannelInfo.getId()));
						if (mGaTracker != null) {
							mGaTracker.send(new HitBuilders.EventBuilder()
								.setCategory("channel")
								.setAction("removed channel")
								.setLabel(String.format("%s/%s", pChannelInfo.getId(), pChannelInfo.getTitle()))
								.setValue(1L)
								.build());
						}
						Appboy.getInstance(mainActivity).logCustomEvent("Channel Removed");
						// The count is read when the runnable runs, not when the unsubscribe
						// callback fires.
						Appboy.getInstance(mainActivity).getCurrentUser().setCustomUserAttribute("ChannelCount", EtvSubscriptionManager.getChannels().size());
						// The attribute key is "Channel" plus the id, with a trailing "d" in debug
						// mode. For id 42 in debug mode it is "Channel42d".
						Appboy.getInstance(mainActivity).getCurrentUser().unsetCustomUserAttribute(String.format("Channel%s%s", pChannelInfo.getId(), ETVApplication.getDebugMode() ? "d" : ""));
					}
				}});
		}
	}

	@Override
	public void onEnded() {
		if (mHandler != null) {
			// When a channel ends, navigation goes back one fragment.
			mHandler.sendMessage(mHandler.obtainMessage(MessageHandler.MESSAGE_TYPE_2));
		}
	}

	@Override
	public void onLogin()
	{
		if (mHandler != null) {
			Bundle args = new Bundle();
			args.putString("cta", "LOGIN");
			// The auth fragment slides in from the bottom, with "LOGIN" passed as its "cta"
			// argument.
			mHandler.sendMessage(mHandler.obtainMessage(
					MessageHandler.MESSAGE_TYPE_1,
					MessageHandler.FRAGMENT_AUTH,
					MessageHandler.FRAGMENT_TRANSITION_BOTTOM,
					args));
			logGaEvent("account", "authenticate", "intent to login", 1L);
		}
	}
	
	@Override
	public void onRegister()
	{
		if (mHandler != null) {
			Bundle args = new Bundle();
			args.putString("cta", "SIGN UP");
			mHandler.sendMessage(mHandler.obtainMessage(
					MessageHandler.MESSAGE_TYPE_1,
					MessageHandler.FRAGMENT_AUTH, MessageHandler.FRAGMENT_TRANSITION_BOTTOM));
			logGaEvent("account", "authenticate", "intent to register", 1L);
		}
	}
	
	@Override
	public void onSkip()
	{
		if (mHandler != null) {
			mHandler.sendMessage(mHandler.obtainMessage(MessageHandler.MESSAGE_TYPE_2));
		}
		// The skip is logged even when no handler exists to navigate back.
		logGaEvent("account", "authenticate", "skip", 1L);
	}
	
	@Override
	public void onAuthFailure()
	{
		logGaEvent("account", "authenticate", "fail", 1L);
		if (mGaTracker != null) {
			// "&cd9" is Google Analytics custom dimension 9. Tracker.set keeps the value for later
			// hits: "0" after a failed login, "1" after a successful one.
			mGaTracker.set(String.format("&cd%d", 9), "0");
		}
	}
	
	@Override
	public void onAuthSubmitted()
	{
		logGaEvent("account", "authenticate", "attempt", 1L);
	}

	@Override
	public void onAuthSuccessful(String pEmailAddress)
	{
		emailAddress = pEmailAddress;			
		EtvUser.loginUser(emailAddress);
		logGaEvent("account", "authenticate", "success", 1L);
		if (mGaTracker != null) {
			mGaTracker.set(String.format("&cd%d", 9), "1");
		}
		if (mHandler != null) {
			// The stack clear is only queued, so it runs after this method returns. Onboarding is
			// shown only when a handler exists and mShowOnboarding is set.
			mHandler.sendMessage(mHandler.obtainMessage(MessageHandler.MESSAGE_TYPE_3));
			if (mShowOnboarding) {
				showOnboardingFragment();
			}
		}
	}

	@Override
	public void onDownloadsStarted(int totalDownloads) 
	{
	}
	
	@Override
	public void onDownloadCompleted(int completedDownloads, int totalDownloads)
	{
	}
	
	@Override
	public void onDownloadsCanceled(EtvDownloadService.CancelReason pCancelReason)
	{
		// The default arm gives reasons not listed here the label "unknown", so the label is never
		// null.
		String pReasonString;
		switch (pCancelReason) {
		case ALREADY_SYNCING:
			pReasonString = "already syncing";
			break;
		case FILE_SYSTEM_ERROR:
			pReasonString = "file system error";
			break;
		case NO_CHANNELS:
			pReasonString = "no channels";
			break;
		case NO_DATA_FROM_INTENT:
			pReasonString = "no data from intent";
			break;
		case NO_DATA_LIMIT:
			pReasonString = "no data limit";
			break;
		case NO_VIDEOS:
			pReasonString = "no videos";
			break;
		case SYNCING_DISABLED:
			pReasonString = "syncing disabled";
			break;
		case USER_INACTIVE:
			pReasonString = "user inactive";
			break;
		case USER_REQUESTED:
			pReasonString = "user requested";
			break;
		default:
			pReasonString = "unknown";
			break;
		}
		logGaEvent("system", "cancel downloads", pReasonString, 1L);
		
		ETVApplication.log("ETVMainActivity",
				String.format("Downloads request canceled: %s",
						pReasonString));
	}
	
	@Override
	public void onDownloadsDeleted()
	{
	}
	
	@Override
	public void onAllDownloadsCompleted()
	{
		ETVApplication.log("ETVMainActivity", "Sync complete.");
		this.refreshMyDownloads(true);

		logGaEvent("settings", "downloads complete", null, 1L);
		logAmazonEvent("sync completed");
		// All downloads have finished, so the persisted completed count goes back to 0 in the
		// "com_quavetro_sdk" preferences.
		SharedPreferences.Editor editor = this.getSharedPreferences("com_quavetro_sdk", MODE_PRIVATE).edit();
		editor.putInt("completed_downloads", 0);
		editor.apply();
	}

	@Override
	public void onChannelChanged(ETVChannelInfo currentChannelInfo, ETVChannelInfo newChannelInfo)
	{
		logAmazonEvent("channel changed");
		if (mGaTracker != null) {
			// The action carries both ids, for example "changed channel/a/b" when changing from a
			// to b.
			logGaEvent("playback", String.format("changed channel/%s/%s", currentChannelInfo.getId(), newChannelInfo.getId()), "count", 1L);
		}
		mHandler.sendMessage(mHandler.obtainMessage(MessageHandler.MESSAGE_TYPE_4, newChannelInfo.toBundle()));
    }

    @Override
	public void onChannelSuggested(ETVChannelInfo currentChannelInfo, ETVChannelInfo suggestedChannelInfo)
	{
		// Both flags are instance fields, so the "session" and "unique" events fire at most once
		// per activity instance. The cohort follows mSuggestionExperimentShow at the first
		// suggestion.
		if (!mSuggestionExperimentStarted) {
			ETVApplication.log("ETVMainActivity", "Starting the suggestion experiment");
			mSuggestionExperimentStarted = true;
			logAmazonEvent("channel suggested session");
			if (mSuggestionExperimentShow) {				
				addGaCohort("suggestion20141031show");
			} else {
				addGaCohort("suggestion20141031noshow");
			}
			// This check runs only on the first suggestion, inside the start block.
			if (!mSuggestionExperimentUnique) {
				mSuggestionExperimentUnique = true;
				logAmazonEvent("channel suggested unique");
			}
		}
		logAmazonEvent("channel suggested");
		if (mGaTracker != null) {
			logGaEvent("playback", String.format("suggested/%s/%s", currentChannelInfo.getId(), suggestedChannelInfo.getId()), "count", 1L);
		}
		// Both experiment arms log the suggestion events, but only the show arm opens the modal.
		if (mSuggestionExperimentShow) {
			Bundle args = new Bundle();
			args.putBundle("channelInfo", currentChannelInfo.toBundle());
			args.putBundle("substituteInfo", suggestedChannelInfo.toBundle());
			mHandler.sendMessage(mHandler.obtainMessage(
					MessageHandler.MESSAGE_TYPE_1,
					MessageHandler.FRAGMENT_SUGGESTION_MODAL,
					MessageHandler.FRAGMENT_TRANSITION_BOTTOM,
					args));
		}
	}
	
	// ----------------------------------------------------------------------
	// Handler Classes
	
	private static class MessageHandler
		extends EtvHandler
	{

		protected FragmentActivity mActivity; 
		
		/**
		 * Values for msg.what. FRAGMENT_ values are compared only against arg1, and TRANSITION
		 * values only against arg2. Numbers may repeat across these groups (2 is both a message
		 * type and the news feed), but must stay unique within a group.
		 */
		public static final int MESSAGE_TYPE_1 = 1; ///< navigate to a new fragment
		public static final int MESSAGE_TYPE_2 = 2; ///< navigate to the previous fragment
		public static final int MESSAGE_TYPE_3 = 3; ///< clear the back stack
		public static final int MESSAGE_TYPE_4 = 4; ///< reset the back stack and start a channel
		
		public static final int FRAGMENT_CHROMECAST_MENU = 5; ///< navigate to the Chromecast menu fragment
		public static final int FRAGMENT_COACHING = 28; ///< display onboarding coaching fragment
		public static final int FRAGMENT_FULLCATEGORY = 7; ///< display the full category list fragment
		public static final int FRAGMENT_NEWS_FEED = 2; ///< used in messages to navigate to the Appboy NewsFeed fragment
		public static final int FRAGMENT_CHANNEL = 4; ///< used in messages to navigate to the channel-viewing fragment
		public static final int FRAGMENT_CATEGORY_LIST = 3; ///< used in messages to navigate to the category list fragment
		public static final int FRAGMENT_CATEGORY_ONBOARDING = 27; ///< used in messages to navigate to the category onboarding fragment
		public static final int FRAGMENT_HOME = 8; ///< navigate to the Home fragment
		public static final int FRAGMENT_NEW_HOME = 9; ///< navigate to the New Home fragment
		public static final int FRAGMENT_ME = 24; ///< navigate to the Me/Profile fragment
		public static final int FRAGMENT_LOGIN_FORM = 21; ///< navigate to the login form fragment
		public static final int FRAGMENT_LOGIN_CAROUSEL = 23; ///< navigate to the login carousel fragment
		public static final int FRAGMENT_AUTH = 22; ///< navigate to the authentication (login/register) fragment
		public static final int FRAGMENT_MODAL = 10; ///< navigate to the promotion modal
		public static final int FRAGMENT_NEW_ONBOARDING = 19; ///< navigate to the new onboarding fragment
		public static final int FRAGMENT_ONBOARDING = 12; ///< navigate to the onboarding fragment
		public static final int FRAGMENT_SETTINGS = 13; ///< navigate to the Settings fragment
		public static final int FRAGMENT_DOWNLOAD = 25; ///< navigate to the Download fragment
		public static final int FRAGMENT_SUGGESTION_MODAL = 26; ///< navigate to the suggestion modal
		
		/**
		 * 0 and any value not listed below apply no custom animation.
		 */
		private static final int FRAGMENT_TRANSITION_NONE = 0; ///< show no transition when navigating to a new fragment
		private static final int FRAGMENT_TRANSITION_BOTTOM = 1; ///< slide the new fragment in from the bottom of the screen
		private static final int FRAGMENT_TRANSITION_LEFT = 2; ///< slide the new fragment in from the left of the screen
		private static final int FRAGMENT_TRANSITION_RIGHT = 3; ///< slide the new fragment in from the right of the screen
				
		public MessageHandler()
		{
			
		}
		
		protected final void setActivity(FragmentActivity pActivity)
		{
			mActivity = pActivity;
		}
		
		@Override
		protected boolean storeMessage(Message msg)
		{
			return true;
		}
		
		/**
		 * Handles navigation messages: what selects the action, arg1 the fragment
		 * and arg2 the transition.
		 */
		@Override
		protected void processMessage(Message msg) 
		{
			// Messages that arrive before setActivity, or while it is null, are logged and
			// dropped.
			if (mActivity == null)
			{
				Log.e("ETVMainActivity", "No activity reference.");
				return;
			}
			FragmentManager fm = mActivity.getSupportFragmentManager();
			FragmentManager.BackStackEntry topEntry = null;
			// Back stack entries are named with the fragment tag (addToBackStack(tag)), so the
			// name checks below compare against tags. topEntry stays null when the stack is empty.
			// Home is never pushed, so "Home" is never the top entry name.
			if (fm.getBackStackEntryCount()>0)
			{
				topEntry = fm.getBackStackEntryAt(fm.getBackStackEntryCount()-1);
			}
			switch(msg.what)
			{
				// Navigate to a new fragment.
				case MESSAGE_TYPE_1:
				{
					Fragment fragment = null;
					String tag = null;
					boolean addToBackStack = true;
					boolean shouldReplace = false;
					switch (msg.arg1)
					{
						case FRAGMENT_CHROMECAST_MENU:
						{
							fragment = new EtvChromecastMenuFragment();
							tag = "ChromecastMenu";
							break;
						}
						case FRAGMENT_COACHING:
						{
							fragment = new EtvCoachingFragment();
							tag = "Coaching";
							break;
						}
						case FRAGMENT_FULLCATEGORY:
						{
							fragment = new ETVCategoryListFull();
							tag = "FullCategory";
							break;
						}
						case FRAGMENT_NEWS_FEED:
						{
							fragment = new AppboyFeedFragment();
							tag = "AppboyNewsFeed";
							break;
						}
						case FRAGMENT_CATEGORY_LIST:
						{
							fragment = new EtvCategoryListFragment();
							tag = "CategoryList";
							break;
						}
						case FRAGMENT_CATEGORY_ONBOARDING:
						{
							fragment = new EtvCategoryOnboardingFragment();
							tag = "CategoryOnboarding";
							break;
						}
						case FRAGMENT_CHANNEL:
						{
							ETVChannelFragment channelFragment = new ETVChannelFragment();
							// The cast assumes the handler's activity is an ETVMainActivity. Any
							// other FragmentActivity throws ClassCastException here.
							channelFragment.setEndOfChannelListener((ETVMainActivity) mActivity);
							fragment = channelFragment;
							tag = "Channel";
							break;
						}
						case FRAGMENT_HOME:
						{
							fragment = new EtvHomeFragment();
							tag = "Home";
							// Home is added without a back stack entry, so back never removes it
							// and stack clears leave it in place.
							addToBackStack = false;
							ETVApplication.log("ETVMainActivity", "Home fragment request.");
							break;
						}
						case FRAGMENT_NEW_HOME:
						{
							fragment = new EtvNewHomeFragment();
							tag = "Home";
							addToBackStack = false;
							break;
						}
						case FRAGMENT_ME:
						{
							fragment = new EtvMeFragment();
							tag = "Me";
							break;
						}
						case FRAGMENT_MODAL:
						{
							EtvModalFragment modal = new EtvModalFragment();
							modal.addInteractionListener((ETVMainActivity) mActivity);
							fragment = modal;
							tag = "Modal";
							break;
						}
						case FRAGMENT_NEW_ONBOARDING:
						{
							// New Onboarding opens only over a top entry named CategoryList.
							// Otherwise fragment stays null and the request is silently dropped.
							if (topEntry != null && topEntry.getName().equals("CategoryList"))
							{
								fragment = new EtvNewOnboardingFragment();
								tag = "NewOnboarding";
							}
							break;
						}
						case FRAGMENT_LOGIN_FORM:
						{
							EtvLoginFragment fLoginForm = new EtvLoginFragment();
							fragment = fLoginForm;
							tag = "Login";
							break;
						}
						case FRAGMENT_AUTH:
						{
							fragment = new EtvAuthFragment();
							tag = "Auth";
							// When the login form is on top, the auth fragment replaces what is in
							// the container instead of stacking over it. It is still pushed, so
							// back returns to the login form.
							if (topEntry != null && topEntry.getName().equals("Login"))
							{
								shouldReplace = true;
							}
							break;
						}
						case FRAGMENT_ONBOARDING:
						{
							fragment = new EtvOnboardingFragment();
							tag = "Onboarding";
							break;
						}
						case FRAGMENT_SETTINGS:
						{
							fragment = new EtvSettingsFragment();
							tag = "Settings";
							break;
						}
						case FRAGMENT_LOGIN_CAROUSEL:
						{
							fragment = new EtvLoginCarouselFragment();
							tag = "LoginCarousel";
							break;
						}
						case FRAGMENT_DOWNLOAD:
						{
							fragment = new EtvDownloadFragment();
							tag = "Download";
							break;
						}
						case FRAGMENT_SUGGESTION_MODAL:
						{
							EtvSuggestionFragment modal = new EtvSuggestionFragment();
							fragment = modal;
							tag = "Suggestion";
							break;
						}
					}
					if (fragment != null)
					{
						Fragment duplicate = fm.findFragmentByTag(tag);
						// Fragments are matched by tag, so a second request for the same tag is
						// dropped while the first is still attached. Channel is exempt, so every
						// channel request adds a new fragment. Home and New Home share the tag
						// "Home", so either one blocks the other.
						if (duplicate == null || msg.arg1 == MessageHandler.FRAGMENT_CHANNEL)
						{
							Log.v("ETVMainActivity", String.format("Received Fragment request for \"%s\".", tag));
							// The instanceof test also rejects null. Any other obj type leaves the
							// fragment without arguments.
							if (msg.obj != null && msg.obj instanceof Bundle)
							{
								fragment.setArguments((Bundle)msg.obj);
							}
							FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
							if (msg.arg2 == FRAGMENT_TRANSITION_BOTTOM) {
								transaction.setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom, R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
							} else if (msg.arg2 == FRAGMENT_TRANSITION_LEFT) {
								transaction.setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_left);
							} else if (msg.arg2 == FRAGMENT_TRANSITION_RIGHT) {
								transaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_right, R.anim.slide_in_from_right, R.anim.slide_out_to_right);
							}
							if (shouldReplace) {
								transaction.replace(R.id.mainContainer, fragment, tag);
							} else {
								transaction.add(R.id.mainContainer, fragment, tag);
							}
							if (addToBackStack)
							{
								transaction.addToBackStack(tag);
							}
							transaction.commit();
						} else {
							ETVApplication.log("ETVMainActivity", "Transaction aborted due to duplicate fragment on stack.");
						}
					}
					break;
				}
				// Navigate to previous fragment.
				case MESSAGE_TYPE_2:
				{
					if (mActivity != null)
					{
						// Go back unless the request names New Onboarding and New Onboarding is
						// not on top. Messages built with obtainMessage(what) alone carry arg1 0,
						// so they always go back.
						if (topEntry == null || msg.arg1 != FRAGMENT_NEW_ONBOARDING || topEntry.getName().equals("NewOnboarding"))
						{
							mActivity.onBackPressed();
						}
					}
					break;
				}
				// Clear the Back Stack.
				case MESSAGE_TYPE_3:
				{
					if (mActivity != null)
					{
						// The pops run synchronously until the count reaches 0. The transaction
						// begun before them is committed with no operations.
						FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
						while(mActivity.getSupportFragmentManager().getBackStackEntryCount()>0)
						{
							mActivity.getSupportFragmentManager().popBackStackImmediate();
						}
						transaction.commit();
						if (mActivity.getSupportFragmentManager().findFragmentByTag("Home") == null) {
							// Home is not kept on the back stack, so it may survive the pops. It
							// is re-added only when no fragment tagged "Home" exists. The request
							// is queued and runs after this message finishes.
							sendMessage(obtainMessage(MESSAGE_TYPE_1, FRAGMENT_HOME, 0));
						}
					}
					break;
				}
				// Reset the back stack and start the given channel.
				case MESSAGE_TYPE_4:
				{
					if (mActivity != null)
					{
						FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
						while(mActivity.getSupportFragmentManager().getBackStackEntryCount()>0)
						{
							mActivity.getSupportFragmentManager().popBackStackImmediate();
						}
						transaction.commit();
						// msg.obj must be a Bundle from ETVChannelInfo.toBundle(). The same Bundle
						// is forwarded unchanged as the channel fragment's arguments, which slides
						// in from the right.
						ETVChannelInfo channelInfo = ETVChannelInfo.fromBundle((Bundle) msg.obj);
						ETVApplication.log("ETVMainActivity", String.format("Message to change channel to %s (%s).",
								channelInfo.getTitle(),
								channelInfo.getId()));
						sendMessage(obtainMessage(MESSAGE_TYPE_1, MessageHandler.FRAGMENT_CHANNEL, MessageHandler.FRAGMENT_TRANSITION_RIGHT, msg.obj));
					}
					break;
				}
			}
		}
		
		
	}

    private class MessageReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Intents without extras, or with messageType missing or 0, are ignored. Only type 1
            // is handled.
            if (intent.getExtras() != null && intent.getIntExtra("messageType", 0) != 0)
            {
                switch(intent.getIntExtra("messageType", 0))
                {
                    // A download has completed.
                    case 1:
                    {
                        // Both counts default to 0 when their extras are absent.
                        int completedDownloads = intent.getIntExtra("completed_downloads", 0);
                        int totalDownloads = intent.getIntExtra("num_downloads", 0);
                        ETVApplication.log("ETVMainActivity",
                                String.format("Received a notification that download %d of %d is completed", completedDownloads,
                                        totalDownloads));
                        EtvDownloadService.downloadCompleted(completedDownloads, totalDownloads);
                        break;
                    }
                }
            }
        }
    }

}
