package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Stand-in for the Facebook SDK 3.x native share dialog. It can be presented when the Facebook app
 * (package FACEBOOK_PACKAGE) is installed; present() sends the share to that app with
 * startActivityForResult (ACTION_SEND, the link as EXTRA_TEXT, the builder's values as extras),
 * and the app's result reaches the code through UiLifecycleHelper.onActivityResult. The result's
 * extras EXTRA_DID_COMPLETE, EXTRA_COMPLETION_GESTURE and EXTRA_POST_ID are read by the static
 * getters.
 */
public class FacebookDialog {
	public static final String FACEBOOK_PACKAGE = "com.facebook.katana";
	public static final int REQUEST_CODE = 0xfb0;
	public static final String EXTRA_DID_COMPLETE = "didComplete";
	public static final String EXTRA_COMPLETION_GESTURE = "completionGesture";
	public static final String EXTRA_POST_ID = "postId";

	private final Activity mActivity;
	private final Bundle mParameters;

	private FacebookDialog(Activity pActivity, Bundle pParameters) {
		mActivity = pActivity;
		mParameters = pParameters;
	}

	/**
	 * The features a share dialog may need.
	 */
	public enum ShareDialogFeature {
		SHARE_DIALOG
	}

	/**
	 * Told the result of a presented dialog.
	 */
	public interface Callback {
		void onComplete(PendingCall pPendingCall, Bundle pData);

		void onError(PendingCall pPendingCall, Exception pError, Bundle pData);
	}

	/**
	 * A presented dialog waiting for its result.
	 */
	public static class PendingCall {
		private final int mRequestCode;

		PendingCall(int pRequestCode) {
			mRequestCode = pRequestCode;
		}

		public int getRequestCode() {
			return mRequestCode;
		}
	}

	/**
	 * Builds a share of a link.
	 */
	public static class ShareDialogBuilder {
		private final Activity mActivity;
		private final Bundle mParameters = new Bundle();

		public ShareDialogBuilder(Activity pActivity) {
			mActivity = pActivity;
		}

		public ShareDialogBuilder setLink(String pLink) {
			mParameters.putString("link", pLink);
			return this;
		}

		public ShareDialogBuilder setName(String pName) {
			mParameters.putString("name", pName);
			return this;
		}

		public ShareDialogBuilder setDescription(String pDescription) {
			mParameters.putString("description", pDescription);
			return this;
		}

		public ShareDialogBuilder setPicture(String pPicture) {
			mParameters.putString("picture", pPicture);
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog(mActivity, mParameters);
		}
	}

	/**
	 * The features asked for are ignored here, and only the installed package is checked; the
	 * Facebook SDK also checks that the installed app's version supports those features.
	 */
	public static boolean canPresentShareDialog(Context pContext, ShareDialogFeature... pFeatures) {
		try {
			pContext.getPackageManager().getPackageInfo(FACEBOOK_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public PendingCall present() {
		Intent share = new Intent(Intent.ACTION_SEND).setPackage(FACEBOOK_PACKAGE).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, mParameters.getString("link")).putExtras(mParameters);
		mActivity.startActivityForResult(share, REQUEST_CODE);
		return new PendingCall(REQUEST_CODE);
	}

	public static boolean getNativeDialogDidComplete(Bundle pResult) {
		return pResult.getBoolean(EXTRA_DID_COMPLETE);
	}

	public static String getNativeDialogCompletionGesture(Bundle pResult) {
		return pResult.getString(EXTRA_COMPLETION_GESTURE);
	}

	public static String getNativeDialogPostId(Bundle pResult) {
		return pResult.getString(EXTRA_POST_ID);
	}
}
