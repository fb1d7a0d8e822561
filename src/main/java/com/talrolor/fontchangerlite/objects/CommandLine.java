package com.talrolor.fontchangerlite.objects;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A wrapper for the binary 'su' executable that allows the developer to send
 * custom commands and scripts to the system and retrieve the response from the
 * system. Uses the platform-specific 'su' binary
 */
public class CommandLine {
	/**
	 * Each send() ends the current shell with exit and starts a new one. Commands queued before it
	 * run as one batch, and shell state such as the working directory does not carry over.
	 */
	private Process process;
	private DataOutputStream commandStream;
	private DataInputStream resultStream, errorStream;
	private ArrayList<String> input, error;
	private String su = "/system/bin/su";

	/**
	 * Used to make a new 'su' process.
	 */
	public CommandLine() {
		// The su paths are tried in order, and the bare name su is resolved against the working
		// directory. If none exists, a plain sh without root is started.
		if (!(new File(su)).exists()) {
			su = "/system/xbin/su";
			if (!(new File(su)).exists()) {
				su = "su";
				if (!(new File(su)).exists()) {
					su = "sh";
					Log.w("Font Changer: CommandLine constructor", "Failed to find 'su'");
				}
			}
		}

		try {
			// If exec fails the streams stay null, so later writes throw NullPointerException.
			// Only checkSu catches it, and only systemRo restarts the shell first.
			process = Runtime.getRuntime().exec(su);
			commandStream = new DataOutputStream(process.getOutputStream());
			resultStream = new DataInputStream(process.getInputStream());
			errorStream = new DataInputStream(process.getErrorStream());
		} catch (IOException e) {
			Log.e("Font Changer: CommandLine constructor", e.getMessage());
		}

		input = new ArrayList<String>();
		error = new ArrayList<String>();
	}

	/**
	 * Used internally to refresh the 'su' process.
	 */
	private void create() {
		try {
			// The finished shell's pipes are closed before the next shell starts.
			if (commandStream != null) {
				commandStream.close();
				resultStream.close();
				errorStream.close();
			}
			process = Runtime.getRuntime().exec(su);
			commandStream = new DataOutputStream(process.getOutputStream());
			resultStream = new DataInputStream(process.getInputStream());
			errorStream = new DataInputStream(process.getErrorStream());
		} catch (IOException e) {
			Log.e("Font Changer: CommandLine create()", e.getMessage());
		}
	}

	/**
	 * Wraps a value in single quotes so the shell passes it on literally.
	 */
	private static String quote(String value) {
		// Example: it's becomes 'it'\''s', which closes the quote, adds an escaped quote and
		// reopens it. A null value becomes the text null.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	/**
	 * Determines if the 'su' command is passed with an ID of 0.
	 * 
	 * @return Opening command-line, with ID 0?
	 */
	public synchronized boolean checkSu() {
		try {
			// The reply is read only after send() closes the shell. A root shell prints a line
			// containing uid=0.
			commandStream.writeBytes("id\n");
		} catch (IOException e) {
			// Broken pipe means the shell has already exited, for example when su was refused.
			// Other IOExceptions fall through to send().
			if (String.valueOf(e.getMessage()).contains("Broken pipe")) {
				return false;
			}
		} catch (NullPointerException e) {
			Log.e("FontChanger", "" + e.getMessage());
			return false;
		}

		send();

		// Every collected output line must contain uid=0, and there must be at least one.
		for (int i = 0; i < input.size(); i++) {
			if (!input.get(i).contains("uid=0")) {
				return false;
			}
		}

		return !input.isEmpty();

	}

	/**
	 * Checks for the required Busybox commands.
	 * 
	 * @return result - 0 = Commands found | 1 = Busybox not found | 2 = Commands not found
	 */
	public synchronized int checkBusybox() {
		boolean hasMount = false, hasChmod = false;

		try {
			// With no arguments busybox prints its list of commands, which the loops below search.
			commandStream.writeBytes("busybox\n");
		} catch (IOException e) {
			Log.e("Font Changer: CommandLine checkBusybox()", e.getMessage());
		}

		send();

		// Busybox not found, it doesn't return anything regardless
		for (int i = 0; i < error.size(); i++) {
			if (error.get(i).contains("busybox") && error.get(i).contains("not found"))
				return 1;
		}

		// Returns 0 once both names have appeared, possibly on different lines. Matching is by
		// substring, so umount also counts as mount.
		for (int i = 0; i < input.size(); i++) {
			if (!hasMount && input.get(i).contains("mount"))
				hasMount = true;
			if (!hasChmod && input.get(i).contains("chmod"))
				hasChmod = true;

			if (hasMount && hasChmod) {
				return 0;
			}
		}

		return 2;
	}

	/**
	 * Checks whether /system/ is writeable.
	 * 
	 * @return writeable
	 */
	public synchronized boolean checkSystemWrite() {
		try {
			// Writability is probed by remounting and creating a test directory. The directory is
			// removed only if it is found afterwards, and /system stays mounted read-write either
			// way.
			commandStream.writeBytes("busybox mount -o rw,remount /system\n");
			commandStream.writeBytes("busybox mkdir /system/fonts/test\n");
		} catch (IOException e) {
			Log.e("Font Changer: CommandLine checkSystemWrite()", e.getMessage());
		}
		send();

		if (checkLocation("/system/fonts/test")) {
			try {
				commandStream.writeBytes("busybox rm -r /system/fonts/test\n");
			} catch (IOException e) {
				Log.e("Font Changer: CommandLine checkSystemWrite()", e.getMessage());
			}
			send();
			return true;
		}
		return false;
	}

	/**
	 * Checks if a location on the file system exists.
	 * 
	 * @param location
	 *            - Location to check
	 * @return exists?
	 */
	public synchronized boolean checkLocation(String location) {
		// Checks with the app's own permissions, not through the su shell.
		return (new File(location)).exists();
	}

	/**
	 * Determines if the contents of a symlink are equal to a given string.
	 * 
	 * @param link
	 *            - Link to be checked
	 * 
	 * @param target
	 *            - Expected link contents
	 * @return match?
	 */
	public synchronized boolean checkLink(String link, String target) {
		try {
			// readlink prints the link contents; the result is true only if a line equals target
			// exactly.
			commandStream.writeBytes("busybox readlink " + quote(link) + "\n");
		} catch (IOException e) {
			Log.e("Font Changer: CommandLine checkLink()", e.getMessage());
		}

		send();

		for (int i = 0; i < input.size(); i++) {
			if (input.get(i).equals(target)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks the size of a given file.
	 * 
	 * @param location
	 *            - Location of the file
	 * 
	 * @return size - Size of the file in bytes
	 */
	public synchronized long checkSize(String location) {
		// File.length gives 0 for a missing file.
		File file = new File(location);
		return file.length();
	}

	/**
	 * Remounts the /system directory as read-write.
	 */
	public synchronized void systemRw() {
		try {
			// Only queues the command; like the file helpers below, it runs at the next send().
			commandStream.writeBytes("busybox mount -o rw,remount /system\n");
		} catch (IOException e) {
			Log.e("Font Changer: CommandLine systemRw()", e.getMessage());
		}
	}

	/**
	 * Remounts the /system directory as read-only
	 */
	public synchronized void systemRo() {
		// A failed constructor leaves the stream null, so a new shell is started before queuing.
		if (this.commandStream == null) {
			create();
		}
		try {
			commandStream.writeBytes("busybox mount -o ro,remount /system\n");
		} catch (IOException e) {
			Log.e("Font Changer: CommandLine systemRo()", e.getMessage());
		}
	}

	/**
	 * Makes a directory.
	 * 
	 * @param location
	 *            - Location of the directory
	 */
	public synchronized void mkdir(String location) {
		try {
			commandStream.writeBytes("busybox mkdir " + quote(location) + "\n");
		} catch (IOException e) {
			Log.e("Font Changer: CommandLine mkdir()", e.getMessage());
		}
	}

	/**
	 * Copies a file from one location to another, and retains the original.
	 * 
	 * @param oldLocation
	 *            - Current location of the file
	 * @param newLocation
	 *            - New location of the file
	 */
	public synchronized void copy(String oldLocation, String newLocation) {
		try {
			commandStream.writeBytes("busybox cp -f " + quote(oldLocation) + " " + quote(newLocation) + "\n");
		} catch (IOException e) {
			Log.e("Font Changer: CommandLine copy()", e.getMessage());
		}
	}

	/**
	 * Moves a file from one location to another, deletes the original.
	 * 
	 * @param oldLocation
	 *            - Current location of the file
	 * @param newLocation
	 *            - New location of the file
	 */
	public synchronized void move(String oldLocation, String newLocation) {
		try {
			commandStream.writeBytes("busybox mv -f " + quote(oldLocation) + " " + quote(newLocation) + "\n");
		} catch (IOException e) {
			Log.e("Font Changer: CommandLine move()", e.getMessage());
		}
	}

	/**
	 * Creates a symbolic link (symlink)
	 * 
	 * @param target
	 *            - Location of file to link to
	 * @param linkLocation
	 *            - Location of where the symlink goes
	 */
	public synchronized void link(String target, String linkLocation) {
		try {
			commandStream.writeBytes("busybox ln -s -f " + quote(target) + " " + quote(linkLocation) + "\n");
		} catch (IOException e) {
			Log.e("Font Changer: CommandLine link()", e.getMessage());
		}
	}

	/**
	 * Removes a file or directory.
	 * 
	 * @param location
	 *            - Location of the file to remove
	 * @param isFolder
	 *            - Is the location a directory?
	 */
	public synchronized void remove(String location, boolean isFolder) {
		try {
			if (isFolder == false)
				commandStream.writeBytes("busybox rm " + quote(location) + "\n");
			else if (isFolder == true)
				commandStream.writeBytes("busybox rm -r " + quote(location) + "\n");
		} catch (IOException e) {
			Log.e("Font Changer: CommandLine remove()", e.getMessage());
		}
	}

	/**
	 * Requests that a new command be sent to a system call.
	 * 
	 * @param command
	 *            - Command to be sent
	 */
	public synchronized void command(String command) {
		try {
			// The text is written unchanged, so callers must add the trailing newline and any
			// quoting.
			commandStream.writeBytes(command);
		} catch (IOException e) {
			Log.e("Font Changer: CommandLine command()", e.getMessage());
		}
	}

	/**
	 * Reboot the device, implying that all changes have been committed.
	 * 
	 * @param soft
	 *            false = full reboot | true = soft reboot
	 */
	public synchronized void reboot(boolean soft) {
		try {
			// Everything here is only queued, since send() is never called. It takes effect when a
			// later send() closes the shell.
			systemRw();

			commandStream.writeBytes("busybox sync\n");

			if (soft) {
				// The soft path ends system_server by name, then by PID. Example: the line "system
				// 312 85 ..." squeezes to single spaces and field 2 gives 312.
				commandStream.writeBytes("busybox killall system_server\n");
				commandStream
						.writeBytes("busybox kill $(busybox ps | busybox grep system_server | busybox tr -s ' ' | busybox cut -d ' ' -f2)\n");
			} else {
				// The full path tries reboot, waits one second, then runs a reboot binary from a
				// path relative to the working directory.
				commandStream.writeBytes("reboot\n");
				commandStream.writeBytes("busybox sleep 1\n");
				commandStream.writeBytes("./data/data/com.koushikdutta.rommanager/files/reboot\n");
			}
		} catch (IOException e) {
			Log.e("Font Changer: CommandLine reboot()", e.getMessage());
		}
	}

	/**
	 * Sends all of the commands requested thus far to the system for processing.
	 */
	public synchronized void send() {
		// read() adds this batch's output to the emptied lists; a batch that fails before it
		// leaves them empty.
		input.clear();
		error.clear();
		try {
			// exit makes the shell end after the queued commands; without it waitFor would never
			// return.
			commandStream.writeBytes("exit\n");
			commandStream.flush();
			process.waitFor();
			read();
		} catch (IOException e) {
			Log.e("Font Changer: CommandLine send()", e.getMessage());
		} catch (InterruptedException e) {
			Log.e("Font Changer: CommandLine send()", e.getMessage());
		}

		// A new shell is always started, even after an error, so the object can queue the next
		// batch.
		create();
	}

	/**
	 * Requests the latest data from the system.
	 */
	private synchronized void read() throws IOException {
		// Output is read after the process has ended. available() stops the loop, so only bytes
		// already buffered are collected.
		while (resultStream.available() > 0)
			input.add(resultStream.readLine());
		while (errorStream.available() > 0)
			error.add(errorStream.readLine());
	}

	/**
	 * Returns the current screen density.
	 */
	public synchronized String getDensity() {
		try {
			commandStream.writeBytes("busybox cat \"/system/build.prop\" | busybox grep \"ro.sf.lcd_density\"\n");
		} catch (IOException e) {
			Log.e("Font Changer: CommandLine getDensity()", e.getMessage());
		}

		send();

		for (int i = 0; i < input.size(); i++) {
			String line = input.get(i);

			if (line.contains("density=")) {
				// Example: ro.sf.lcd_density=240 yields 240; the 8 is the length of density=.
				return line.substring(line.lastIndexOf("density=") + 8, line.length());
			}
		}

		// Empty when build.prop has no density line.
		return "";
	}

	/**
	 * Modifies the current screen density.
	 */
	public synchronized void setDensity(String oldDpi, String newDpi) {
		try {
			systemRw();
			// The values go into the sed expression unquoted, so they must be plain numbers. Only
			// the exact old value is replaced, and any other current value leaves the file
			// unchanged.
			commandStream.writeBytes("busybox sed -i -e 's/ro.sf.lcd_density=" + oldDpi + "/ro.sf.lcd_density=" + newDpi
					+ "/' \"/system/build.prop\"\n");
		} catch (IOException e) {
			Log.e("Font Changer: CommandLine setDensity()", e.getMessage());
		}

		send();
	}

	/**
	 * Appends a screen density entry to build.prop
	 * 
	 * @param dpi
	 *            The value to write into the file
	 */
	public synchronized void insertDensity(int dpi) {
		try {
			systemRw();
			// build.prop is not checked first, so each call appends another comment and density
			// line.
			commandStream.writeBytes("busybox echo \"# inserted by Font Changer\" >> \"/system/build.prop\"\n");
			commandStream.writeBytes("busybox echo \"ro.sf.lcd_density=" + dpi + "\" >> \"/system/build.prop\"\n");
		} catch (IOException e) {
			Log.e("Font Changer: CommandLine insertDensity()", e.getMessage());
		}

		send();
	}
}
