/*
 * Stand-in for the push service's app entry point (Firebase); the push servers can't be had here.
 * initializeApp makes the one default app of this process; the services fail before it, as the
 * real ones do.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
	private static FirebaseApp sDefault;

	private FirebaseApp() {
	}

	public static synchronized FirebaseApp initializeApp(Context context) {
		if (sDefault == null)
			sDefault = new FirebaseApp();
		return sDefault;
	}

	public static synchronized FirebaseApp getInstance() {
		if (sDefault == null)
			throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
					+ "Make sure to call FirebaseApp.initializeApp(Context) first.");
		return sDefault;
	}
}
