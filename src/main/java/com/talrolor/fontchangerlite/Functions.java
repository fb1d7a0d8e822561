/*
 * Static helpers for a font changer: reading the app's default shared preferences, spotting device
 * variants, checking free space in /system/fonts, building display names from font file names, and
 * offering a restart. canApplyFont picks one of four device branches by calling isMIUI, isGT540
 * and isAndroidICS in that order. It then reads the bold and clock preference helpers to decide
 * which file each replaced system font slot would receive. All preference helpers read the same
 * file, named after the package plus "_preferences". reboot hands the restart to a CommandLine on
 * a background thread and closes its progress dialog through a Handler.
 */
package com.talrolor.fontchangerlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.DisplayMetrics;

import com.talrolor.fontchangerlite.objects.CommandLine;
import com.talrolor.fontchangerlite.objects.Font;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class Functions
{
	// minimum margin of space to keep free after fonts copied
	private static final long SPACE_CHECK_SAFETY = 1024*1024; // 1MB
	
	// Preparations and misc functions
	public static Locale updateLanguage(Activity context)
	{
		// If the stored language equals the default marker string, the system locale is used
		// instead of building a Locale from the stored code.
		String langToLoad = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).getString(context.getString(R.string.pref_language), context.getString(R.string.pref_languageDefault));
		Locale locale;
		if (langToLoad.equals(context.getString(R.string.pref_languageDefault)))
			locale = Locale.getDefault();
		else
			locale = new Locale(langToLoad);
		
		// This changes the Resources configuration in place, so later resource lookups through
		// this context use the chosen locale.
		Configuration config = context.getResources().getConfiguration();
		config.locale = locale;
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
		
		return locale;
	}
	public static boolean isExtPresent()
	{
		// "mounted" is the value of Environment.MEDIA_MOUNTED, so shared storage must be mounted
		// read-write for this to return true.
		return Environment.getExternalStorageState().equals("mounted");
	}
	public static boolean isMIUI()
	{
		return Build.DISPLAY.toLowerCase().contains("miui");
	}
	public static boolean isGT540()
	{
		// All three checks must hold: the model contains gt540, the product is not a cyanogen
		// build, and the GT540 system font file exists.
		return Build.MODEL.toLowerCase().contains("gt540") && !Build.PRODUCT.toLowerCase().contains("cyanogen") && new File(Strings.FONT_GT540).exists();
	}
	public static boolean isAndroidICS()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
	
	// Checks if a file is a symlink
	public static boolean isSymlink(File file)
	{
		// The result starts as true, so a path whose canonical form cannot be resolved is reported
		// as a symlink. Any path whose canonical form differs from its absolute form, including
		// one with "." or ".." parts, also counts.
		boolean ret = true;
		try
		{
			if (file.getAbsolutePath().equals(file.getCanonicalPath()))
				ret = false;
		}
		catch (IOException e1) { }   // shouldn't happen
		
		return ret;
	}
	
	// checks whether /system/fonts has enough free space to replace the system fonts with the given font;
	// on failure, also returns the available and required space in KB
	public static Object[] canApplyFont(Font font, Context context)
	{
		// Slot 0 holds a Boolean telling whether the font fits. Slots 1 and 2 (usable KB and
		// required KB) are filled only when it does not fit, and stay null otherwise.
		Object[] ret = new Object[3];
		
		StatFs stats = new StatFs("/system/fonts/");
		// Casting to long before multiplying keeps large partitions from overflowing int
		// arithmetic.
		long bytesAvailable = stats.getAvailableBlocks() * (long) stats.getBlockSize();
		// This is a net figure: the sizes of the incoming files minus the sizes of the files they
		// replace. It can go negative when the new font is smaller. File.length() gives 0 for a
		// missing file, so a missing file adds or removes nothing.
		long bytesRequired = 0;
		
		// The branch order decides precedence: a MIUI device on ICS or later is measured by the
		// MIUI branch, and the ICS branch runs only when neither earlier check matches.
		if (Functions.isMIUI())
		{
			// modify actual space required with regular font
			bytesRequired += new File(font.getLocation() + font.getRegularFileName()).length();
			// For example, a 300 KB regular font replacing a 250 KB system file adds 50 KB to the
			// requirement.
			bytesRequired -= new File(Strings.FONT_MIUI).length();
			
			// modify actual space required with bold font
			if (font.getBoldFileName() != null)
				bytesRequired += new File(font.getLocation() + font.getBoldFileName()).length();
			else
				bytesRequired += new File("/system/fonts/DefaultFont-Bold.ttf").length();
			// Unlike the other branches, MIUI falls back to DefaultFont-Bold.ttf without
			// consulting the bold preference, and it counts no monospace slot.
			bytesRequired -= new File(Strings.FONT_MIUI_BOLD).length();
			
			// modify actual space required with clock font
			if (Functions.isPrefClockFontUseRegular(context))
				bytesRequired += new File(font.getLocation() + font.getRegularFileName()).length();
			else
				bytesRequired += new File("/system/fonts/DefaultFont-Clockopia.ttf").length();
			bytesRequired -= new File(Strings.FONT_ANDROID_CLOCK).length();
		}
		else if (Functions.isGT540())
		{
			// modify actual space required with regular font
			bytesRequired += new File(font.getLocation() + font.getRegularFileName()).length();
			bytesRequired -= new File(Strings.FONT_GT540).length();
			
			// modify actual space required with bold font
			if (font.getBoldFileName() != null)
				bytesRequired += new File(font.getLocation() + font.getBoldFileName()).length();
			else
			{
				// With no bold file, the preference chooses between reusing the regular file and
				// the DefaultFont-Bold.ttf already in /system/fonts.
				if (Functions.isPrefBoldFontUseRegularWhenMissing(context))
					bytesRequired += new File(font.getLocation() + font.getRegularFileName()).length();
				else
					bytesRequired += new File("/system/fonts/DefaultFont-Bold.ttf").length();
			}
			bytesRequired -= new File(Strings.FONT_GT540_BOLD).length();

			// modify actual space required with Clock font
			if (Functions.isPrefClockFontUseRegular(context))
				bytesRequired += new File(font.getLocation() + font.getRegularFileName()).length();
			else
				bytesRequired += new File("/system/fonts/DefaultFont-Clockopia.ttf").length();
			bytesRequired -= new File(Strings.FONT_ANDROID_CLOCK).length();

			// modify actual space required with Fullscreen font
			bytesRequired += new File(font.getLocation() + font.getRegularFileName()).length();
			// The GT540 fullscreen slot always receives the regular file, whatever the preferences
			// say.
			bytesRequired -= new File(Strings.FONT_GT540_FULL).length();
		}
		else if (Functions.isAndroidICS())
		{
			// modify actual space required with Regular font
			bytesRequired += new File(font.getLocation() + font.getRegularFileName()).length();
			bytesRequired -= new File(Strings.FONT_ANDROID_ICS).length();
			
			// modify actual space required with Bold font
			if (font.getBoldFileName() != null)
				bytesRequired += new File(font.getLocation() + font.getBoldFileName()).length();
			else
			{
				if (Functions.isPrefBoldFontUseRegularWhenMissing(context))
					bytesRequired += new File(font.getLocation() + font.getRegularFileName()).length();
				else
					bytesRequired += new File("/system/fonts/DefaultFont-Bold.ttf").length();
			}
			bytesRequired -= new File(Strings.FONT_ANDROID_ICS_BOLD).length();

			// modify actual space required with Clock font
			if (Functions.isPrefClockFontUseRegular(context))
				bytesRequired += new File(font.getLocation() + font.getRegularFileName()).length();
			else
				bytesRequired += new File("/system/fonts/DefaultFont-Clockopia.ttf").length();
			bytesRequired -= new File(Strings.FONT_ANDROID_ICS_CLOCK).length();

			// modify actual space required with Monospace font
			if (font.getMonoFileName() != null)
				bytesRequired += new File(font.getLocation() + font.getMonoFileName()).length();
			else
				bytesRequired += new File("/system/fonts/DefaultFont-Mono.ttf").length();
			// The monospace slot falls back to DefaultFont-Mono.ttf when the font has no mono
			// file. There is no preference for this slot.
			bytesRequired -= new File(Strings.FONT_ANDROID_ICS_MONO).length();
		}
		else
		{
			// modify actual space required with Regular font
			bytesRequired += new File(font.getLocation() + font.getRegularFileName()).length();
			bytesRequired -= new File(Strings.FONT_ANDROID).length();
			
			// modify actual space required with Bold font
			if (font.getBoldFileName() != null)
				bytesRequired += new File(font.getLocation() + font.getBoldFileName()).length();
			else
			{
				if (Functions.isPrefBoldFontUseRegularWhenMissing(context))
					bytesRequired += new File(font.getLocation() + font.getRegularFileName()).length();
				else
					bytesRequired += new File("/system/fonts/DefaultFont-Bold.ttf").length();
			}
			bytesRequired -= new File(Strings.FONT_ANDROID_BOLD).length();
			
			// modify actual space required with Clock font
			if (Functions.isPrefClockFontUseRegular(context))
				bytesRequired += new File(font.getLocation() + font.getRegularFileName()).length();
			else
				bytesRequired += new File("/system/fonts/DefaultFont-Clockopia.ttf").length();
			bytesRequired -= new File(Strings.FONT_ANDROID_CLOCK).length();
			
			// modify actual space required with Monospace font
			if (font.getMonoFileName() != null)
				bytesRequired += new File(font.getLocation() + font.getMonoFileName()).length();
			else
				bytesRequired += new File("/system/fonts/DefaultFont-Mono.ttf").length();
			bytesRequired -= new File(Strings.FONT_ANDROID_MONO).length();
		}
		
		// The comparison is strict: 10 MB free, a 1 MB margin and 9 MB required gives 0, which
		// fails.
		if ((bytesAvailable - SPACE_CHECK_SAFETY) - bytesRequired > 0)
			ret[0] = true;
		else
		{
			ret[0] = false;
			// This is the usable KB after the margin, clamped at 0. For example, 512 KB free gives
			// a negative value, so 0 is reported.
			ret[1] = Math.max((int) ((bytesAvailable - SPACE_CHECK_SAFETY)/1024), 0);
			// Integer division truncates, so 1,536,000 bytes is reported as 1500 KB.
			ret[2] = (int) (bytesRequired/1024);
		}
		
		return ret;
	}
	
	// this version checks the space needed to replace a single file
	public static Object[] canApplyFont(String source, String destination)
	{
		// Same result layout and margin as the Font version, but only one file's net size is
		// counted: the source size minus the destination size.
		Object[] ret = new Object[3];
		
		StatFs stats = new StatFs("/system/fonts/");
		long bytesAvailable = stats.getAvailableBlocks() * (long) stats.getBlockSize();
		long bytesRequired = 0;
		
		// modify actual space required with the source file
		bytesRequired += new File(source).length();
		bytesRequired -= new File(destination).length();
		
		if ((bytesAvailable - SPACE_CHECK_SAFETY) - bytesRequired > 0)
			ret[0] = true;
		else
		{
			ret[0] = false;
			ret[1] = Math.max((int) ((bytesAvailable - SPACE_CHECK_SAFETY)/1024), 0);
			ret[2] = (int) (bytesRequired/1024);
		}
		
		return ret;
	}
	/**
	 * Turns a file name (without extension) into a display name by inserting spaces at case and
	 * letter/digit boundaries. For example, "DroidSansMono" gives "Droid Sans Mono", "HTCHand"
	 * gives "HTC Hand" and "ComicSans2" gives "Comic Sans 2". Underscores are kept, so "my_font"
	 * becomes "My _ font". An empty name returns "".
	 */
	public static String getNameFromFile(String fileName)
	{
		// exceptions for file names that can't be split automatically
		if (fileName.equals("tahoma"))
			return "Tahoma";
		else if (fileName.equals("times"))
			return "Times New Roman";
		else if (fileName.equals("trebuc"))
			return "Trebuchet MS";
		else if (fileName.equals("verdana"))
			return "Verdana";
		
		String displayName = "";
		
		// prepare to add space, if needed
		char name;
		// Marks a space to be appended after the current character. It is cleared as soon as it is
		// used, so each space applies to one position only.
		boolean addSpace = false;
		
		// we'll handle the logic via a for() loop
		for (int i = 0; i < fileName.length(); i++)
		{
			// capitalise the first letter
			if (i == 0 && Character.isLowerCase(fileName.charAt(i)))
				name = Character.toUpperCase(fileName.charAt(0));
			// space before an uppercase letter following a lowercase one
			else if (i != 0 && Character.isUpperCase(fileName.charAt(i)) &&
					 Character.isLowerCase(fileName.charAt(i - 1)))
			{
				// The branch order matters here: a lowercase-to-uppercase step is tested before
				// the uppercase-run rules, so "aB" always splits.
				displayName += " ";
				name = fileName.charAt(i);
			}
			// consecutive uppercase letters stay together
			else if (i + 1 < fileName.length() && Character.isUpperCase(fileName.charAt(i)) &&
					 Character.isUpperCase(fileName.charAt(i + 1)))
				name = fileName.charAt(i);
			// space after a letter followed by a non-letter
			else if (i + 1 < fileName.length() && Character.isLetter(fileName.charAt(i)) &&
					 !Character.isLetter(fileName.charAt(i + 1)) &&
					 !Character.isWhitespace(fileName.charAt(i + 1)))
			{
				addSpace = true;
				name = fileName.charAt(i);
			}
			// space after a non-letter followed by a letter
			else if (i + 1 < fileName.length() && !Character.isLetter(fileName.charAt(i)) &&
					 !Character.isWhitespace(fileName.charAt(i)) &&
					 Character.isLetter(fileName.charAt(i + 1)))
			{
				addSpace = true;
				name = fileName.charAt(i);
			}
			// space before the last uppercase letter of a run followed by a lowercase one
			else if (i != 0 && i + 1 < fileName.length() && Character.isUpperCase(fileName.charAt(i)) &&
					 Character.isUpperCase(fileName.charAt(i - 1)) &&
					 Character.isLowerCase(fileName.charAt(i + 1)))
			{
				// This splits off the last capital of a run when a lowercase letter follows, as in
				// "HTCHand". The run's earlier capitals were kept together by the
				// consecutive-uppercase branch.
				displayName += " ";
				name = fileName.charAt(i);
			}
			else
				name = fileName.charAt(i);
			
			// now make the changes
			displayName += name;
			if (addSpace)
			{
				displayName += " ";
				addSpace = false;
			}
		}
		return displayName;
	}
	public static int getDensity(Activity activity)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// densityDpi comes from the default display's metrics as filled in by the window manager.
		return metrics.densityDpi;
	}
	public static void reboot(final Context context, final CommandLine cl, boolean quick)
	{
		// Quick reboot is disabled on MIUI
		final boolean quickR;
		// On MIUI the quick flag is ignored and a full reboot is always requested.
		if (isMIUI())
			quickR = false;
		else
			quickR = quick;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.dialogRestartTitle)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(R.string.dialogRestartMessage)
		.setCancelable(true)
		.setPositiveButton(R.string.dialogButtonRestartNow, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// The progress dialog is indeterminate and cannot be cancelled, so only the
				// Handler message below closes it.
				final ProgressDialog progressDialog = ProgressDialog.show(context, "", context.getString(R.string.progressMessageRebooting), true);
				
				// The Handler is created inside onClick, which runs on the UI thread, so
				// handleMessage runs there and can safely dismiss the dialog.
				final Handler handler = new Handler()
				{
					@Override
					public void handleMessage(Message msg)
					{
						if (msg.what == 0)
							progressDialog.dismiss();
					}
				};
				
				Thread background = new Thread(new Runnable()
				{
					public void run()
					{
						// The reboot command is queued on the CommandLine and then sent, off the
						// UI thread, so the UI does not freeze while the command runs.
						cl.reboot(quickR);
						cl.send();
						// Message 0 is posted only after send() returns, so the dialog stays up
						// for the whole command.
						handler.sendEmptyMessage(0);
					}
				});
				background.start();
			}
		});
		builder.setNegativeButton(R.string.dialogButtonRestartLater, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// Cancelling only closes the dialog; no command is queued.
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		
		alert.show();
	}
	public static boolean isPrefHasBold(Context context)
	{
		// Each preference default is a string resource parsed with Boolean.parseBoolean, so any
		// text other than "true" (ignoring case) gives false.
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).getBoolean(context.getString(R.string.pref_hasBold), Boolean.parseBoolean(context.getString(R.string.pref_hasBoldDefault)));
	}
	public static boolean isPrefRefresh(Context context)
	{
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).getBoolean(context.getString(R.string.pref_refresh), Boolean.parseBoolean(context.getString(R.string.pref_refreshDefault)));
	}
	public static boolean isPrefQuickReboot(Context context)
	{
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).getBoolean(context.getString(R.string.pref_quickReboot), Boolean.parseBoolean(context.getString(R.string.pref_quickRebootDefault)));
	}
	public static boolean isPrefRemove(Context context)
	{
		// Reading this flag consumes it: when it is true, the default is written back with a
		// synchronous commit, so a later call sees the default unless the flag is set again.
		boolean ret = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).getBoolean(context.getString(R.string.pref_remove), Boolean.parseBoolean(context.getString(R.string.pref_removeDefault)));
		if (ret)
			context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit().putBoolean(context.getString(R.string.pref_remove), Boolean.parseBoolean(context.getString(R.string.pref_removeDefault))).commit();
		return ret;
	}
	public static boolean isPrefBoldFontUseRegularWhenMissing(Context context)
	{
		// canApplyFont uses this to decide whether a missing bold file is replaced by the regular
		// file or by DefaultFont-Bold.ttf (in every branch except MIUI).
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).getBoolean(context.getString(R.string.pref_boldBehaviour), Boolean.parseBoolean(context.getString(R.string.pref_boldBehaviourDefault)));
	}
	public static boolean isPrefClockFontUseRegular(Context context)
	{
		// canApplyFont uses this to count the clock slot as the regular file; when it is false,
		// DefaultFont-Clockopia.ttf is counted instead.
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).getBoolean(context.getString(R.string.pref_clockBehaviour), Boolean.parseBoolean(context.getString(R.string.pref_clockBehaviourDefault)));
	}
}
