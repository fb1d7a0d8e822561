/*
 * Stand-in for the licence library's checker and the licence server behind it. It always refuses:
 * checkAccess answers dontAllow on the main thread, as the real check reports back later. No key
 * is checked or made.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

	/** The reason given with every refusal: the application is not licensed. */
	private static final int NOT_LICENSED = 1;

	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
	}

	public void checkAccess(final LicenseCheckerCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The library passes Policy.NOT_LICENSED, 0x0231, as the reason for this refusal;
				// this stub passes 1.
				callback.dontAllow(NOT_LICENSED);
			}
		});
	}
}
