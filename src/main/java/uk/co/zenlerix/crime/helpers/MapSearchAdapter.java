/*
 * Binds a cursor of place suggestions to a list: newView inflates the platform's single-line item
 * layout for each row, and bindView fills that row's text from the cursor's current position.
 */
package uk.co.zenlerix.crime.helpers;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one row per place suggestion, with the display text held in SUGGEST_COLUMN_INTENT_DATA.
 */
public class MapSearchAdapter extends CursorAdapter {

	public MapSearchAdapter(Context context, Cursor c) {
		super(context, c, 0);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
	}

	/**
	 * The cast holds because simple_list_item_1 is a lone TextView; the column index is looked up
	 * on every bind, so the cursor must carry SUGGEST_COLUMN_INTENT_DATA.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view).setText(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
	}
}
