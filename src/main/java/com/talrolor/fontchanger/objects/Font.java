/*
 * Describes one installed font as a directory plus a regular file, an optional bold file and an
 * optional mono file, and maps those files onto the device's system font paths. The apply methods
 * only queue copy jobs on a caller's Operation, picking targets from Functions.getDeviceType() and
 * fallbacks from user preferences; nothing is copied until that Operation commits. rename renames
 * the files on disk and rewrites the font's database row and any set-font rows pointing at its old
 * paths. delete removes the files through the shared CommandLine, and instances sort by name.
 */
package com.talrolor.fontchanger.objects;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.talrolor.fontchanger.Functions;
import com.talrolor.fontchanger.Main;

import java.io.File;

/**
 * compareTo casts its argument to Font, so comparing against any other type throws
 * ClassCastException.
 */
public class Font implements Comparable<Object> {

	private String mName;
	private String mFontRegular;
	private String mFontBold;
	private String mFontMono;
	
	/**
	 * Always ends in "/" so file names can be appended directly, e.g. "/sdcard/fonts" becomes
	 * "/sdcard/fonts/".
	 */
	private String mFontLocation;
	
	public Font(String name, String fontRegular, String fontBold, String fontMono, String fontLocation)
	{
		mName = name;
		mFontRegular = fontRegular;
		if(fontBold != null)
			mFontBold = fontBold;
		else
			mFontBold = null;
		
		if(fontMono != null)
			mFontMono = fontMono;
		else
			mFontMono = null;
		
		// A null location throws NullPointerException here.
		if(!fontLocation.endsWith("/"))
			mFontLocation = fontLocation + "/";
		else
			mFontLocation = fontLocation;
	}
	
	public String getName()
	{
		return mName;
	}
	
	public String getRegularFileName()
	{
		return mFontRegular;
	}
	
	public String getBoldFileName()
	{
		return mFontBold;
	}
	
	public String getMonoFileName()
	{
		return mFontMono;
	}

	public String getLocation()
	{
		return mFontLocation;
	}
	
	public void applyRegular(Context c, Operation operation)
	{
		// When true, the clock font is overwritten with this font's regular file as well.
		boolean clock = Functions.isPrefClockFontUseRegular(c);
		
		// Stays null when there is no regular file; Operation logs and skips a null source.
		String sourceRegular = mFontRegular != null ? mFontLocation + mFontRegular : null;
		String destinationRegular = null;
		String destinationClock = null;
		String destinationSpecial = null;
		
		// Unlisted device types leave every destination null, and addOperation skips null
		// destinations, so nothing is queued for them.
		switch(Functions.getDeviceType())
		{
			case ANDROID:
				destinationRegular = "/system/fonts/DroidSans.ttf";
				destinationClock = "/system/fonts/Clockopia.ttf";
				break;
			
			case ANDROID_ICS:
				destinationRegular = "/system/fonts/Roboto-Regular.ttf";
				destinationClock = "/system/fonts/Clockopia.ttf";
				break;
			
			case GT540:
				destinationRegular = "/system/fonts/SJSans.ttf";
				destinationClock = "/system/fonts/Clockopia.ttf";
				// Only GT540 gets a special target; elsewhere destinationSpecial stays null and is
				// skipped.
				destinationSpecial = "/system/fonts/SJGothicFull.ttf";
				break;
	
			case MIUI:
				destinationRegular = "/system/fonts/Arial.ttf";
				destinationClock = "/system/fonts/Clockopia.ttf";
				break;

			default:
				break;
		}
		
		if(clock)
  		{
  			//Copy the regular font to the normal, clock and special font
  			operation.addOperation(Operation.Type.COPY,
				sourceRegular,
				destinationRegular,
				destinationClock,
				destinationSpecial);
  		}
  		else
  		{
  			//Copy the regular font to the normal font, the clock font gets the default Clockopia
  			operation.addOperation(Operation.Type.COPY,
        			sourceRegular,
        			destinationRegular,
        			destinationSpecial); //Important: null can be specified and will be skipped
  			// Restores the clock font from the DefaultFont-Clockopia backup, so turning the
  			// preference off undoes an earlier regular-to-clock copy.
  			operation.addOperation(Operation.Type.COPY,
        			"/system/fonts/DefaultFont-Clockopia.ttf",
        			destinationClock);
  		}
	}
	
	public void applyBold(Context c, Operation operation)
	{
		// When the font has no bold file, this preference chooses between the default bold backup
		// (false) and this font's regular file (true).
		boolean bold = Functions.isPrefBoldFontUseRegularWhenMissing(c);

		String sourceBold = null;
		String destinationBold = null;
		
		// Decide what to use as bold font
  		if(!bold)
  		{
  			if(mFontBold != null)
  				sourceBold = mFontLocation + mFontBold;
  			else
  				// Not found, use bold inside default font
  				sourceBold = "/system/fonts/DefaultFont-Bold.ttf";
  		}
  		else {
  			if(mFontBold != null)
  				sourceBold = mFontLocation + mFontBold;
  			else
  				// Not found, use regular font
  				sourceBold = mFontLocation + mFontRegular;
  		}
		
  		// Unlisted device types leave destinationBold null, so the queued copy is dropped.
  		switch(Functions.getDeviceType())
		{
			case ANDROID:
				destinationBold = "/system/fonts/DroidSans-Bold.ttf";
				break;
			
			case ANDROID_ICS:
				destinationBold = "/system/fonts/Roboto-Bold.ttf";
				break;

			case MIUI:
				destinationBold = "/system/fonts/Arial-Bold.ttf";
				break;

			case GT540:
				destinationBold = "/system/fonts/SJSans-Bold.ttf";
				break;

			default:
				break;
			}
			
		operation.addOperation(Operation.Type.COPY, sourceBold, destinationBold);
	}
	
	public void applyMono(Context c, Operation operation)
	{
		String sourceMono = null;
		String destinationMono = null;
		
		// A font without a mono file restores the default mono backup instead.
		if(mFontMono != null)
  			sourceMono = mFontLocation + mFontMono;
		else
			sourceMono = "/system/fonts/DefaultFont-Mono.ttf";
		
		// Only ANDROID and ANDROID_ICS have a mono target, both DroidSansMono.ttf.
		switch(Functions.getDeviceType())
		{
			case ANDROID:
				destinationMono = "/system/fonts/DroidSansMono.ttf";
				break;
			
			case ANDROID_ICS:
				destinationMono = "/system/fonts/DroidSansMono.ttf";
				break;

			default:
				break;
		}
		
		operation.addOperation(Operation.Type.COPY, sourceMono, destinationMono);
	}
	
	/**
	 * Operation groups jobs by source, so if the regular file is also the bold fallback, its bold
	 * destination is appended to the same source entry.
	 */
	public void apply(Context c, Operation operation)
	{
		applyRegular(c, operation);
		applyBold(c, operation);
		applyMono(c, operation);
	}
	
	public void rename(String newFontName)
	{
		// The row is deleted while the fields still hold the old values and is inserted again
		// after they change.
		DataHelper db = Main.mDataHelper;
		
		db.deleteFont(this);
		
		// Old values are kept both to restore on failure and to build the old paths for the file
		// and set-font updates.
		String oldName = mName;
		String oldRegular = mFontRegular;
		String oldBold = mFontBold;
		String oldMono = mFontMono;
		
		mName = newFontName;
		// Spaces are stripped after trimming, e.g. " My Font " gives "MyFont.ttf",
		// "MyFont-Bold.ttf" and "MyFont-Mono.ttf".
		mFontRegular = mName.trim().replace(" ", "") + ".ttf";
		
		if(!TextUtils.isEmpty(mFontBold))
			mFontBold = mName.trim().replace(" ", "") + "-Bold.ttf";
		
		if(!TextUtils.isEmpty(mFontMono))
			mFontMono = mName.trim().replace(" ", "") + "-Mono.ttf";
			
		// Rename on filesystem
		File currentRegular = new File(mFontLocation + oldRegular);
		File moveToRegular = new File(mFontLocation + mFontRegular);
		// Only the regular rename decides success; if it fails, the old fields and row are
		// restored and nothing else is touched.
		if(!currentRegular.renameTo(moveToRegular))
		{
			// Nothing moved, so the font keeps its old name, files and row.
			mName = oldName;
			mFontRegular = oldRegular;
			mFontBold = oldBold;
			mFontMono = oldMono;
			db.insertFont(this, false);
			return;
		}
			
		if(!TextUtils.isEmpty(mFontBold))
		{
			File currentBold = new File(mFontLocation + oldBold);
			File moveToBold = new File(mFontLocation + mFontBold);
			// Bold and mono rename results are not checked, so a failed rename here leaves the
			// database naming a file that does not exist.
			currentBold.renameTo(moveToBold);
		}
			
		if(!TextUtils.isEmpty(mFontMono))
		{
			File currentMono = new File(mFontLocation + oldMono);
			File moveToMono = new File(mFontLocation + mFontMono);
			currentMono.renameTo(moveToMono);
		}
			
		// Rename in database
		db.insertFont(this, false);
		
		// Rename the set fonts too
		Cursor c = db.getSetFonts();
		
		c.moveToFirst();
		while(!c.isAfterLast())
		{
			// Column 1 holds the set font's name and column 2 the full source path stored by
			// Operation.commit.
			String setFontName = c.getString(c.getColumnIndex(DataHelper.TABLE_COLUMNS_SETFONTS[1]));
			String setFontFile = c.getString(c.getColumnIndex(DataHelper.TABLE_COLUMNS_SETFONTS[2]));
			
			if(setFontFile.equals(mFontLocation + oldRegular))
				// Regular of this font
				db.setSetFont(setFontName, mFontLocation + mFontRegular);
			else if(setFontFile.equals(mFontLocation + oldBold))
				// Bold of this font
				db.setSetFont(setFontName, mFontLocation + mFontBold);
			else if(setFontFile.equals(mFontLocation + oldMono))
				// Mono of this font
				db.setSetFont(setFontName, mFontLocation + mFontMono);
			
			c.moveToNext();
		}
		
		c.close();
	}
	
	public void delete()
	{
		// The system partition is remounted read-write and sent first; the second send runs the
		// queued removals.
		CommandLine cmd = Main.mCommandLine;
		cmd.systemRw();
		cmd.send();
		cmd.remove(mFontLocation + mFontRegular, false);
		
		if(mFontBold != null)
			cmd.remove(mFontLocation + mFontBold, false);
		
		if(mFontMono != null)
			cmd.remove(mFontLocation + mFontMono, false);
		
		cmd.send();
	}
	
	public int compareTo(Object another) {
		return mName.compareTo(((Font)another).getName());
	}
}
