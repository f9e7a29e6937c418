/*
 * Checks MySharedPreference under Robolectric after initSharedPref binds it to the application
 * before each test: order ids are upper-cased and joined with '+', consumed item lists drop empty
 * entries, and the reward counter reads 0 until set and is stored under its own key.
 */
package com.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MySharedPreferenceTest {

	@Before
	public void init() {
		MySharedPreference.initSharedPref(RuntimeEnvironment.getApplication());
	}

	@Test
	public void orderIdsAreJoinedUpperCasedAndReadBack() {
		MySharedPreference.updateOrderIds("ab");
		MySharedPreference.updateOrderIds("cd");
		assertEquals(Arrays.asList("AB", "CD"), MySharedPreference.getOrderIds());
		assertEquals("AB+CD", MySharedPreference.getOrderIdsAsString());
	}

	@Test
	public void unconsumedItemsRoundTripSkippingEmptyEntries() {
		assertTrue(MySharedPreference.getConsumedItems().isEmpty());
		MySharedPreference.updateConsumedItems(new ArrayList<String>(Arrays.asList("a", "", "b")));
		assertEquals(Arrays.asList("a", "b"), MySharedPreference.getConsumedItems());
	}

	@Test
	public void rewardCounterIsStoredUnderItsKey() {
		assertEquals(0, MySharedPreference.getRewardCounter());
		MySharedPreference.setRewardCounter(3);
		assertTrue(MySharedPreference.contains(MySharedPreference.rewardCounter));
		assertEquals(3, MySharedPreference.getRewardCounter());
	}
}
