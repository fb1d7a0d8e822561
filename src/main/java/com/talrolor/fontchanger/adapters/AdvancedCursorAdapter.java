/*
 * Binds rows of a cursor over the set-fonts table to list_advanced_row views. The top text shows
 * the column named by TABLE_COLUMNS_SETFONTS[1], and the bottom text shows column [2] prefixed
 * with ">> ". CursorAdapter calls newView to create a row and bindView to refill it, so both fill
 * the same two fields in the same way.
 */
package com.talrolor.fontchanger.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.talrolor.fontchanger.R;
import com.talrolor.fontchanger.objects.DataHelper;
import com.talrolor.fontchanger.objects.PatchedTextView;

public class AdvancedCursorAdapter extends CursorAdapter {
	
	/**
	 * Row layout inflated for each new list item; it must contain the two PatchedTextView ids
	 * looked up below.
	 */
	private int mLayout = R.layout.list_advanced_row;
	
	public AdvancedCursorAdapter(Context context, Cursor c) {
		super(context, c);
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(mLayout, parent, false);

		// Skips filling when the cursor sits past its last row, which leaves the freshly inflated
		// row blank.
		if(!cursor.isAfterLast()) {
			PatchedTextView tt = (PatchedTextView) v.findViewById(R.id.list_advanced_row_toptext);
			if(tt != null) {
				tt.setText(cursor.getString(cursor.getColumnIndex(DataHelper.TABLE_COLUMNS_SETFONTS[1])));
			}
			
			PatchedTextView bt = (PatchedTextView) v.findViewById(R.id.list_advanced_row_bottomtext);
			if(bt != null) {
				bt.setText(">> " + cursor.getString(cursor.getColumnIndex(DataHelper.TABLE_COLUMNS_SETFONTS[2])));
			}
		}

		return v;
	}

	@Override
	public void bindView(View v, Context context, Cursor cursor) {
		if(!cursor.isAfterLast()) {
			PatchedTextView tt = (PatchedTextView) v.findViewById(R.id.list_advanced_row_toptext);
			if(tt != null) {
				tt.setText(cursor.getString(cursor.getColumnIndex(DataHelper.TABLE_COLUMNS_SETFONTS[1])));
			}

			PatchedTextView bt = (PatchedTextView) v.findViewById(R.id.list_advanced_row_bottomtext);
			if(bt != null) {
				bt.setText(">> " + cursor.getString(cursor.getColumnIndex(DataHelper.TABLE_COLUMNS_SETFONTS[2])));
			}
		}
	}
}
