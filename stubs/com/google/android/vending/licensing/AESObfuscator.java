/*
 * Stand-in for the licence library's obfuscator. The stand-in licence server stores no licence
 * response, so there is nothing to obfuscate: it only takes the arguments that Main passes.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
