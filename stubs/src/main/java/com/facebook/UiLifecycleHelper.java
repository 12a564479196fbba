package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

/**
 * Stand-in for the Facebook SDK 3.x lifecycle helper. It makes the active session and hands the
 * result of the tracked share dialog to the callback: a result with the dialog's request code and
 * RESULT_OK completes it, any other result code ends in onError with a
 * FacebookOperationCanceledException. The other lifecycle calls have nothing to do here.
 */
public class UiLifecycleHelper {
	private FacebookDialog.PendingCall mPendingCall;

	/**
	 * The activity and the callback are ignored here, so no session change is ever reported; the
	 * Facebook SDK's helper keeps them to follow the active session and tell the callback of its
	 * state changes.
	 */
	public UiLifecycleHelper(Activity pActivity, Session.StatusCallback pCallback) {
	}

	public void onCreate(Bundle pSavedInstanceState) {
		if (Session.mActiveSession == null) {
			Session.mActiveSession = new Session();
		}
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onSaveInstanceState(Bundle pOutState) {
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall pPendingCall) {
		mPendingCall = pPendingCall;
	}

	public void onActivityResult(int pRequestCode, int pResultCode, Intent pData, FacebookDialog.Callback pCallback) {
		if (mPendingCall != null && pRequestCode == mPendingCall.getRequestCode()) {
			FacebookDialog.PendingCall pendingCall = mPendingCall;
			mPendingCall = null;
			Bundle data = pData == null || pData.getExtras() == null ? new Bundle() : pData.getExtras();
			if (pResultCode == Activity.RESULT_OK) {
				pCallback.onComplete(pendingCall, data);
			} else {
				pCallback.onError(pendingCall, new FacebookOperationCanceledException("share dialog cancelled"), data);
			}
		}
	}
}
