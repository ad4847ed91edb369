/*
 * Shows a two-row list of sharing choices and opens the screen that matches the tapped row,
 * handing it the share details kept by the base class. onStart rebuilds the layout, the adapter
 * and the share details every time the activity becomes visible. onItemClick maps the row position
 * to a target activity, and onDestroy clears the share details. The private item and adapter
 * classes turn each pair of string resources into a two-line row.
 */
package fi.bralanor.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.R;

import java.util.ArrayList;

public class ShareOptionsActivity extends BaseShareActivity implements AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Set up the View
		setContentView(R.layout.list_of_items);

		if (!isCurrentUserAuthenticated()) {
			EyeFiAndroid.isApiCallViable();
		}
		// list of share options
		if (findViewById(R.id.itemListView) != null) {
			ListView shareListView = (ListView) findViewById(R.id.itemListView);

			// adapter for the list view
			ArrayList<ShareOptionItem> results = new ArrayList<ShareOptionItem>();
			// Row order is a contract with onItemClick: position 0 opens ShareOnlineActivity and
			// position 1 opens ShareLinkActivity. Adding or reordering rows means changing both
			// places.
			results.add(new ShareOptionItem(R.string.shareOnline,
					R.string.shareOnlineTag));
			results.add(new ShareOptionItem(R.string.link, R.string.linkTag));

			shareListView.setAdapter(new ShareOptionsAdapter(ShareOptionsActivity.this, results));

			// click listener
			shareListView.setOnItemClickListener(this);
			shareListView.setTextFilterEnabled(true);
			// The details are reloaded on every start, so the list forwarded to the next activity
			// reflects the latest state when the user comes back here.
			setShareDetails(refreshShareList());
			setSummaryText();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		Intent intent = null;

		switch (position) {
			case 0:
				intent = new Intent(this, ShareOnlineActivity.class);
				break;
			case 1:
				intent = new Intent(this, ShareLinkActivity.class);
				break;
			// Any position other than 0 or 1 only logs and returns, so no activity is started.
			default:
				Log.e("ShareOptionsActivity", "Invalid share click");
				return;
		}

		// The receiving activity must read the list back under this exact key. The raw cast
		// expects getShareDetails to hold an ArrayList of Parcelable items.
		intent.putParcelableArrayListExtra("fi.bralanor.android.SHARE_DETAILS_PARCEL",
				(ArrayList) getShareDetails());

		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The details are dropped only when the activity is destroyed, so they survive while a
		// started share screen is on top.
		clearShareDetails();
	}

	private static final class ShareOptionItem {

		private int labelRes;
		private int tagRes;

		public ShareOptionItem(int labelRes, int tagRes) {
			this.labelRes = labelRes;
			this.tagRes = tagRes;
		}

		/**
		 * @return the labelRes
		 */
		public final int getLabelRes() {
			return labelRes;
		}

		/**
		 * @return the tagRes
		 */
		public final int getTagRes() {
			return tagRes;
		}

	}

	private final class ShareOptionsAdapter extends
			ArrayAdapter<ShareOptionItem> {
		private ArrayList<ShareOptionItem> items;

		public ShareOptionsAdapter(Context context,
				ArrayList<ShareOptionItem> items) {
			super(context, R.layout.item_row, items);
			this.items = items;
		}

		@Override
		public final View getView(int position, View convertView,
				ViewGroup parent) {
			View v = convertView;
			// A recycled row is reused as is, and a new item_row is inflated only when the list
			// view supplies none.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.item_row, null);

			}

			TextView itemTextLine1 = (TextView) v
					.findViewById(R.id.item_row_name);
			TextView itemTextLine2 = (TextView) v
					.findViewById(R.id.item_row_tagline);
			ShareOptionItem shareItem = items.get(position);
			// A null item leaves the recycled row's old text in place.
			if (shareItem != null) {
				itemTextLine1.setText(shareItem.getLabelRes());
				itemTextLine2.setText(shareItem.getTagRes());
			}

			return v;
		}
	}
}
