/*
 * Stand-in for the ad library's banner view: a plain, empty View so that the layouts inflate.
 * No ad is fetched or shown. The full version hides it anyway.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
