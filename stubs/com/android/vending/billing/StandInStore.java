/*
 * Stand-in for the Play Store's billing service: no store and no payment here. Its purchase
 * screen answers that the user cancelled, unless a test's own call to payNextPurchase() says
 * that the next purchase is paid. It keeps what was bought until that is consumed.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInStore extends IInAppBillingService.Stub {
    private final Context context;
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private boolean payNext;
    private String pendingSku;
    private String pendingPayload;
    private int orders;

    public StandInStore(Context context) {
        this.context = context;
    }

    /* the test's call: the next purchase is paid */
    public void payNextPurchase() {
        payNext = true;
    }

    public String pendingSku() {
        return pendingSku;
    }

    public int ownedCount() {
        return owned.size();
    }

    /* what the purchase screen answers for the pending purchase: {resultCode, data} */
    public Object[] purchaseScreenAnswer() throws JSONException {
        Intent data = new Intent();
        if (!payNext) {
            data.putExtra("RESPONSE_CODE", 1);
            return new Object[]{Activity.RESULT_CANCELED, data};
        }
        payNext = false;
        orders++;
        JSONObject purchase = new JSONObject().put("orderId", "GPA.STANDIN-" + orders).put("productId", pendingSku)
                .put("purchaseToken", "token-" + orders).put("purchaseState", 0).put("developerPayload", pendingPayload);
        owned.put(purchase.getString("purchaseToken"), purchase);
        data.putExtra("RESPONSE_CODE", 0);
        data.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
        // Signatures are empty strings here, while the Play Store signs each purchase.
        data.putExtra("INAPP_DATA_SIGNATURE", "");
        return new Object[]{Activity.RESULT_OK, data};
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only in-app items on API version 3 are supported here, and subscriptions are reported as
        // unsupported, unlike the Play Store.
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        pendingSku = sku;
        pendingPayload = developerPayload;
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, new Intent("com.android.vending.billing.PURCHASE"), 0));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // The type and the continuation token are ignored: every owned item comes back in one
        // page, and no continuation token is given, unlike the Play Store, which splits a long
        // list into pages.
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (JSONObject purchase : owned.values()) {
            data.add(purchase.toString());
            signatures.add("");
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }
}
