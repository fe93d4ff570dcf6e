/*
 * Feeds a list of CountryItem rows to a list view and narrows them by a typed search. The filter
 * builds a new list from the full input, and publishResults swaps mItems to it or back to the full
 * list. mInputItems stays the unfiltered source, and the getters read whichever list mItems points
 * at.
 */
package com.melrolia.C2DMProxy.c2dm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.melrolia.C2DMProxy.R;

import java.util.ArrayList;
import java.util.List;

public class CountryAdapter extends BaseAdapter implements Filterable {

	private Context mContext;
	private List<CountryItem> mItems;
	private List<CountryItem> mInputItems;
	private CountryFilter mFilter;

	public CountryAdapter(Context context, List<CountryItem> items) {
		mContext = context;
		mInputItems = items;
		mItems = mInputItems;
	}

	@Override
	public int getCount() {
		// A null or empty list both count as zero rows.
		if (mItems != null && !mItems.isEmpty()) {
			return mItems.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		if (mItems != null && !mItems.isEmpty()) {
			return mItems.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A negative position yields no view. Otherwise a recycled view is reused, or
		// item_choose_country is inflated.
		if (position < 0) {
			return null;
		} else {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.item_choose_country, null);
			}

			CountryItem item = (CountryItem) getItem(position);
			if (convertView != null && item != null) {
				TextView country = (TextView) convertView.findViewById(R.id.country);
				country.setText(item.getCountry());
				TextView countryCode = (TextView) convertView.findViewById(R.id.country_code);
				// Prefixes the code with a plus sign, so code "44" displays as "+44".
				countryCode.setText("+" + item.getCountryCode());
			}
		}

		return convertView;
	}

	@Override
	public Filter getFilter() {
		// Created lazily once and reused for every filter call.
		if (mFilter == null) {
			mFilter = new CountryFilter();
		}

		return mFilter;
	}

	private class CountryFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {

			// Matching is case-insensitive and looks anywhere in the name, so "ger" keeps both
			// "Germany" and "Algeria".
			String prefixString = prefix.toString().toLowerCase();
			FilterResults results = new FilterResults();
			final List<CountryItem> items = mInputItems;
			final ArrayList<CountryItem> newItems = new ArrayList<CountryItem>();

			for (int i = 0; i < items.size(); i++) {
				final CountryItem country = items.get(i);
				final String profileName = country.getCountry().toLowerCase();

				if (profileName.contains(prefixString)) {
					newItems.add(items.get(i));
				}
			}
			results.values = newItems;
			results.count = newItems.size();

			return results;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Empty search text restores the full input list instead of the filtered result.
			if (constraint.length() <= 0) {
				mItems = mInputItems;
			} else {
				mItems = (ArrayList<CountryItem>) results.values;
			}

			notifyDataSetChanged();
		}
	}
}
