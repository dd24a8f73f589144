/*
 * Wraps the bound in-app billing service for in-app items. startSetup binds the service and
 * reports through its listener whether billing is supported; it must succeed before the other
 * operations, which call mService directly. launchPurchaseFlow, queryInventoryAsync, consumeAsync
 * and dispose each claim the shared mAsyncOperation flag through flagStartAsync, so starting one
 * while another holds it throws IabAsyncInProgressException. Query and consume run on a new thread
 * and post their answer to the main looper, where the flag is cleared just before the listener
 * runs; the purchase flow holds the flag until handleActivityResult receives its result. Purchases
 * handed to listeners have first passed verifiedPurchase.
 */
package com.lanrovio.common.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to Google Play's billing service: one asynchronous operation at a time, each working off
 * the main thread and answering on it. Every purchase must carry the store's SHA1withRSA
 * signature, checked against the public key given to the constructor.
 */
public class IabHelper {
	/**
	 * Codes 0 and 3 are the billing service's own; the negative codes are produced here for remote
	 * or intent failures, bad replies, failed signatures, cancelled flows and missing tokens.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String ITEM_TYPE_INAPP = "inapp";
	static final int API_VERSION = 3;

	String mDebugTag = "IabHelper";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/**
	 * Thrown by flagStartAsync with a message naming both the refused operation and the one still
	 * running.
	 */
	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Bound to the main looper, so anything posted here runs on the main thread whichever thread
	 * posts it.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Null until onServiceConnected, and set back to null on disconnect or dispose.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Name of the operation in progress, or null when idle; changed only inside the synchronized
	 * flagStartAsync and flagEndAsync.
	 */
	private String mAsyncOperation;
	/**
	 * Request code and listener of the pending purchase flow; handleActivityResult matches on the
	 * code and needs a non-null listener, which it clears so each flow is answered at most once.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// Keeps the application context so that binding and unbinding don't depend on the lifetime
		// of whichever Activity created the helper.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	/**
	 * Binds the billing service and checks that it sells in-app items.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Android calls these connection callbacks on the main thread; the setup listener hears
		// from onServiceConnected only when binding went through.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					// A failed remote call is reported as IABHELPER_REMOTE_EXCEPTION (-1001)
					// instead of a service code.
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				listener.onIabSetupFinished(new IabResult(response, "Setting up in-app billing"));
			}
		};
		// Naming the package keeps the intent explicit, which bindService requires on recent
		// Android releases.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// When no service answers the intent or binding is refused, the listener gets code 3 at
		// once on the caller's thread, and the connection is dropped so dispose won't try to
		// unbind it.
		if (mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()
				|| !mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device"));
		}
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData) throws IabAsyncInProgressException {
		// Every early exit below ends the flag before calling the listener, so that listener may
		// start another operation.
		flagStartAsync("launchPurchaseFlow");
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				flagEndAsync();
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored only after the service returned OK and before the sender starts, so
			// handleActivityResult can recognise the result.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// From here the flag stays held until the host activity passes the result on to
			// handleActivityResult.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (RemoteException | IntentSender.SendIntentException e) {
			flagEndAsync();
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to launch the purchase flow: " + e), null);
		}
	}

	/**
	 * Takes the result of a purchase flow started by launchPurchaseFlow; any other result is left
	 * to its owner and false is returned.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for other request codes, or when no purchase is pending, such as a repeat
		// of a result already handled.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		// The flag is cleared before the listener runs so that it can, for example, call
		// consumeAsync on the new purchase.
		flagEndAsync();
		// A missing intent becomes -1002; an intent without a RESPONSE_CODE extra counts as 0.
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		Purchase purchase = null;
		IabResult result;
		// The activity result is checked first: resultCode RESULT_CANCELED with response 0 gives
		// -1005, while RESULT_OK with response 3 gives 3 and "Problem purchasing item".
		if (resultCode != Activity.RESULT_OK) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase canceled");
		} else if (response != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(response, "Problem purchasing item");
		} else {
			purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
			result = purchase == null ? new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed")
					: new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Lists the owned in-app items; one that fails the signature check fails the whole query.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		// The inventory is handed to the listener even on failure, so it may hold purchases
		// verified on pages read before the failure.
		flagStartAsync("refresh inventory");
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inv = new Inventory();
				final IabResult result = queryPurchases(inv);
				answerOnMainThread(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}).start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
			throws IabAsyncInProgressException {
		flagStartAsync("consume");
		new Thread(new Runnable() {
			@Override
			public void run() {
				final IabResult result = consume(purchase);
				answerOnMainThread(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/**
	 * Unbinds the service; the helper takes no further calls.
	 */
	public void dispose() throws IabAsyncInProgressException {
		// Claims the flag and never releases it, so every later async call throws; if another
		// operation still holds the flag this throws instead and the service stays bound.
		flagStartAsync("dispose");
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	private IabResult queryPurchases(Inventory inv) {
		String continueToken = null;
		try {
			// Paging starts with a null token and repeats while the service returns a non-empty
			// continuation token.
			do {
				Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
				int response = owned.getInt(RESPONSE_CODE);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					return new IabResult(response, "Error refreshing inventory");
				}
				ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The two lists are parallel: the signature at index i belongs to the purchase
				// data at index i.
				for (int i = 0; i < purchaseData.size(); i++) {
					Purchase purchase = verifiedPurchase(purchaseData.get(i), signatures.get(i));
					if (purchase == null) {
						// One bad signature ends the whole query with -1003 and skips the
						// remaining items and pages.
						return new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
					}
					inv.addPurchase(purchase);
				}
				continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (!TextUtils.isEmpty(continueToken));
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory");
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful");
	}

	private IabResult consume(Purchase purchase) {
		String sku = purchase.getSku();
		// Without a token the service isn't called and -1007 is returned.
		if (TextUtils.isEmpty(purchase.getToken())) {
			return new IabResult(IABHELPER_MISSING_TOKEN, "Purchase is missing a token for sku " + sku);
		}
		try {
			int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
			// The service's code is passed through unchanged; only the message prefix depends on
			// whether it is 0.
			return new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed sku " : "Error consuming sku ") + sku);
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + sku);
		}
	}

	/**
	 * The purchase when the store's signature of its data checks out against the public key, else
	 * null (no data, no signature, a bad key or a wrong signature).
	 */
	private Purchase verifiedPurchase(String purchaseData, String signature) {
		if (purchaseData == null || signature == null) {
			return null;
		}
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			// The key is decoded and parsed anew on every call; a malformed key throws and is
			// caught below.
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(purchaseData.getBytes());
			// Only a matching signature builds a Purchase from the raw data string; anything
			// thrown on the way, including by that constructor, ends up as null.
			return sig.verify(Base64.decode(signature, Base64.DEFAULT)) ? new Purchase(purchaseData) : null;
		} catch (Exception e) {
			Log.e(mDebugTag, "Purchase not verified: " + e);
			return null;
		}
	}

	private void answerOnMainThread(final Runnable answer) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Clearing the flag before the answer lets the listener start the next operation
				// straight away.
				flagEndAsync();
				answer.run();
			}
		});
	}

	/**
	 * The check and the set happen under one lock, so two threads can't both claim the flag; e.g.
	 * consume during a query throws "Can't start consume while refresh inventory is in progress".
	 */
	private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
		if (mAsyncOperation != null) {
			throw new IabAsyncInProgressException("Can't start " + operation + " while " + mAsyncOperation + " is in progress");
		}
		mAsyncOperation = operation;
	}

	private synchronized void flagEndAsync() {
		mAsyncOperation = null;
	}
}
