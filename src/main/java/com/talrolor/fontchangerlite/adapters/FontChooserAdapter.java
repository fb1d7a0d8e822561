/*
 * Lists File entries for a font picker, marking directories and regular files with different
 * icons. For entries that are not directories, the name is drawn in the font loaded from that
 * file. When loading fails, the error is logged and the row shows the file name with a failure
 * suffix instead.
 */
package com.talrolor.fontchangerlite.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrolor.fontchangerlite.R;

import java.io.File;
import java.util.List;

public class FontChooserAdapter extends ArrayAdapter<File> {

    private LayoutInflater mLayoutInflater;

    public FontChooserAdapter(Context context, int textViewResourceId, List<File> files) {
        super(context, textViewResourceId, files);
        mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Only a new row is inflated, and with no parent; a recycled row keeps its earlier
            // views and is filled in again below.
            view = mLayoutInflater.inflate(R.layout.fontpicker_row, null);
        }
        File file = getItem(position);
        if (file != null) {
            ImageView iconView = (ImageView) view.findViewById(R.id.fontpicker_row_icon);
            if (iconView != null) {
                // An entry that is neither a directory nor a regular file, such as a path that no
                // longer exists, gets no new icon and keeps whatever the recycled row showed.
                if (file.isDirectory()) {
                    iconView.setImageResource(R.drawable.ic_files_directory);
                } else if (file.isFile()) {
                    iconView.setImageResource(R.drawable.ic_files_ttf);
                }
            }
            TextView nameView = (TextView) view.findViewById(R.id.fontpicker_row_name);
            if (nameView != null) {
                if (file.isDirectory()) {
                    nameView.setText(file.getName());
                } else {
                    nameView.setText(file.getName());
                    try {
                        // Each bind reads the file from disk again, so scrolling through many
                        // fonts reloads their typefaces each time.
                        nameView.setTypeface(Typeface.createFromFile(file.getPath()));
                    } catch (RuntimeException e) {
                        Log.e("FontChanger", e.getMessage());
                        // The row then shows, for example, "foo.ttf - " followed by the localized
                        // failure text.
                        nameView.setText(file.getName() + " - " + getContext().getString(R.string.fontLoadingFailed));
                    }
                }
            }
        }
        return view;
    }
}
