/*
 * Runs Main on the phone that Phone.setUp prepares, draws its decor view into a bitmap and writes
 * it out as a PNG, then walks the view tree and prints each visible, non-empty text. NATIVE
 * graphics mode is what lets draw put real pixels into the bitmap.
 */
package com.talrolor.fontchanger;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as its host does (README): Main on the stand-in phone. When the start-up tasks
 * end, it saves a picture of Main's window as target/main.png and prints the texts that it shows.
 * Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Phone.setUp();
		View window = Phone.startMain().getWindow().getDecorView();
		// The size comes from the decor view's layout, and createBitmap throws on a zero width or
		// height, so this relies on startMain handing back a window that has been laid out.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		// The relative path resolves against the working directory, so the target folder must
		// already exist there or the stream fails to open.
		try (OutputStream out = new FileOutputStream("target/main.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/main.png. Main's window shows:");
		printTexts(window);
	}

	private static void printTexts(View view) {
		// A hidden parent stops the descent, so no text under it is printed, even where the child
		// views are visible themselves.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
