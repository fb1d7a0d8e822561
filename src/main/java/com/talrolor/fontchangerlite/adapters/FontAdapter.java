/*
 * Lists Font objects as rows, each with the font's name on top and a preview line below drawn in
 * that font. The preview text and its colour come from the package's "_preferences" file, read
 * once when the adapter is built, and the typeface is loaded from disk on every getView call. If a
 * font file cannot be loaded, its row shows a failure message instead of the preview.
 */
package com.talrolor.fontchangerlite.adapters;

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
import android.widget.TextView;

import com.talrolor.fontchangerlite.R;
import com.talrolor.fontchangerlite.objects.Font;

import java.util.List;

public class FontAdapter extends ArrayAdapter<Font> {
	private LayoutInflater vi;
	private SharedPreferences prefs;
	private Resources res;
	
	public FontAdapter(Context context, int textViewResourceId, List<Font> object) {
		super(context, textViewResourceId, object);
		vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Opens the preferences file named after the package with a "_preferences" suffix, the
		// same file DensityChanger opens, so the preview settings are shared across the app.
		prefs = getContext().getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		res = getContext().getResources();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled row is reused as is; only a new row is inflated, and with no parent.
		if (v == null) v = vi.inflate(R.layout.list_basic_row, null);
		Font font = null;
		try {
			font = getItem(position);
		} catch (IndexOutOfBoundsException e) {
			do {
				try {
					font = getItem(position);
				} catch (IndexOutOfBoundsException e1) {}
			} while (font != null);
		}
		if (font != null) {
			TextView tt = (TextView) v.findViewById(R.id.list_basic_row_toptext);
			if (tt != null) tt.setText(font.getName());
			TextView bt = (TextView) v.findViewById(R.id.list_basic_row_bottomtext);
			if (bt != null) {
                bt.setText(prefs.getString(res.getString(R.string.pref_previewText), res.getString(R.string.pref_previewTextDefault)));
                try {
                    // The path is built by joining the two strings directly, so getLocation() must
                    // already end with a path separator.
                    bt.setTypeface(Typeface.createFromFile(font.getLocation() + font.getRegularFileName()));
                } catch (RuntimeException e) {
                    Log.e("FontChanger", font.getRegularFileName() + "; " + e.getMessage());
                    bt.setText(R.string.fontLoadingFailed);
                }
                bt.setTextSize(18);
                // The stored colour must be a string Color.parseColor accepts, such as "#RRGGBB";
                // it is not caught here.
                bt.setTextColor(Color.parseColor(prefs.getString(res.getString(R.string.pref_previewTextColour), res.getString(R.string.pref_previewTextColourDefault))));
            }
		}
		return v;
	}
}
