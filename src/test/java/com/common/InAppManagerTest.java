/*
 * Tests InAppManager's purchase flow against a StandInStore bound as the billing service.
 * bindStore registers the billing bind intent and makes binding it hand back the store, then
 * initInApp binds and idling the main looper lets the connection finish. A shadow records each
 * item handed to the game, so tests can check that a paid item is given exactly once, an unpaid
 * one never, and that without a bound store the user sees that billing is unavailable.
 */
package com.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.StandInStore;
import com.calvirix.util.IabResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Installs ShadowInAppManager, so nativeRewardUserForInAppPurchase only records its item.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InAppManagerTest.ShadowInAppManager.class)
public class InAppManagerTest {
	private Activity activity;
	private StandInStore store;

	/* records what the game is given */
	@Implements(InAppManager.class)
	public static class ShadowInAppManager {
		/**
		 * Static, shared by every test and cleared in start.
		 */
		static final List<Integer> given = new ArrayList<Integer>();

		@Implementation
		protected static void nativeRewardUserForInAppPurchase(int item) {
			given.add(item);
		}
	}

	@Before
	public void start() {
		ShadowInAppManager.given.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/* the Play Store, here the stand-in store, answers the billing bind */
	public static StandInStore bindStore(Application app) {
		StandInStore store = new StandInStore(app);
		// The intent must carry the billing action and package for the lookup and the bind below
		// to match it.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// Without a resolving service the package manager finds nothing to bind and billing stays
		// unavailable.
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = "BillingService";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		// Binding this intent connects to the given component and returns the store as its binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "BillingService"), store);
		return store;
	}

	private void setUpWithStore() {
		// The store must be bound before initInApp, which binds during init; the no-store test
		// skips this step.
		store = bindStore(activity.getApplication());
		InAppManager.initInApp(activity);
		// Delivers the service connection posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/* the purchase screen's answer reaches the activity, which hands it on as root does */
	private void answerPurchaseScreen() throws Exception {
		// The store's answer to the purchase screen: a result code and an Intent, as an activity
		// result would carry them.
		Object[] answer = store.purchaseScreenAnswer();
		// Both calls root makes on an activity result are repeated here in its order; the helper
		// must report the result as handled.
		InAppManager.onActivityResult(InAppManager.PURCHASE_REQUEST_CODE, (Integer) answer[0], (Intent) answer[1]);
		assertTrue(InAppManager.mHelper.handleActivityResult(InAppManager.PURCHASE_REQUEST_CODE, (Integer) answer[0], (Intent) answer[1]));
	}

	@Test
	public void paidPurchaseIsRecordedConsumedAndGivenOnce() throws Exception {
		setUpWithStore();
		store.payNextPurchase();
		// Item 2 asks the store for the product id ending in 2.
		InAppManager.startInAppPurchaseWithSku(2);
		assertEquals("YOUR_PRODUCT_ID_2", store.pendingSku());
		answerPurchaseScreen();
		// The paid order's id is recorded, the item is consumed so nothing stays owned or pending
		// consumption, and item 2 is given once.
		assertEquals(Arrays.asList("GPA.STANDIN-1"), MySharedPreference.getOrderIds());
		assertTrue(MySharedPreference.getConsumedItems().isEmpty());
		assertEquals(0, store.ownedCount());
		assertEquals(Arrays.asList(2), ShadowInAppManager.given);
		// A second result for the same request code is not handled, so a repeated answer cannot
		// pay twice.
		assertEquals(false, InAppManager.mHelper.handleActivityResult(InAppManager.PURCHASE_REQUEST_CODE, Activity.RESULT_OK, new Intent()));
	}

	@Test
	public void unpaidPurchaseEndsCancelledAndGivesNothing() throws Exception {
		setUpWithStore();
		InAppManager.startInAppPurchaseWithSku(1);
		assertEquals("YOUR_PRODUCT_ID_1", store.pendingSku());
		answerPurchaseScreen();
		assertTrue(MySharedPreference.getOrderIds().isEmpty());
		assertTrue(ShadowInAppManager.given.isEmpty());
		// Without payment the answer ends as a cancelled purchase: no order id, nothing given, and
		// an alert carrying the result message.
		assertEquals("Purchase failed: User canceled. (response: User cancelled)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void withNoStoreBillingIsUnavailableAndTheUserIsTold() {
		// No store is bound, so setup fails and a later purchase only raises a shown alert about
		// billing.
		InAppManager.initInApp(activity);
		InAppManager.startInAppPurchaseWithSku(1);
		assertTrue(ShadowInAppManager.given.isEmpty());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Billing Unavailable"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void itemLeftOwnedIsConsumedBeforeTheNextPurchase() throws Exception {
		setUpWithStore();
		store.payNextPurchase();
		InAppManager.startInAppPurchaseWithSku(3);
		// The answer is taken but never handed back, so the paid item stays owned by the store.
		store.purchaseScreenAnswer();
		assertEquals(1, store.ownedCount());
		// Consuming before the next purchase finds the owned item, consumes it and gives item 3.
		InAppManager.sendConsumptionRequestBeforePurchase();
		assertEquals(0, store.ownedCount());
		assertEquals(Arrays.asList(3), ShadowInAppManager.given);
	}

	@Test
	public void resultMessageIsTheDescriptionOrTheMessageWithIt() {
		// A blank message gives the response description alone; any other message gets "
		// (response: description)" appended; code 4 with a null message still counts as failure.
		assertEquals("Item Already Owned", new IabResult(7, "  ").getMessage());
		assertEquals("Sold out (response: Item unavailable)", new IabResult(4, "Sold out").getMessage());
		assertTrue(new IabResult(4, null).isFailure());
	}
}
