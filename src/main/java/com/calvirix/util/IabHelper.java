/*
 * Wraps version 3 of the Play Store billing service for one app context. startSetup binds the
 * service and sets mSetupDone only when it supports in-app items; before that, launchPurchaseFlow
 * reports billing unavailable and queryOwned returns an empty list. A purchase spans two calls:
 * launchPurchaseFlow stores the request code and listener, and handleActivityResult, fed the
 * activity's result, hands the parsed purchase to that listener and clears it. Outcomes are
 * IabResult values carrying service codes (0 and up) or the helper's negative codes, which
 * getResponseDesc turns into text.
 */
package com.calvirix.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the Play Store's in-app billing service (version 3): binds it, launches the purchase
 * screen, reads its answer, lists what is owned and consumes it. Every outcome is reported with an
 * IabResult.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// the helper's own codes
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	/**
	 * Indexed by service response code, so code 4 maps to "Item unavailable"; getResponseDesc
	 * reads it only for codes 0 to length minus one.
	 */
	private static final String[] RESPONSE_DESCRIPTIONS = { "OK", "User Canceled", "Unknown",
			"Billing Unavailable", "Item unavailable", "Developer Error", "Error",
			"Item Already Owned", "Item not owned" };

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, JSONObject purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(JSONObject purchase, IabResult result);
	}

	/**
	 * The application context taken in the constructor, so the helper holds no activity.
	 */
	private final Context mContext;
	private IInAppBillingService mService;
	private boolean mSetupDone = false;
	/**
	 * Set only once a purchase screen is launched; handleActivityResult matches results against
	 * them, and a null listener means no purchase is pending.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * The listener is called from onServiceConnected after the support check, or directly here
	 * when binding cannot start.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Binding with a set package restricts the bind to the Play Store app.
		bind.setPackage("com.android.vending");
		ServiceConnection connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				try {
					// 3 is the billing API version and "inapp" the item type; the same pair goes
					// to every service call below.
					int response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
					// Only response 0 counts as done; any other code reaches the listener
					// unchanged, e.g. 3 is reported with code 3 and "Billing v3 not supported.".
					mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
					listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Billing v3 not supported."));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Checking billing support failed."));
				}
			}

			// After the service goes away, mSetupDone is false, so purchases report billing
			// unavailable and queryOwned returns an empty list.
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
				mSetupDone = false;
			}
		};
		// no store on the device: nothing answers the bind
		if (mContext.getPackageManager().queryIntentServices(bind, 0).isEmpty()
				|| !mContext.bindService(bind, connection, Context.BIND_AUTO_CREATE)) {
			// Also reached when bindService returns false; in both cases onServiceConnected does
			// not run, so setup is reported here instead.
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {
		// Reported synchronously through the listener, with no screen shown.
		if (!mSetupDone) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "In-app billing is not set up."), null);
			return;
		}
		try {
			Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", payload);
			int response = buy.getInt("RESPONSE_CODE");
			// Any non-zero code, e.g. 7 for an item already owned, stops here and reaches the
			// listener as is.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
				return;
			}
			// Stored only once the buy intent is valid, so handleActivityResult ignores results
			// while no screen is up.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			PendingIntent screen = buy.getParcelable("BUY_INTENT");
			// The answer arrives in the activity's onActivityResult under requestCode and must be
			// passed on to handleActivityResult.
			activity.startIntentSenderForResult(screen.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (RemoteException e) {
			// Clears any listener set above, so no later result is reported to it.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase."), null);
		} catch (IntentSender.SendIntentException e) {
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		}
	}

	/**
	 * Reads the purchase screen's answer. Returns false when the result is not the pending purchase's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with another request code, or with no purchase pending, are left to the caller.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		// The listener is taken and cleared before it is called, so a purchase is reported at most
		// once even if a result arrives again.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		// A missing RESPONSE_CODE extra counts as 0; missing data counts as
		// IABHELPER_BAD_RESPONSE.
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		// With null data the response is -1002, so RESULT_OK falls through to the last branch.
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			try {
				listener.onIabPurchaseFinished(new IabResult(response, "Success"), new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA")));
			} catch (JSONException | NullPointerException e) {
				// Absent purchase data makes the JSONObject constructor throw
				// NullPointerException, handled here like malformed JSON.
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// RESULT_CANCELED reports IABHELPER_USER_CANCELLED whatever code the store sent.
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			// e.g. RESULT_OK with code 6 reports code 6 and "Purchase failed.".
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed."), null);
		}
		// True for every matched result, whatever its outcome.
		return true;
	}

	/** What the user owns and has not consumed yet. */
	public List<JSONObject> queryOwned() throws RemoteException, JSONException {
		List<JSONObject> owned = new ArrayList<JSONObject>();
		if (!mSetupDone) {
			return owned;
		}
		// The null continuation token requests the first page of owned items; only that page is
		// read.
		Bundle purchases = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
		ArrayList<String> data = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		// A missing list counts as nothing owned; a malformed entry throws JSONException out of
		// the method and drops the rest.
		for (int i = 0; data != null && i < data.size(); i++) {
			owned.add(new JSONObject(data.get(i)));
		}
		return owned;
	}

	/**
	 * Consumes by the purchase's purchaseToken; the listener gets the same purchase object whether
	 * the service accepts or refuses, throws RemoteException, or the token is missing.
	 */
	public void consume(JSONObject purchase, OnConsumeFinishedListener listener) {
		try {
			int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getString("purchaseToken"));
			listener.onConsumeFinished(purchase, new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Consumed." : "Error consuming."));
		} catch (RemoteException e) {
			listener.onConsumeFinished(purchase, new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming."));
		} catch (JSONException e) {
			listener.onConsumeFinished(purchase, new IabResult(IABHELPER_BAD_RESPONSE, "Purchase has no token."));
		}
	}

	/** Names the service's response codes and the helper's own. */
	public static String getResponseDesc(int code) {
		// Codes 0 to 8 index the table; negative codes and codes from 9 up go to the switch.
		if (code >= 0 && code < RESPONSE_DESCRIPTIONS.length) {
			return RESPONSE_DESCRIPTIONS[code];
		}
		switch (code) {
		case IABHELPER_REMOTE_EXCEPTION:
			return "Remote exception during operation";
		case IABHELPER_BAD_RESPONSE:
			return "Bad response received";
		case IABHELPER_SEND_INTENT_FAILED:
			return "Send intent failed";
		case IABHELPER_USER_CANCELLED:
			return "User cancelled";
		default:
			// An unknown code is logged and returned with its number, e.g. 12 gives "12:Unknown".
			Log.d("IabHelper", "unknown response code " + code);
			return code + ":Unknown";
		}
	}
}
