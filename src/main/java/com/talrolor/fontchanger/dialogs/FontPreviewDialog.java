/*
 * Shows a font either as sample lines or as a web page restyled to use it, choosing between them
 * from the default shared preferences when the constructor runs. The constructor stores the
 * context before anything else, builds the title and content view, and adds a Continue button that
 * only dismisses. When returnToSetDialog is true, every dismissal passes the font to the
 * fragment's setFont.
 */
package com.talrolor.fontchanger.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talrolor.fontchanger.ListBasic;
import com.talrolor.fontchanger.R;
import com.talrolor.fontchanger.objects.Font;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Shows a font: the lines of fontPreviewItems drawn in it, or, with the preview customised to
 * "Custom", the custom website drawn in it.
 */
public class FontPreviewDialog extends AlertDialog {
	private static final String TAG = FontPreviewDialog.class.getSimpleName();

	/**
	 * The name under which the custom website's page asks for the previewed font.
	 */
	private static final String PREVIEW_FONT_URL = "fontchanger-preview.ttf";

	/**
	 * Assigned first in the constructor; getString, createItemsView and createWebsiteView all read
	 * it, so none of them may run before that assignment.
	 */
	private Context mContext;

	/**
	 * Constructor
	 * @param context
	 * Context of the Activity
	 * @param font
	 * The font to show; its location plus its regular file is drawn
	 * @param returnToSetDialog
	 * true when ListBasic's set dialog opened the preview: closing it opens that dialog again
	 * @param fragment
	 * The fragment that opened the preview, a ListBasic when returnToSetDialog is true
	 */
	public FontPreviewDialog(Context context, final Font font, boolean returnToSetDialog, final Fragment fragment) {
		super(context);
		mContext = context;
		// Location and file name are joined with no separator, so the location must end in one:
		// "/sdcard/.fontchanger/" + "Foo.ttf" gives "/sdcard/.fontchanger/Foo.ttf".
		String fontFile = font.getLocation() + font.getRegularFileName();
		// Package name plus "_preferences" in private mode is the file behind Android's default
		// shared preferences.
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);

		this.setTitle(String.format(getString(R.string.dialogFontPreviewTitle), font.getName()));
		// Only the exact string "Custom" selects the web page; any other stored value, the default
		// included, gives the sample lines.
		if (prefs.getString(getString(R.string.pref_customisePreview), getString(R.string.pref_customisePreviewDefault)).equals("Custom"))
			this.setView(createWebsiteView(fontFile, prefs.getString(getString(R.string.pref_customWebsite), getString(R.string.pref_customWebsiteDefault))));
		else
			this.setView(createItemsView(fontFile, prefs.getString(getString(R.string.pref_previewTextColour), getString(R.string.pref_previewTextColourDefault))));
		this.setButton(getString(R.string.dialogButtonContinue), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		if (returnToSetDialog) {
			// Android calls this on any dismissal, whether by Continue, back or an outside tap;
			// the cast requires fragment to be a ListBasic whenever returnToSetDialog is true.
			this.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					((ListBasic) fragment).setFont(font);
				}
			});
		}
	}

	/**
	 * One line for each item of fontPreviewItems, in the font and the preview colour. A file that
	 * is no font shows fontLoadingFailed instead, as the font list does.
	 */
	private View createItemsView(String fontFile, String colour) {
		LinearLayout items = new LinearLayout(mContext);
		items.setOrientation(LinearLayout.VERTICAL);
		Typeface typeface = null;
		// Typeface.createFromFile throws a RuntimeException when the file cannot be read as a
		// font; catching it leaves typeface null, which selects the one-line failure text below.
		try {
			typeface = Typeface.createFromFile(fontFile);
		} catch (RuntimeException e) {
			Log.e(TAG, fontFile + "; " + e.getMessage());
		}
		String[] lines = typeface != null ? mContext.getResources().getStringArray(R.array.fontPreviewItems)
				: new String[] { getString(R.string.fontLoadingFailed) };
		for (String text : lines) {
			TextView line = new TextView(mContext);
			line.setTypeface(typeface);
			line.setTextSize(18f);
			line.setTextColor(Color.parseColor(colour));
			line.setText(text);
			items.addView(line);
		}
		ScrollView scrollView = new ScrollView(mContext);
		scrollView.addView(items);
		return scrollView;
	}

	/**
	 * The page at url, with a style that draws all its text in the font. The page asks for the font
	 * under PREVIEW_FONT_URL, and the font file answers that request.
	 */
	private View createWebsiteView(final String fontFile, String url) {
		WebView webView = new WebView(mContext);
		// JavaScript has to be on because the style is injected through a javascript: URL in
		// onPageFinished; without it the page keeps its own fonts.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String requestUrl) {
				// The injected font-face url is relative, so the request arrives as the page's own
				// address plus PREVIEW_FONT_URL; matching only the end catches it on any site.
				if (requestUrl.endsWith(PREVIEW_FONT_URL)) {
					try {
						// A new stream is opened for each request; a missing file is logged and
						// the request falls through to null, so the WebView loads it as usual.
						return new WebResourceResponse("font/ttf", null, new FileInputStream(fontFile));
					} catch (FileNotFoundException e) {
						Log.e(TAG, e.getMessage());
					}
				}
				return null;
			}

			@Override
			public void onPageFinished(WebView view, String finishedUrl) {
				// Declares the family "preview" from PREVIEW_FONT_URL and forces it on every
				// element with !important so page rules cannot override it; it runs after every
				// finished page, including pages reached by links.
				view.loadUrl("javascript:(function(){var s=document.createElement('style');"
						+ "s.innerHTML=\"@font-face{font-family:preview;src:url('" + PREVIEW_FONT_URL + "')}"
						+ "*{font-family:preview !important}\";document.head.appendChild(s);})()");
			}
		});
		webView.loadUrl(url);
		return webView;
	}

	/**
	 * Shortcut for mContext.getString(stringId)
	 * @param stringId
	 * The id of the String, as in the R class
	 * @return
	 * The String belonging to the given id
	 */
	private String getString(int stringId) {
		return mContext.getString(stringId);
	}
}
