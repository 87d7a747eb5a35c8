/*
 * Stand-in for the push service's instance id (Firebase); the push servers can't be had here. It
 * issues one token per app process, as a completed Task of play-services-tasks.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
	private static FirebaseInstanceId sInstance;
	private final String mToken = UUID.randomUUID().toString();

	private FirebaseInstanceId() {
	}

	public static synchronized FirebaseInstanceId getInstance() {
		FirebaseApp.getInstance();
		if (sInstance == null)
			sInstance = new FirebaseInstanceId();
		return sInstance;
	}

	public Task<InstanceIdResult> getInstanceId() {
		return Tasks.<InstanceIdResult>forResult(new InstanceIdResult() {
			public String getToken() {
				return mToken;
			}
		});
	}
}
