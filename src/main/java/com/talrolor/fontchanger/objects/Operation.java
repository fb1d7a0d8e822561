/*
 * Collects copy and move jobs grouped by source path and runs them in one commit. commit first
 * sums the net bytes the jobs add and throws NotEnoughSpaceException if they don't fit on the
 * chosen partition. Otherwise it issues each command through the shared CommandLine, chmods files
 * placed under /system/fonts/ and records in DataHelper which source each system font now comes
 * from. The constructor remounts system read-write at once. After commit both maps are null, so
 * later adds are logged and ignored.
 */
package com.talrolor.fontchanger.objects;

import android.os.StatFs;
import android.util.Log;

import com.talrolor.fontchanger.Main;
import com.talrolor.fontchanger.Strings;
import com.talrolor.fontchanger.exceptions.NotEnoughSpaceException;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class Operation {
	
  private static final String TAG = Operation.class.getSimpleName();

  /**
   * One MiB kept free as a margin below the reported available space.
   */
  private static final long SPACE_CHECK_SAFETY = 1024 * 1024 * 1;
  
  /**
   * Partition whose free space commit checks; its directory is passed to StatFs.
   */
  public enum Partition {
    SYSTEM("/system/"),
    SDCARD("/sdcard/");

    private final String mDirectory;

    Partition(String directory) {
    	mDirectory = directory;
    }
  }

  public enum Type {
    COPY,
    MOVE
  }
  
  /**
   * Parallel maps keyed by source: element k of a destination list pairs with element k of that
   * source's type list.
   */
  private HashMap<String, LinkedList<String>> mOperations;
  private HashMap<String, LinkedList<Type>> mOperationsType;		// source as key

  private CommandLine mCommandLine;
  private DataHelper mDataHelper;
  private Partition mPartition;

  public Operation(Partition partition) {
  	mOperations = new HashMap<String, LinkedList<String>>();
  	mOperationsType = new HashMap<String, LinkedList<Type>>();
    mPartition = partition;
    
    mCommandLine = Main.mCommandLine;
    mDataHelper = Main.mDataHelper;
    
    // We need rw
    mCommandLine.systemRw();
	mCommandLine.send();
  }

  // Multiple destinations from same source
  public void addOperation(Type type, String from, String... to) {
  	// Null only after commit.
  	if (mOperations != null) {
      if (from != null) {
      	LinkedList<String> toList;
      	LinkedList<Type> typeList;
      	
      	// A repeated source appends to its lists, e.g. (COPY, a, x) then (MOVE, a, y) gives [x, y]
      	// with [COPY, MOVE].
      	if (mOperations.containsKey(from)) {
      		toList = mOperations.get(from);
      		typeList = mOperationsType.get(from);
      	}
      	else {
      		toList = new LinkedList<String>();
      		typeList = new LinkedList<Type>();
      	}
      		
      	for (String toEl : to) {
	        if (toEl != null) {
	          toList.add(toEl);
	          typeList.add(type);
	        } else
	          Log.d(TAG, "Destination is null");
      	}
      	
      	mOperations.put(from, toList);
      	mOperationsType.put(from, typeList);
      } else
        Log.d(TAG, "Source is null");
    } else
      Log.w(TAG, "Adding operation after commit");
  }
  
  /**
   * With swapKeyAndValue the map's values become sources, so several keys sharing one value end up
   * as several destinations of one source.
   */
  public void addOperations(Type typ, Map<String, String> operations, boolean swapKeyAndValue) {
  	if (mOperations != null) {
  		Iterator<Map.Entry<String, String>> iter = operations.entrySet().iterator();
  		
  		while (iter.hasNext()) {
  			Map.Entry<String, String> current = iter.next();

  			if (!swapKeyAndValue)
  				addOperation(typ, current.getKey(), current.getValue());
  			else
  				addOperation(typ, current.getValue(), current.getKey());
  		}
  	} else
  		Log.w(TAG, "Adding operations after commit");
  }

  public void commit() throws NotEnoughSpaceException {
  	// First check if we have enough memory
	Iterator<Map.Entry<String, LinkedList<String>>> i = mOperations.entrySet().iterator();
	// Declare requiredSpace, which is the number of bytes that need to be available on the partition
	long requiredSpace = 0;
  	StatFs stat = new StatFs(mPartition.mDirectory);
  	// Available bytes minus a safety margin
  	long availableSpace = (long) stat.getAvailableBlocks() * stat.getBlockSize() - SPACE_CHECK_SAFETY;
	
	// Each job adds source length minus destination length; a missing destination has length 0.
	// E.g. a 300 KB source over a 200 KB file needs 100 KB, and replacing a larger file lowers the
	// total.
	while (i.hasNext()) {
		Map.Entry<String, LinkedList<String>> entry = i.next();
		String from = entry.getKey();
		LinkedList<String> tos = entry.getValue();
		LinkedList<Type> types = mOperationsType.get(from);
		File fi = new File(from);
		
		for (int k = 0; k < tos.size(); k++) {
			File fo = new File(tos.get(k));
			Type type = types.get(k);
		
			if (type == Type.COPY)
				// When copying: source keeps existing, partition must have enough empty space
				requiredSpace += fi.length() - fo.length();
			else if (type == Type.MOVE)
				// When moving: partition must have enough empty space as well
				requiredSpace += fi.length() - fo.length();
		}
	}
	
	// The remaining space must stay above 0
	if (availableSpace - requiredSpace <= 0)
		throw new NotEnoughSpaceException(Math.max(availableSpace, 0), requiredSpace);

	// Commands are issued only once the space check has passed.
	i = mOperations.entrySet().iterator();

	while (i.hasNext()) {
		Map.Entry<String, LinkedList<String>> entry = i.next();
		
		String from = entry.getKey();
		LinkedList<String> tos = entry.getValue();
		LinkedList<Type> types = mOperationsType.get(from);
		
		for (int k = 0; k < tos.size(); k++) {
			String to = tos.get(k);
			Type type = types.get(k);
			
			if (type == Type.COPY)
				mCommandLine.copy(from, to);
			else if (type == Type.MOVE)
				mCommandLine.move(from, to);
			
			// Font file, chmod and database required
			if (to.startsWith("/system/fonts/")) {
				// Quotes the path so spaces or quotes in it stay one shell argument.
				mCommandLine.command("chmod 644 " + shellQuote(to) + "\n");
				
				// A source listed among the Strings.FONTS values clears the destination's set-font
				// entry; any other source is recorded unless FONTS maps it to exactly this
				// destination.
				if (Strings.FONTS.containsValue(from)) {
					// Source is a default font, so reset the set font
					mDataHelper.setSetFont(new File(to).getName(), "");
				} else if (Strings.FONTS.get(from) == null || (Strings.FONTS.get(from) != null && !Strings.FONTS.get(from).equals(to))) {
					// Record the source as set font, unless it is the mapped font for this destination
					mDataHelper.setSetFont(new File(to).getName(), from);
				}
			}
		}
	}
	
  	// The final send runs the queued commands; the maps are then nulled to refuse further jobs.
  	mCommandLine.send();

    mOperations = null;
    mOperationsType = null;
  }

  public int getNumberOfOperations() {
    // Counts distinct sources, not destinations; throws NullPointerException once commit has run.
    return mOperations.size();
  }

  private static String shellQuote(String argument) {
    // Each embedded quote closes, escapes and reopens the string, e.g. O'Brien becomes
    // 'O'\''Brien'.
    return "'" + argument.replace("'", "'\\''") + "'";
  }
}
