package com.brasalio.c_otaxi2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Shows a screen's own list in main_menu_list_item rows (icon, name, value); each screen fills a
 * row in bind. The list is read directly, so notifyDataSetChanged shows it as it is now.
 */
abstract class TMenuRowAdapter<T> extends ArrayAdapter<T> {
	private final List<T> Items;
	private final LayoutInflater inflater;

	TMenuRowAdapter(Context context, List<T> items) {
		// No list goes to ArrayAdapter; getCount and getItem read Items instead, so ArrayAdapter's
		// own add and clear do not change what is shown.
		super(context, R.layout.main_menu_list_item);
		Items = items;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	abstract void bind(T item, TextView name, TextView value_item, ImageView icon);

	@Override
	public int getCount() {
		return Items.size();
	}

	@Override
	public T getItem(int position) {
		return Items.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused: every row is inflated anew, so bind need not reset a field it
		// leaves unset.
		View row = inflater.inflate(R.layout.main_menu_list_item, parent, false);
		bind(getItem(position), (TextView) row.findViewById(R.id.name), (TextView) row.findViewById(R.id.value_item), (ImageView) row.findViewById(R.id.icon));
		return row;
	}
}
