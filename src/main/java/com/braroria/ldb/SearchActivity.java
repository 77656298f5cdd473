/*
 * Looks up places by name with Android's Geocoder and lists the matches as two-line rows of
 * feature name and street. submit validates the input with check, asks the geocoder on a
 * background thread and moves back to the UI thread to replace results and rebuild the list. On an
 * IOException it only shows a toast. view and submitInput give AccountActivity the layout and the
 * search field id.
 */
package com.braroria.ldb;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.braroria.utils.android.MapUtils;
import com.braroria.utils.android.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchActivity extends AccountActivity {
	/**
	 * Starts empty so the list and item clicks have something to read before the first search.
	 */
	private List<Address> results = new ArrayList<Address>(0);
	private Geocoder geocoder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Location location = MapUtils.getGpsLocation();
		if (location == null) {
			location = MapUtils.getCoarseLocation();
		}

		geocoder = new Geocoder(this);
		Utils.$t(this, R.id.form_title).setText(R.string.search_location);
	}

	/**
	 * An empty keyword shows an error and blocks the search.
	 */
	public boolean check() {
		String keyword = Utils.$text(this, submitInput());
		if (Utils.empty(keyword))
			return error(R.string.msg_error_name_null);
		return true;
	}

	@Override
	public void submit() {
		if (check() == false)
			return;

		final String keyword = Utils.$text(this, submitInput());
		// the geocoder waits on the network, so it is asked off the UI thread
		new Thread() {
			public void run() {
				try {
					// At most 20 matches are requested.
					final List<Address> found = geocoder.getFromLocationName(keyword, 20);
					runOnUiThread(new Runnable() {
						public void run() {
							// null when nothing is found
							results = found == null ? new ArrayList<Address>(0) : found;
							ListView listView = Utils.$(SearchActivity.this, R.id.results);

							// Each map becomes one row, with "name" shown in text1 and "address"
							// in text2 by the adapter below.
							List<Map<String, String>> list = new ArrayList<Map<String, String>>(0);
							for (Address add : results) {
								Map<String, String> a = new HashMap<String, String>();
								a.put("name", add.getFeatureName());
								a.put("address", add.getThoroughfare());
								list.add(a);
								Log.e("w", "it's :" + a.toString());
							}

							ListAdapter adapter = new SimpleAdapter(SearchActivity.this, list, android.R.layout.simple_list_item_2, new String[] { "name", "address" }, new int[] { android.R.id.text1, android.R.id.text2 });
							listView.setAdapter(adapter);
							listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									results.get(position);
								}
							});
							toast("the result size is :" + results.size());
						}
					});
				} catch (IOException e) {
					// A failed lookup leaves the previous results and list in place and only shows
					// a toast on the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							toast(R.string.msg_search_io);
						}
					});
				}
			}
		}.start();
	}

	@Override
	public int submitInput() {
		return R.id.search;
	}

	@Override
	public int view() {
		return R.layout.search;
	}

}
