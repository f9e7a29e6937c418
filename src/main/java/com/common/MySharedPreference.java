/*
 * Stores app state in one private SharedPreferences file held in a static field: a pro flag, a
 * reward counter, a current item id, a comma-joined item list and a "#::#"-joined list of
 * uppercased order ids. initSharedPref must run before any other method, because each one reads or
 * edits that field. Each setter uses commit, which writes synchronously, so the value is saved
 * when the setter returns.
 */
package com.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class MySharedPreference {

	/**
	 * Null until initSharedPref runs, and then shared by every caller in the process.
	 */
	private static SharedPreferences myPreference;

	public static final String iabOrderIds = "iab_order_ids";
	public static final String isApplicationTypePro = "is_app_pro";
	public static final String unConsumedItems = "unconsumed_items";
	public static final String rewardCounter = "reward_counter";
	public static final String currentItemKey = "current_sku_item";

	public static void initSharedPref(Context context) {
		myPreference = context.getSharedPreferences(
				GlobalVariables.PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public static boolean contains(String key) {
		return myPreference.contains(key);
	}

	// if it is true, application will be PRO
	public static void setIsApplicationPro(boolean isAppPro) {
		SharedPreferences.Editor editor = myPreference.edit();
		editor.putBoolean(isApplicationTypePro, isAppPro);
		editor.commit();
	}

	// if it is true, application will be PRO
	public static boolean isAppPro() {
		// Returns false when the flag has never been written.
		return myPreference.getBoolean(isApplicationTypePro, false);
	}

	public static int getRewardCounter() {
		return myPreference.getInt(rewardCounter, 0);

	}

	public static void setRewardCounter(int counter) {

		SharedPreferences.Editor editor = myPreference.edit();
		editor.putInt(rewardCounter, counter);
		editor.commit();
	}

	public static int getCurrentItemId() {
		return myPreference.getInt(currentItemKey, 0);

	}

	public static void setCurrentItemId(int itemId) {

		SharedPreferences.Editor editor = myPreference.edit();
		editor.putInt(currentItemKey, itemId);
		editor.commit();
	}

	public static ArrayList<String> getConsumedItems() {

		// An empty stored value splits into one empty string, which the check below drops, so
		// nothing stored gives an empty list; "a,,b" gives [a, b].
		String[] _items = myPreference.getString(unConsumedItems, "").split(",");
		ArrayList<String> al = new ArrayList<String>();

		for (int i = 0; i < _items.length; i++) {

			if (!_items[i].equals(""))
				al.add(_items[i]);

		}

		return al;

	}

	public static void updateConsumedItems(
			ArrayList<String> listOfConsumedItems) {

		// Joins with commas and no trailing one, so [a, b] becomes "a,b"; an empty list stores "".
		String _items = "";

		for (int i = 0; i < listOfConsumedItems.size(); i++) {

			_items += listOfConsumedItems.get(i);

			if (i < listOfConsumedItems.size() - 1)
				_items += ",";
		}

		System.out.println(" Update Consumed Items by user :: " + _items);

		SharedPreferences.Editor editor = myPreference.edit();
		editor.putString(unConsumedItems, _items);
		editor.commit();

	}

	// Order ids are stored joined by "#::#"; here they are joined by "+"
	public static String getOrderIdsAsString() {
		return myPreference.getString(iabOrderIds, "").replace("#::#", "+");
	}

	public static ArrayList<String> getOrderIds() {

		String[] orders = myPreference.getString(iabOrderIds, "").split(
				"#::#");
		ArrayList<String> alOfOrders = new ArrayList<String>();

		for (int i = 0; i < orders.length; i++) {

			// Entries come back uppercased, the same form updateOrderIds stores.
			if (!orders[i].equals(""))
				alOfOrders.add(orders[i].toUpperCase());

		}

		return alOfOrders;

	}

	public static void updateOrderIds(String orderId) {

		String delimiter = "#::#";

		// The delimiter is left out for the first id so the stored string never starts with
		// "#::#"; storing ab and then cd gives "AB#::#CD", and a repeated id is appended again.
		if (myPreference.getString(iabOrderIds, "").equals(""))
			delimiter = "";

		String _str = myPreference.getString(iabOrderIds, "") + delimiter
				+ orderId.toUpperCase();

		SharedPreferences.Editor editor = myPreference.edit();
		editor.putString(iabOrderIds, _str);
		editor.commit();

	}

}
