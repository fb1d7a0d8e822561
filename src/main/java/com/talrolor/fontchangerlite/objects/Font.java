/*
 * Holds one installed font: its display name, its regular, bold and mono file names, and a
 * directory location that is always stored with a trailing slash. Fonts order by name.
 */
package com.talrolor.fontchangerlite.objects;

public class Font implements Comparable<Object> {
	private String name;
	private String regular;
	private String bold;
	private String mono;
	private String location;

	public Font(String name, String regular, String bold, String mono,
				String location) {
		this.name = name;
		this.regular = regular;
		if (bold != null) this.bold = bold;
		else this.bold = null;
		if (mono != null) this.mono = mono;
		else this.mono = null;
		// location must not be null. For example, "/sdcard/fonts" is stored as "/sdcard/fonts/".
		if (!location.endsWith("/")) this.location = location + "/";
		else this.location = location;
	}

	public String getName() {
		return name;
	}

	/**
	 * Renaming also rebuilds the file names from the trimmed name with spaces removed. For
	 * example, " Droid Sans" gives DroidSans.ttf, and gives DroidSans-Bold.ttf and
	 * DroidSans-Mono.ttf only if bold or mono were already set.
	 */
	public void setName(String name) {
		this.name = name;

		regular = (name.trim().replace(" ", "") + ".ttf");
		if (bold != null)
			bold = (name.trim().replace(" ", "") + "-Bold.ttf");
		if (mono != null)
			mono = (name.trim().replace(" ", "") + "-Mono.ttf");
	}

	public String getRegularFileName() {
		return regular;
	}

	public String getBoldFileName() {
		return bold;
	}

	public String getMonoFileName() {
		return mono;
	}

	public String getLocation() {
		return location;
	}

	@Override
	public int compareTo(Object compared) {
		return this.name.compareTo(((Font) compared).getName());
	}
}
