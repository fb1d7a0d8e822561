/*
 * Renders a list of Font objects as rows that show the font name above a preview sentence drawn in
 * that font. The preview text and colour come from shared preferences, with defaults from string
 * resources, so rows drawn after those settings change pick up the new values. Rows are reused
 * through convertView. A font file that fails to load shows a failure message instead of the
 * preview.
 */
package com.talrolor.fontchanger.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.talrolor.fontchanger.R;
import com.talrolor.fontchanger.objects.Font;
import com.talrolor.fontchanger.objects.PatchedTextView;

import java.util.List;

public class FontAdapter extends ArrayAdapter<Font> {
	private static final String TAG = FontAdapter.class.getSimpleName();
	
	private LayoutInflater vi;
	private SharedPreferences prefs;
	private Resources res;
	
	public FontAdapter(Context context, int textViewResourceId, List<Font> fonts) {
		super(context, textViewResourceId, fonts);
		vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Opens the same file that PreferenceManager uses for default shared preferences, so
		// values saved by preference screens are read here.
		prefs = getContext().getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		res = getContext().getResources();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = vi.inflate(R.layout.list_basic_row, null);
		}
		
		Font t = null;
		try {
			t = getItem(position);
		} catch(IndexOutOfBoundsException e) {
			// Repeats getItem at the same position until it returns an item or the position is no
			// longer below getCount.
			do {
				try {
					t = getItem(position);
				} catch(IndexOutOfBoundsException e1) {
					// ignored
				}
			} while(t == null && position < getCount());
		}

		if(t != null) {
			PatchedTextView tt = (PatchedTextView) v.findViewById(R.id.list_basic_row_toptext);
			if (tt != null) {
				tt.setText(t.getName());
			}

			PatchedTextView bt = (PatchedTextView) v.findViewById(R.id.list_basic_row_bottomtext);
			if(bt != null) {
				bt.setText(prefs.getString(res.getString(R.string.pref_previewText), res.getString(R.string.pref_previewTextDefault)));
				try {
					// The path is the font's location joined directly to its regular file name: a
					// location of /sdcard/fonts/ and a name of Roboto.ttf give
					// /sdcard/fonts/Roboto.ttf.
					bt.setTypeface(Typeface.createFromFile(t.getLocation() + t.getRegularFileName()));
				} catch(RuntimeException e) {
					Log.e(TAG, t.getRegularFileName() + "; " + e.getMessage());
					bt.setText(R.string.fontLoadingFailed);
				}
				bt.setTextSize(18f);
				bt.setTextColor(Color.parseColor(prefs.getString(res.getString(R.string.pref_previewTextColour), res.getString(R.string.pref_previewTextColourDefault))));
			}
		}
		
		return v;
	}
}
