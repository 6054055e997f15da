/*
 * Describes the credit packs: ITEMS lists them largest first, the two largest also form
 * ITEMS_REMOVE_ADS, and prices and credit amounts are looked up by product id in static maps.
 * Descriptions stay null until UpdateItemsDecription reads them from resources.
 */
package com.soltenia.speedx.store;

import android.content.Context;

import com.gamelion.speedx3d.R;

import java.util.HashMap;

/**
 * The credit packs sold in the shop, largest first.
 */
public class StoreItems {

	public static class Item {
		private String id;
		private int nameResId;
		private int descriptionResId;
		private String description;

		/**
		 * Leaves every field unset, so getId, getPrice and getDescription return null.
		 */
		public Item() {
		}

		Item(String id, int nameResId, int descriptionResId) {
			this.id = id;
			this.nameResId = nameResId;
			this.descriptionResId = descriptionResId;
		}

		public String getId() {
			return id;
		}

		public String getName(Context context) {
			return nameResId == 0 ? null : context.getString(nameResId);
		}

		public String getDescription(Context context) {
			// Ignores the context and returns what UpdateItemsDecription last stored, null before
			// that or for items without a description resource.
			return description;
		}

		public String getPrice(Context context) {
			return PACK_PRICE.get(id);
		}
	}

	public static final Item[] ITEMS = {
		new Item("credits_500", R.string.pack_500, R.string.pack_removes_ads),
		new Item("credits_200", R.string.pack_200, R.string.pack_removes_ads),
		new Item("credits_80", R.string.pack_80, 0),
		new Item("credits_25", R.string.pack_25, 0),
	};

	/**
	 * Holds the same objects as the first two ITEMS, so descriptions filled in through ITEMS show
	 * here too.
	 */
	public static final Item[] ITEMS_REMOVE_ADS = { ITEMS[0], ITEMS[1] };

	public static final HashMap<String, String> PACK_PRICE = new HashMap<String, String>();
	public static final HashMap<String, Integer> CREDITS_IN_PACK = new HashMap<String, Integer>();

	static {
		PACK_PRICE.put("credits_500", "$19.99");
		PACK_PRICE.put("credits_200", "$9.99");
		PACK_PRICE.put("credits_80", "$4.99");
		PACK_PRICE.put("credits_25", "$1.99");
		CREDITS_IN_PACK.put("credits_500", 500);
		CREDITS_IN_PACK.put("credits_200", 200);
		CREDITS_IN_PACK.put("credits_80", 80);
		CREDITS_IN_PACK.put("credits_25", 25);
	}

	public static boolean isAdFreeItem(String productId) {
		for (Item item : ITEMS_REMOVE_ADS) {
			// Matches by id: credits_200 counts as ad-free, credits_80 does not.
			if (item.id.equals(productId))
				return true;
		}
		return false;
	}

	public static void UpdateItemsDecription(Context context) {
		for (Item item : ITEMS) {
			// Zero means no description resource, so those items keep a null description.
			if (item.descriptionResId != 0)
				item.description = context.getString(item.descriptionResId);
		}
	}
}
