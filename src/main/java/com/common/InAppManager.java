/*
 * Sells items by number through IabHelper and gives each paid one to native game code. initInApp
 * must run first: it keeps the activity used for purchases and dialogs, prepares
 * MySharedPreference and starts billing setup. A successful purchase records its order id and adds
 * its sku to the list kept by MySharedPreference, then is consumed. Only a successful consume
 * removes that sku and calls the native reward with the item's 1-based number.
 * sendConsumptionRequestBeforePurchase retries consumption of whatever is still owned.
 */
package com.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import com.calvirix.util.IabHelper;
import com.calvirix.util.IabResult;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Sells the game's items: item N is GlobalVariables.IN_APP_PRODUCT_IDS' Nth id. A paid item is
 * consumed at once and then given to the game.
 */
public class InAppManager {
	public static final int PURCHASE_REQUEST_CODE = 10001;

	public static IabHelper mHelper;
	private static Activity activity;

	public static void initInApp(Activity act) {
		activity = act;
		MySharedPreference.initSharedPref(act);
		mHelper = new IabHelper(act);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d("InAppManager", "billing setup: " + result);
			}
		});
	}

	public static void startInAppPurchaseWithSku(int item) {
		MySharedPreference.setCurrentItemId(item);
		// item is 1-based: item 1 is IN_APP_PRODUCT_IDS[0], and 0 or a number above the array
		// length throws ArrayIndexOutOfBoundsException.
		mHelper.launchPurchaseFlow(activity, GlobalVariables.IN_APP_PRODUCT_IDS[item - 1],
				PURCHASE_REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
					public void onIabPurchaseFinished(IabResult result, JSONObject purchase) {
						if (result.isFailure()) {
							tellUser("Purchase failed: " + result.getMessage());
							return;
						}
						// The sku is stored before the consume call, so a failed consume leaves a
						// record of it.
						MySharedPreference.updateOrderIds(purchase.optString("orderId"));
						ArrayList<String> unconsumed = MySharedPreference.getConsumedItems();
						unconsumed.add(purchase.optString("productId"));
						MySharedPreference.updateConsumedItems(unconsumed);
						consume(purchase);
					}
				}, "");
	}

	/** Consumes what is still owned from an earlier purchase, giving it to the game. */
	public static void sendConsumptionRequestBeforePurchase() {
		try {
			// Each owned purchase is consumed in turn; a failed read is logged, and nothing is
			// consumed.
			for (JSONObject purchase : mHelper.queryOwned()) {
				consume(purchase);
			}
		} catch (Exception e) {
			Log.d("InAppManager", "owned items could not be read: " + e);
		}
	}

	/** The helper reads the purchase screen's answer (root hands it on too); here it is only logged. */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("InAppManager", "onActivityResult(" + requestCode + "," + resultCode + ")");
	}

	private static void consume(JSONObject purchase) {
		mHelper.consume(purchase, new IabHelper.OnConsumeFinishedListener() {
			public void onConsumeFinished(JSONObject purchase, IabResult result) {
				if (result.isFailure()) {
					tellUser("Your purchase could not be delivered: " + result.getMessage());
					return;
				}
				String sku = purchase.optString("productId");
				ArrayList<String> unconsumed = MySharedPreference.getConsumedItems();
				unconsumed.remove(sku);
				MySharedPreference.updateConsumedItems(unconsumed);
				// indexOf returns -1 for an sku not in the list, so the native side gets 0; the
				// third id gives 3.
				nativeRewardUserForInAppPurchase(Arrays.asList(GlobalVariables.IN_APP_PRODUCT_IDS).indexOf(sku) + 1);
			}
		});
	}

	private static void tellUser(String message) {
		new AlertDialog.Builder(activity).setMessage(message).setNeutralButton("OK", null).create().show();
	}

	private static native void nativeRewardUserForInAppPurchase(int item);
}
