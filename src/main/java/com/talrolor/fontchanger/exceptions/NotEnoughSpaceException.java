package com.talrolor.fontchanger.exceptions;

/**
 * Carries both byte counts so a handler can report them. The values are stored exactly as given.
 */
public class NotEnoughSpaceException extends Exception {
	/**
	 * A fixed ID keeps the serialized form compatible as long as the fields stay unchanged.
	 */
	private static final long serialVersionUID = 1996401809894561192L;
	
	private final long mBytesAvailable;
	private final long mBytesNeeded;
	
	/**
	 * Constructor
	 * @param bytesAvailable
	 * Amount of space available
	 * @param bytesNeeded
	 * Amount of space needed
	 */
	public NotEnoughSpaceException(long bytesAvailable, long bytesNeeded) {
		super("Not enough space to commit operation");
		this.mBytesAvailable = bytesAvailable;
		this.mBytesNeeded = bytesNeeded;
	}
	
	/**
	 * Gets the amount of space available
	 * @return
	 * The amount of space available
	 */
	public final long getBytesAvailable() {
		return mBytesAvailable;
	}
	
	/**
	 * Gets the amount of space needed
	 * @return
	 * The amount of space needed
	 */
	public final long getBytesNeeded() {
		return mBytesNeeded;
	}
}
