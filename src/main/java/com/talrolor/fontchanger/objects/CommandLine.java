/*
 * Drives a root shell in batches. Command methods write busybox lines to the shell's input, and
 * send() closes the batch, fills mInput and mError with its stdout and stderr lines and opens a
 * new shell. Methods that need output, such as checkAll, checkLink and getDensity, call send() and
 * then scan those lists, so commands queued earlier by copy, move or mkdir run in the same batch
 * and their output lands in the same lists. Every public method is synchronized on the instance
 * because they share one process and its streams.
 */
package com.talrolor.fontchanger.objects;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

public class CommandLine {
	private static final String TAG = CommandLine.class.getSimpleName();
	/**
	 * The first su binary found at a fixed path, or plain "su" resolved through the shell's path.
	 */
	private String mSuLocation;
	private Process mProcess;
	private OutputStream mOutputStream;
	private BufferedReader mInputReader;
	private BufferedReader mErrorReader;
	/**
	 * Stdout lines of the last batch; mError holds its stderr lines.
	 */
	private ArrayList<String> mInput;
	private ArrayList<String> mError;
	
	/**
	 * checkAll reports the first failing check in the order SU_FAIL, BB_MISSING, BB_UNSUPORTED,
	 * SW_FAIL.
	 */
	public enum CheckStatus {
		OK, SU_FAIL, BB_MISSING, BB_UNSUPORTED, SW_FAIL
	}
	
	public CommandLine() {
		if (new File("/system/bin/su").exists()) {
			mSuLocation = "/system/bin/su";
		} else if (new File("/system/xbin/su").exists()) {
			mSuLocation = "/system/xbin/su";
		} else {
			Log.w(TAG, "Superuser binary not found, trying 'su'");
			mSuLocation = "su";
		}
		// If exec fails, the streams stay null and later writes throw NullPointerException;
		// checkAll turns that into SU_FAIL.
		try {
			mProcess = Runtime.getRuntime().exec(mSuLocation);
			// The constructor wraps the stream in DataOutputStream while create() uses it raw;
			// only write, flush and close are called on it, so both behave the same here.
			mOutputStream = new DataOutputStream(mProcess.getOutputStream());
			mInputReader = new BufferedReader(new InputStreamReader(mProcess.getInputStream()));
			mErrorReader = new BufferedReader(new InputStreamReader(mProcess.getErrorStream()));
		} catch (IOException e) {
			Log.e("Font Changer: CommandLine constructor", e.getMessage());
		}
		mInput = new ArrayList<String>();
		mError = new ArrayList<String>();
	}
	
	private synchronized void create() {
		try {
			if (mOutputStream != null) {
				mOutputStream.close();
			}
			if (mInputReader != null) {
				mInputReader.close();
			}
			if (mErrorReader != null) {
				mErrorReader.close();
			}
			// The old process has already exited after send(), so only its streams are closed
			// before the new shell starts.
			mProcess = Runtime.getRuntime().exec(mSuLocation);
			mOutputStream = mProcess.getOutputStream();
			mInputReader = new BufferedReader(new InputStreamReader(mProcess.getInputStream()));
			mErrorReader = new BufferedReader(new InputStreamReader(mProcess.getErrorStream()));
		} catch (IOException e) {
			Log.e("Font Changer: CommandLine create()", e.getMessage());
		}
	}
	
	// Escapes the characters that keep a special meaning inside double quotes in the shell
	private static String escape(String value) {
		// Backslashes are doubled first so the ones added before quotes, dollars and backticks are
		// not doubled again: a"b becomes a\"b.
		return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
	}
	
	// Escapes a value for use inside a single quoted sed substitution, as pattern or as replacement
	private static String sedEscape(String value, boolean pattern) {
		// A pattern escapes backslash, slash, dot, star, brackets, caret and dollar, and a
		// replacement escapes backslash, slash and ampersand: pattern 1.5 becomes 1\.5,
		// replacement a&b becomes a\&b.
		String escaped = String.valueOf(value).replaceAll(pattern ? "[\\\\/.*\\[\\]^$]" : "[\\\\/&]", "\\\\$0").replace("\n", "\\n");
		// Each single quote becomes '\'' to close the quoted sed script, add an escaped quote and
		// reopen it.
		return escaped.replace("'", "'\\''");
	}
	
	/**
	 * checks if the settings for the system are correct.
	 * 
	 * @return CheckStatus code
	 */
	public synchronized CheckStatus checkAll(boolean retry) {
		try {
			// With retry the current shell is killed and a fresh one opened before probing.
			if (retry) {
				mProcess.destroy();
				create();
			}
			// id shows the user id, bare busybox lists its applets, the remount asks for write
			// access and the test directory proves /system can be written.
			mOutputStream.write("id\n".getBytes());
			mOutputStream.write("busybox\n".getBytes());
			mOutputStream.write("busybox mount -o rw,remount /system\n".getBytes());
			mOutputStream.write("busybox mkdir /system/fonts/test\n".getBytes());
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			return CheckStatus.SU_FAIL;
		} catch (NullPointerException e) {
			if(e.getMessage() != null) {
				Log.e(TAG, e.getMessage());
			}
			return CheckStatus.SU_FAIL;
		}
		send();
		boolean checkSu = false;
		// Busybox counts as present unless the shell reports it "not found" below, so that a
		// busybox without chmod or mount is told apart as unsupported.
		boolean checkBB = true;
		boolean checkBbMount = false;
		boolean checkBbChmod = false;
		boolean checkSw = false;
		for (String line : mInput) {
			// A uid=0 in the id output means the shell runs as root.
			if (!checkSu && line.contains("uid=0")) {
				checkSu = true;
			}
			// An output line naming chmod or mount shows that applet.
			if (line.contains("chmod")) {
				checkBbChmod = true;
			}
			if (line.contains("mount")) {
				checkBbMount = true;
			}
		}
		for (String line : mError) {
			if (line.contains("busybox")) {
				if (line.contains("not found")) {
					checkBB = false;
				}
			}
		}
		// The directory is checked from the app process, so it exists only if the root shell
		// created it; it is then removed in a batch of its own.
		if (checkLocation("/system/fonts/test")) {
			checkSw = true;
			try {
				mOutputStream.write("busybox rm -rf /system/fonts/test\n".getBytes());
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
			send();
		}
		// Example: root found and busybox present, with mount listed but chmod not, gives
		// BB_UNSUPORTED before the write check is looked at.
		return !checkSu ? CheckStatus.SU_FAIL : !checkBB ? CheckStatus.BB_MISSING : (!checkBbChmod || !checkBbMount) ? CheckStatus.BB_UNSUPORTED : !checkSw ? CheckStatus.SW_FAIL : CheckStatus.OK;
	}
	
	/**
	 * Does not call send(), so commands still queued in the shell are not waited for.
	 */
	public synchronized boolean checkLocation(String location) {
		return new File(location).exists();
	}
	
	/**
	 * readlink prints the link's target; the result is true only if a whole output line of the
	 * batch equals the target.
	 */
	public synchronized boolean checkLink(String link, String target) {
		try {
			mOutputStream.write(("busybox readlink \"" + escape(link) + "\"\n").getBytes());
		} catch (IOException e) {
			Log.e("Font Changer: CommandLine checkLink()", e.getMessage());
		}
		send();
		for (int i = 0; i < mInput.size(); i++) {
			if (mInput.get(i).equals(target)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * File.length() returns 0 for a missing file, just as for an empty one.
	 */
	public synchronized long checkSize(String location) {
		return new File(location).length();
	}
	
	/**
	 * Only queues the remount; it runs when the next send() closes the batch.
	 */
	public synchronized void systemRw() {
		try {
			mOutputStream.write("busybox mount -o rw,remount /system\n".getBytes());
		} catch (IOException e) {
			Log.e("Font Changer: CommandLine systemRw()", e.getMessage());
		}
	}
	
	public synchronized void systemRo() {
		// Opens a new shell first when the stream is null, such as after a failed start.
		if(mOutputStream == null) {
			create();
		}
		try {
			mOutputStream.write("busybox mount -o ro,remount /system\n".getBytes());
		} catch (IOException e) {
			Log.e("Font Changer: CommandLine systemRo()", e.getMessage());
		}
	}
	
	public synchronized void mkdir(String dir) {
		try {
			mOutputStream.write(("busybox mkdir \"" + escape(dir) + "\"\n").getBytes());
		} catch (IOException e) {
			Log.e("Font Changer: CommandLine mkdir()", e.getMessage());
		}
	}
	
	public synchronized void copy(String source, String des) {
		try {
			mOutputStream.write(("busybox cp -f \"" + escape(source) + "\" \"" + escape(des) + "\"\n").getBytes());
		} catch (IOException e) {
			Log.e("Font Changer: CommandLine copy()", e.getMessage());
		}
	}
	
	public synchronized void move(String source, String des) {
		try {
			mOutputStream.write(("busybox mv -f \"" + escape(source) + "\" \"" + escape(des) + "\"\n").getBytes());
		} catch (IOException e) {
			Log.e("Font Changer: CommandLine move()", e.getMessage());
		}
	}
	
	public synchronized void link(String target, String link) {
		try {
			mOutputStream.write(("busybox ln -s -f \"" + escape(target) + "\" \"" + escape(link) + "\"\n").getBytes());
		} catch (IOException e) {
			Log.e("Font Changer: CommandLine link()", e.getMessage());
		}
	}
	
	public synchronized void remove(String location, boolean recursive) {
		try {
			if (!recursive) {
				mOutputStream.write(("busybox rm \"" + escape(location) + "\"\n").getBytes());
			} else {
				mOutputStream.write(("busybox rm -r \"" + escape(location) + "\"\n").getBytes());
			}
		} catch (IOException e) {
			Log.e("Font Changer: CommandLine remove()", e.getMessage());
		}
	}
	
	/**
	 * The text goes to the shell as given: the caller must escape it and end it with a newline.
	 */
	public synchronized void command(String command) {
		try {
			mOutputStream.write(command.getBytes());
		} catch (IOException e) {
			Log.e("Font Changer: CommandLine command()", e.getMessage());
		}
	}
	
	/**
	 * Only queues commands without calling send(). Quick mode kills system_server by name and then
	 * by the pid taken from the second field of the ps line after squeezing spaces; otherwise it
	 * asks for reboot and, a second later, runs a reboot helper at a fixed path.
	 */
	public synchronized void reboot(boolean quick) {
		try {
			systemRw();
			mOutputStream.write("busybox sync\n".getBytes());
			if (quick) {
				mOutputStream.write("busybox killall system_server\n".getBytes());
				mOutputStream.write("busybox kill $(busybox ps | busybox grep system_server | busybox tr -s ' ' | busybox cut -d ' ' -f2)\n".getBytes());
			} else {
				mOutputStream.write("reboot\n".getBytes());
				mOutputStream.write("busybox sleep 1\n".getBytes());
				mOutputStream.write("./data/data/com.koushikdutta.rommanager/files/reboot\n".getBytes());
			}
		} catch (IOException e) {
			Log.e("Font Changer: CommandLine reboot()", e.getMessage());
		}
	}
	
	/**
	 * Ends the current shell, waits for it, reads its output and starts a new shell.
	 */
	public synchronized void send() {
		// read() adds this batch's output to the emptied lists; a batch that fails before it
		// leaves them empty.
		mInput.clear();
		mError.clear();
		try {
			// exit 0 makes the shell end, so waitFor returns once all of the batch's output has
			// been written.
			mOutputStream.write("exit 0\n".getBytes());
			mOutputStream.flush();
			mProcess.waitFor();
			read();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		} catch (InterruptedException e) {
			if (!TextUtils.isEmpty(e.getMessage())) {
				Log.w(TAG, e.getMessage());
			} else {
				Log.w(TAG, "Send got an InterruptedException");
			}
		}
		// Runs even after an exception, so the next command always has a new shell to write to.
		create();
	}
	
	/**
	 * Reads at most 8192 chars from each stream in a single read call and splits them on '\n'.
	 * Text after the last newline is not added: "a\nb\n" gives a and b, while "a\nb" gives only a.
	 */
	private synchronized void read() throws IOException, InterruptedException {
		char[] input_ = new char[8192];
		char[] error_ = new char[8192];
		// Waits once for two seconds when no output is ready yet, then reads either way.
		if (!mErrorReader.ready()) {
			Log.w(TAG, "Error stream not ready");
			Thread.sleep(2000);
		}
		int charsTotal = mErrorReader.read(error_, 0, error_.length);
		int charsRead = 0;
		char character;
		String inputLine = new String();
		do {
			character = error_[charsRead];
			if (character == '\n') {
				mError.add(inputLine);
				inputLine = new String();
			} else {
				inputLine += character;
			}
		} while (++charsRead < charsTotal);
		if (!mInputReader.ready()) {
			Log.w(TAG, "Input stream not ready");
			Thread.sleep(2000);
		}
		charsTotal = mInputReader.read(input_, 0, input_.length);
		charsRead = 0;
		inputLine = new String();
		do {
			character = input_[charsRead];
			if (character == '\n') {
				mInput.add(inputLine);
				inputLine = new String();
			} else {
				inputLine += character;
			}
		} while (++charsRead < charsTotal);
	}

	/**
	 * Returns the text after the last "density=" in the matching build.prop line, for example 240
	 * from ro.sf.lcd_density=240, or "" when no line matches.
	 */
	public synchronized String getDensity() {
		try {
			mOutputStream.write("busybox cat \"/system/build.prop\" | busybox grep \"ro.sf.lcd_density\"\n".getBytes());
		} catch (IOException e) {
			Log.e("Font Changer: CommandLine getDensity()", e.getMessage());
		}
		send();
		for (int i = 0; i < mInput.size(); i++) {
			String line = mInput.get(i);
			if (line.contains("density=")) {
				return line.substring(line.lastIndexOf("density=") + 8, line.length());
			}
		}
		return "";
	}

	public synchronized void setDensity(String oldVal, String newVal) {
		try {
			systemRw();
			// Replaces the old value with the new one in place: old 240 and new 200 turn
			// ro.sf.lcd_density=240 into ro.sf.lcd_density=200.
			mOutputStream.write(("busybox sed -i -e 's/ro.sf.lcd_density=" + sedEscape(oldVal, true) + "/ro.sf.lcd_density=" + sedEscape(newVal, false) + "/' \"/system/build.prop\"\n").getBytes());
		} catch (IOException e) {
			Log.e("Font Changer: CommandLine setDensity()", e.getMessage());
		}
		send();
	}

	/**
	 * Appends a marker comment and the property line to build.prop; the value is an int, so it
	 * needs no escaping.
	 */
	public synchronized void insertDensity(int value) {
		try {
			systemRw();
			mOutputStream.write("busybox echo \"# inserted by Font Changer\" >> \"/system/build.prop\"\n".getBytes());
			mOutputStream.write(("busybox echo \"ro.sf.lcd_density=" + value + "\" >> \"/system/build.prop\"\n").getBytes());
		} catch (IOException e) {
			Log.e("Font Changer: CommandLine insertDensity()", e.getMessage());
		}
		send();
	}
}
