/*
 * Lists free-credit offer entries ahead of the store's credit packs and routes a tap either to the
 * matching offer provider or to a purchase request. onStart decides which offer entries appear,
 * using four flags from the XML document that AppUpdater returns (cached in default shared
 * preferences) or else the cached values, plus a stored Facebook flag. It then rebuilds
 * additionalItems and the static additionalItemsCount and installs a fresh adapter. The adapter
 * puts the offer entries at the first positions and shifts the store items after them, so the
 * count must equal the vector's size whenever the list is drawn. The first dismissal saves a
 * stored flag and refreshes the main menu.
 */
package com.soltenia.speedx.dialogs;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soltenia.speedx.GLAdColony;
import com.soltenia.speedx.GLSupersonic;
import com.soltenia.speedx.GameActivity;
import com.soltenia.speedx.gamedata.Storage;
import com.soltenia.speedx.store.StoreHandler;
import com.soltenia.speedx.store.StoreItems;
import com.soltenia.speedx.store.StoreItems.Item;
import com.soltenia.speedx.update.AppUpdater;
import com.gamelion.speedx3d.R;
import com.tapjoy.TapjoyConnect;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A dialog allowing offer walls like TAPJOY to be used
 * in game.
 */
public class GetCreditsDialog extends SpeedxDialog
		implements OnItemClickListener {

	/**
	 * Static, so it is shared by every instance. It starts at 5, one for each possible offer
	 * entry, and onStart subtracts one for each entry it leaves out, so after onStart it equals
	 * additionalItems.size().
	 */
	private static int additionalItemsCount = 5;

	private ListView list;
	/**
	 * Filled by onStart in display order, and read by position in StoreItemsAdapter.getItem.
	 */
	private Vector<Item> additionalItems = new Vector<Item>();
	/**
	 * Empty anonymous Item subclasses that serve only as identity markers: onItemClick and getView
	 * recognise them with ==, never by id or name.
	 */
	private Item TAPJOY     = new Item() {};
	private Item ADCOLONY   = new Item() {};
	private Item SUPERSONIC_VIDEO = new Item() {};
	private Item SUPERSONIC = new Item() {};
	private Item FACEBOOK = new Item() {};

	public GetCreditsDialog(GameActivity context) {
		super(context, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before any adapter is built, because getView reads item descriptions.
		StoreItems.UpdateItemsDecription(getContext());
		
		DisplayMetrics dm = new DisplayMetrics();
		gameActivity.getWindowManager().getDefaultDisplay().
			getMetrics(dm);

		setTitle(gameActivity.getString(R.string.item_select_title));

		View content = getLayoutInflater().inflate(R.layout.coins_shop, null);
		list = (ListView) content.findViewById(R.id.list);
		
		list.setBackgroundColor(Color.rgb(0x22, 0x22, 0x22));
		// onStart installs another adapter after it recomputes the offer entries, so this one is
		// replaced before the dialog is used.
		gameActivity.runOnUiThread(new Runnable() {
			public void run() {
				list.setAdapter(new StoreItemsAdapter(StoreHandler.getItemList()));
			}	
		});
		
		list.setOnItemClickListener(this);
		
		// Screens wider than 420 px get 460 scaled units and others get 400; for example, a 480 px
		// screen at scaledDensity 1.5 gives (int)(460*1.5) = 690.
		if (dm.widthPixels > 420)
			setContent(content, (int)(460 * dm.scaledDensity));
		else
			setContent(content, (int)(400 * dm.scaledDensity));
		
		// INVISIBLE keeps the button's space in the layout, while GONE removes the icon entirely.
		findViewById(R.id.get_credits).setVisibility(View.INVISIBLE);
		findViewById(R.id.get_credits_icon).setVisibility(View.GONE);
		
		setTypeface();
	}
	
	@Override
    public void dismiss() {	
    	super.dismiss();

    	// The key is written only when it is absent, so only the first dismissal reaches
    	// refreshMainMenu.
    	Integer newOptionData = (Integer) Storage.load("__key_new_option_available__");
		if (newOptionData == null) {
			Storage.save("__key_new_option_available__", 1);
			gameActivity.refreshMainMenu();
		} 
    }

	@Override
	protected void onStart() {
		super.onStart();

		int currentBalance = Storage.getPouch().getBalance();
		((TextView)findViewById(R.id.balance)).setText(getContext().getResources().getString(R.string.current_balance, currentBalance));

		
		// These stay 0 when the XML is present but an Id does not match, which hides that entry.
		int isTapjoy = 0,
			    isSupersonic = 0, isSupersonicVideo = 0, isAdcolony = 0;
		Document xmlDoc = AppUpdater.GetXmlDoc();
		// ShowItem elements are read by position: the first must have Id tapjoy, the second
		// supersonic, the third supersonic_video and the fourth adcolony. A flag is parsed from
		// Value only when the Id at that position matches, and any nonzero integer shows the
		// entry.
		if (xmlDoc != null){
			Element e1 = (Element) xmlDoc.getElementsByTagName("ShowItem").item(0);
			String dataID = e1.getElementsByTagName("Id").item(0).getTextContent();
			if (dataID.compareTo("tapjoy") == 0){
				String value = e1.getElementsByTagName("Value").item(0).getTextContent();
				isTapjoy = Integer.parseInt(value);
			}
			
			Element e2 = (Element) xmlDoc.getElementsByTagName("ShowItem").item(1);
			String dataID2 = e2.getElementsByTagName("Id").item(0).getTextContent();
			if (dataID2.compareTo("supersonic") == 0){
				String value = e2.getElementsByTagName("Value").item(0).getTextContent();
				isSupersonic = Integer.parseInt(value);
			}
			
			Element e3 = (Element) xmlDoc.getElementsByTagName("ShowItem").item(2);
			String dataID3 = e3.getElementsByTagName("Id").item(0).getTextContent();
			if (dataID3.compareTo("supersonic_video") == 0){
				String value = e3.getElementsByTagName("Value").item(0).getTextContent();
				isSupersonicVideo = Integer.parseInt(value);
			}
						
			Element e4 = (Element) xmlDoc.getElementsByTagName("ShowItem").item(3);
			String dataID4 = e4.getElementsByTagName("Id").item(0).getTextContent();
			if (dataID4.compareTo("adcolony") == 0){
				// On Amazon builds the adcolony flag is forced to 0 whatever Value says.
				if (GameActivity.IsAmazon())
					isAdcolony = 0;
				else {
					String value = e4.getElementsByTagName("Value").item(0).getTextContent();
					isAdcolony = Integer.parseInt(value);
				}
			}
					
			//store the settings
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(gameActivity);
    		// The parsed flags are cached so the else branch can reuse them when no XML document
    		// is available; commit writes synchronously.
    		Editor editor = pref.edit();
    		editor.putInt(gameActivity.getString(R.string.key_is_tapjoy), isTapjoy);
			editor.putInt(gameActivity.getString(R.string.key_is_supersonic), isSupersonic);
			editor.putInt(gameActivity.getString(R.string.key_is_supersonic_video), isSupersonicVideo);
			
			if (GameActivity.IsAmazon()) editor.putInt(gameActivity.getString(R.string.key_is_adcolony), 0);
			else editor.putInt(gameActivity.getString(R.string.key_is_adcolony), isAdcolony);
			
			editor.commit();
		}
		else {
			// Fallback defaults when nothing is cached: tapjoy 1, supersonic 0, supersonic video
			// 0, and adcolony 1, or 0 on Amazon. A fresh non-Amazon install with no XML therefore
			// shows TapJoy and AdColony.
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(gameActivity);
			isTapjoy = pref.getInt(gameActivity.getString(R.string.key_is_tapjoy), 1);
			isSupersonic = pref.getInt(gameActivity.getString(R.string.key_is_supersonic), 0);
			isSupersonicVideo = pref.getInt(gameActivity.getString(R.string.key_is_supersonic_video), 0);
			
			if (GameActivity.IsAmazon()) isAdcolony = pref.getInt(gameActivity.getString(R.string.key_is_adcolony), 0);
			else isAdcolony = pref.getInt(gameActivity.getString(R.string.key_is_adcolony), 1);
		}

		// The reset is required because the count is static and onStart can run many times;
		// without it the decrements would build up across runs.
		additionalItemsCount = 5;
		additionalItems.clear();	
		
		// The order of these checks fixes the row order: TapJoy, AdColony, Supersonic video,
		// Supersonic, Facebook. Example: flags 1,0,0,1 and a Facebook value of 1 give [TAPJOY,
		// SUPERSONIC] with the count at 5-3 = 2.
		if (isTapjoy == 0)
			additionalItemsCount--;
		else
			additionalItems.add(TAPJOY);
		
		if (isAdcolony == 0)
			additionalItemsCount--;
		else
			additionalItems.add(ADCOLONY);
		
		if (isSupersonicVideo == 0)
			additionalItemsCount--;
		else
			additionalItems.add(SUPERSONIC_VIDEO);
		
		if (isSupersonic == 0)
			additionalItemsCount--;
		else
			additionalItems.add(SUPERSONIC);
		
		// Unlike the other flags, the Facebook entry is shown only when the stored value is 0, and
		// a missing value counts as 1, which hides it.
		Integer facebookData = (Integer) Storage.load("__key_add_credits_facebook__");
		if (facebookData == null)
			facebookData = 1;
		if (facebookData == 0)
			additionalItems.add(FACEBOOK);
		else 
			additionalItemsCount--;
		
		// A new adapter makes the list re-query getCount with the updated additionalItemsCount.
		gameActivity.runOnUiThread(new Runnable() {
			public void run() {
				list.setAdapter(new StoreItemsAdapter(StoreHandler.getItemList()));
			}	
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View clickedView, int position
			, long id) {
		// getItemAtPosition goes through StoreItemsAdapter.getItem, so the position maps to either
		// an offer marker or a store item.
		Item item = (Item) parent.getItemAtPosition(position);

		//if we're online
		if (gameActivity.isOnline()){
			//if this is TAPJOY
			if (TAPJOY == item)
				//show an offerwall
				TapjoyConnect.getTapjoyConnectInstance().showOffers();
			//if this is ADCOLONY
			else if (ADCOLONY == item){
				// Availability is checked after the play request, and the message appears when no
				// ad is available.
				GLAdColony.PlayVideoAd(null);
				if (!GLAdColony.AreAdsAvailable())
					gameActivity.showGooglePlayConnectionMessage("Video ad error");
			}
			//if this is SUPERSONIC
			else if (SUPERSONIC == item){
				GLSupersonic.ShowOfferWall();
			}
			//if this is SUPERSONIC VIDEO
			else if (SUPERSONIC_VIDEO == item){
				GLSupersonic.ShowBrandConnect();
			}
			//if this is FACEBOOK
			else if (FACEBOOK == item){
				// Any item that is not one of the five markers is a store item, and its id is
				// passed to requestPurchase.
				gameActivity.launchFacebookPage();
			}
			//otherwise handle the purchase
			else {
				//ask for a purchase
				gameActivity.requestPurchase(item.getId());
			}
		} 
		//error otherwise
		else gameActivity.showGooglePlayConnectionMessage("Offline");
		
		//track the page view
		gameActivity.trackPageView("/shop/" + item.getName(gameActivity));
		
		//dismiss
		dismiss();
		
	}

	/**
	 * GONE also frees the bar's layout space.
	 */
	public void setBalanceVisible(boolean visible) {
		findViewById(R.id.balance_bar).setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	@Override
	protected View getFirstView() {
		// Returns the first row view currently attached to the list, or null when no rows have
		// been laid out yet.
		return list.getChildAt(0);
	}

	private void setTypeface() {
		((TextView) findViewById(R.id.balance)).setTypeface(tf);
	}

	private class StoreItemsAdapter extends BaseAdapter {

		private Item[] items;

		/**
		 * The varargs array from StoreHandler.getItemList() is kept as passed.
		 */
		public StoreItemsAdapter(Item... items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			// For example, 4 store items and 2 offer entries give 6 rows.
			return items.length + additionalItemsCount;
		}

		/**
		 * With additionalItemsCount 2, position 1 returns additionalItems[1] and position 2
		 * returns items[0].
		 */
		@Override
		public Object getItem(int position) {
			// the offer entries come first, followed by the store items
			return (position < additionalItemsCount) ? additionalItems.elementAt(position) : items[position - additionalItemsCount];
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, so it does not identify an item across adapters.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Item item = (Item) getItem(position);

			// Rows are recycled. The typeface is set only on inflation because a recycled view
			// keeps it, but every other field is set on each call because the row may last have
			// shown a different kind of item.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.shop_item, null);
				((TextView) convertView.findViewById(R.id.textView1)).
					setTypeface(tf);
				((TextView) convertView.findViewById(R.id.price)).
					setTypeface(tf);
			}
			
			// Offer rows use an orange title with a visible description and icon, and hide the
			// price with INVISIBLE so the row layout keeps its space; the Facebook row uses red
			// instead.
			if (TAPJOY == item) {
				((TextView) convertView.findViewById(R.id.textView1)).setTextColor(Color.rgb(0xff, 0xaf, 0x26));
				((TextView) convertView.findViewById(R.id.textView1)).setText(R.string.item_free_credits);
				TextView desc = (TextView) convertView.findViewById(R.id.textView2);
				desc.setText(R.string.free_credits_descrition);
				desc.setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.imageView1).setVisibility(View.VISIBLE);
				((ImageView) convertView.findViewById(R.id.imageView1)).setImageResource(R.drawable.ic_tapjoy);
				convertView.findViewById(R.id.price).setVisibility(View.INVISIBLE);
			} else if (ADCOLONY == item) {
				((TextView) convertView.findViewById(R.id.textView1)).setTextColor(Color.rgb(0xff, 0xaf, 0x26));
				((TextView) convertView.findViewById(R.id.textView1)).setText(R.string.item_free_credits_adcolony);
				TextView desc = (TextView) convertView.findViewById(R.id.textView2);
				desc.setText(R.string.free_credits_descrition_adcolony);
				desc.setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.imageView1).setVisibility(View.VISIBLE);
				((ImageView) convertView.findViewById(R.id.imageView1)).setImageResource(R.drawable.ic_adcolony);
				convertView.findViewById(R.id.price).setVisibility(View.INVISIBLE);
			} else if (SUPERSONIC_VIDEO == item) {
				((TextView) convertView.findViewById(R.id.textView1)).setTextColor(Color.rgb(0xff, 0xaf, 0x26));
				((TextView) convertView.findViewById(R.id.textView1)).setText(R.string.item_free_credits_supersonic_video);
				TextView desc = (TextView) convertView.findViewById(R.id.textView2);
				desc.setText(R.string.free_credits_descrition_supersonic_video);
				desc.setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.imageView1).setVisibility(View.VISIBLE);
				((ImageView) convertView.findViewById(R.id.imageView1)).setImageResource(R.drawable.ic_supersonic_video);
				convertView.findViewById(R.id.price).setVisibility(View.INVISIBLE);
			} else if (SUPERSONIC == item) {
				((TextView) convertView.findViewById(R.id.textView1)).setTextColor(Color.rgb(0xff, 0xaf, 0x26));
				((TextView) convertView.findViewById(R.id.textView1)).setText(R.string.item_free_credits_supersonic);
				TextView desc = (TextView) convertView.findViewById(R.id.textView2);
				desc.setText(R.string.free_credits_descrition_supersonic);
				desc.setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.imageView1).setVisibility(View.VISIBLE);
				((ImageView) convertView.findViewById(R.id.imageView1)).setImageResource(R.drawable.ic_supersonic_wall);
				convertView.findViewById(R.id.price).setVisibility(View.INVISIBLE);
			} else if (FACEBOOK == item) {
				((TextView) convertView.findViewById(R.id.textView1)).setTextColor(Color.rgb(0xc6, 0x00, 0x00));
				((TextView) convertView.findViewById(R.id.textView1)).setText(R.string.item_free_credits_facebook);
				TextView desc = (TextView) convertView.findViewById(R.id.textView2);
				desc.setText(R.string.free_credits_descrition_facebook);
				desc.setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.imageView1).setVisibility(View.VISIBLE);
				((ImageView) convertView.findViewById(R.id.imageView1)).setImageResource(R.drawable.ic_facebook);
				convertView.findViewById(R.id.price).setVisibility(View.INVISIBLE);
			} else {
				((TextView) convertView.findViewById(R.id.textView1)).setTextColor(Color.rgb(0xdd, 0xdd, 0xdd));
				((TextView) convertView.findViewById(R.id.textView1)).setText(item.getName(
						gameActivity));
				TextView desc = (TextView) convertView.findViewById(R.id.textView2);
				String descText = item.getDescription(
						gameActivity
						);
				// A null description removes the second text line from the row.
				if (descText == null)
					desc.setVisibility(View.GONE);
				else {
					desc.setText(descText);
					desc.setVisibility(View.VISIBLE);
				}
				convertView.findViewById(R.id.imageView1).setVisibility(View.VISIBLE);
				// On Amazon the icon is chosen by identity against the first four entries of
				// StoreItems.ITEMS; other platforms use one market icon for every store item.
				if (GameActivity.IsAmazon()){
					if (item == StoreItems.ITEMS[3])
						((ImageView) convertView.findViewById(R.id.imageView1)).setImageResource(R.drawable.ic_25_cred);
					else
					if (item == StoreItems.ITEMS[2])
						((ImageView) convertView.findViewById(R.id.imageView1)).setImageResource(R.drawable.ic_80_cred);
					else
					if (item == StoreItems.ITEMS[1])
						((ImageView) convertView.findViewById(R.id.imageView1)).setImageResource(R.drawable.ic_200_cred);
					else
					if (item == StoreItems.ITEMS[0])
						((ImageView) convertView.findViewById(R.id.imageView1)).setImageResource(R.drawable.ic_500_cred);
				}
				else ((ImageView) convertView.findViewById(R.id.imageView1)).
					setImageResource(R.drawable.ic_market);
				((TextView) convertView.findViewById(R.id.price)).
						setText(item.getPrice(gameActivity));
				// The price is made visible again because a recycled view may have come from an
				// offer row that hid it.
				convertView.findViewById(R.id.price).setVisibility(
						View.VISIBLE);
			}

			return convertView;
		}
	}

}
