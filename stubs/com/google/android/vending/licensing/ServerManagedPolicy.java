/*
 * Stand-in for the licence library's policy. The stand-in licence server never grants a licence,
 * so the policy has no response to keep.
 */
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Unlike the library's ServerManagedPolicy, this class implements no Policy interface.
 */
public class ServerManagedPolicy {

	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
