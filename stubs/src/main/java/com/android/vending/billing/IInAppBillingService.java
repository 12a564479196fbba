package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Stand-in for Google Play's in-app billing service interface (version 3), the service bound by
 * the intent "com.android.vending.billing.InAppBillingService.BIND": the calls EtvPurchaseManager
 * makes. Answers carry "RESPONSE_CODE" (0 OK, 1 user cancelled, 3 billing unavailable, 8 item not
 * owned) and the bundle keys of the real service.
 */
public interface IInAppBillingService {
	int isBillingSupported(int pApiVersion, String pPackageName, String pType) throws RemoteException;

	Bundle getSkuDetails(int pApiVersion, String pPackageName, String pType, Bundle pSkusBundle) throws RemoteException;

	Bundle getBuyIntent(int pApiVersion, String pPackageName, String pSku, String pType, String pDeveloperPayload) throws RemoteException;

	Bundle getPurchases(int pApiVersion, String pPackageName, String pType, String pContinuationToken) throws RemoteException;

	int consumePurchase(int pApiVersion, String pPackageName, String pPurchaseToken) throws RemoteException;

	abstract class Stub {
		/**
		 * Gives the service behind the binder that bindService handed over. Robolectric, the host
		 * here, connects a service it cannot start with no binder, so the binder is not read: the
		 * stand-in service of this process answers.
		 */
		public static IInAppBillingService asInterface(IBinder pBinder) {
			// A null binder still yields a service here, whereas the generated asInterface returns
			// null; every instance shares the same static store.
			return new InAppBillingService();
		}
	}
}
