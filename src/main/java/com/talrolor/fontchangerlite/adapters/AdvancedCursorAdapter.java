package com.talrolor.fontchangerlite.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.talrolor.fontchangerlite.R;
import com.talrolor.fontchangerlite.objects.DataHelper;

/**
 * Lists rows of the set-fonts table: column 1 fills the top line, column 2 the bottom line after a
 * ">> " prefix.
 */
public class AdvancedCursorAdapter extends CursorAdapter {
	private int mLayout = R.layout.list_advanced_row;

	public AdvancedCursorAdapter(Context context, Cursor c) {
		super(context, c);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// when the view will be created for first time, we need to tell the adapters, how each item will look
		LayoutInflater inflater = LayoutInflater.from(context);
		// attachToRoot is false because the list adds the returned row itself.
		View view = inflater.inflate(mLayout, parent, false);
		
		// A cursor past its last row has no current row to read, so the row is left unfilled.
		if (!cursor.isAfterLast()) {
			TextView tt = (TextView) view.findViewById(R.id.list_advanced_row_toptext);
			if (tt != null) tt.setText(cursor.getString(cursor.getColumnIndex(DataHelper.TABLE_COLUMNS_SETFONTS[1])));
			TextView bt = (TextView) view.findViewById(R.id.list_advanced_row_bottomtext);
			if (bt != null) bt.setText(">> " + cursor.getString(cursor.getColumnIndex(DataHelper.TABLE_COLUMNS_SETFONTS[2])));
		}
		return view;
	}
	
    /**
     * Recycled rows skip newView, so this refills both lines from the current cursor row.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    	// here we are setting our data
    	// that means, take the data from the cursor and put it in views
    	
    	if (!cursor.isAfterLast()) {
    		TextView tt = (TextView) view.findViewById(R.id.list_advanced_row_toptext);
			if (tt != null) tt.setText(cursor.getString(cursor.getColumnIndex(DataHelper.TABLE_COLUMNS_SETFONTS[1])));
			TextView bt = (TextView) view.findViewById(R.id.list_advanced_row_bottomtext);
			if (bt != null) bt.setText(">> " + cursor.getString(cursor.getColumnIndex(DataHelper.TABLE_COLUMNS_SETFONTS[2])));
    	}
    }
    
}
