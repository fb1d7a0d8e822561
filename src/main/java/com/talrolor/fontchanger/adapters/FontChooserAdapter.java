/*
 * Lists files and directories for a font picker, with each row showing an icon for its kind and
 * its name. Directory names use the default typeface. Each file's name is drawn in the font loaded
 * from that file, which gives a live preview. If loading throws, the error is logged and a failure
 * note is added to the name.
 */
package com.talrolor.fontchanger.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.talrolor.fontchanger.R;
import com.talrolor.fontchanger.objects.PatchedTextView;

import java.io.File;
import java.util.List;

public class FontChooserAdapter extends ArrayAdapter<File> {
	private static final String TAG = FontChooserAdapter.class.getSimpleName();
	
	private LayoutInflater mLayoutInflater;
	
	public FontChooserAdapter(Context context, int textViewResourceId, List<File> files) {
		super(context, textViewResourceId, files);
		mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if(v == null) {
			v = mLayoutInflater.inflate(R.layout.fontpicker_row, null);
		}
		
		File f = getItem(position);
		
		if(f != null) {
			ImageView iconView = (ImageView) v.findViewById(R.id.fontpicker_row_icon);
			if(iconView != null) {
				// Directories get the folder icon and regular files get the font icon.
				if(f.isDirectory()) {
					iconView.setImageResource(R.drawable.ic_files_directory);
				} else if(f.isFile()) {
					iconView.setImageResource(R.drawable.ic_files_ttf);
				}
			}
			
			PatchedTextView nameView = (PatchedTextView) v.findViewById(R.id.fontpicker_row_name);
			if(nameView != null) {
				if(f.isDirectory()) {
					nameView.setText(f.getName());
					nameView.setTypeface(Typeface.DEFAULT);
				} else {
					nameView.setText(f.getName());
					try {
						// Typeface.createFromFile throws a RuntimeException for unreadable or
						// invalid font files. The catch turns that into a logged error and a
						// visible note.
						nameView.setTypeface(Typeface.createFromFile(f.getPath()));
					} catch(RuntimeException e) {
						Log.e(TAG, e.getMessage());
						nameView.setText(f.getName() + " - " + getContext().getString(R.string.fontLoadingFailed));
					}
				}
			}
		}
		
		return v;
	}
}
