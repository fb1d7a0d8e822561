/*
 * Adds nothing to TextView; with only the two-argument constructor it can be inflated from layout
 * XML but cannot be built from a Context alone.
 */
package com.talrolor.fontchanger.objects;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The TextView of the list rows; the row layouts inflate it and the adapters fill it.
 */
public class PatchedTextView extends TextView {

	public PatchedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
