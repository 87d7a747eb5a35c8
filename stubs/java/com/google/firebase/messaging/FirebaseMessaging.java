/*
 * Stand-in for the push service's messaging (Firebase); the push servers can't be had here. It
 * keeps the topics this app instance is subscribed to and answers with completed Tasks of
 * play-services-tasks. No message is ever received.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
	private static FirebaseMessaging sInstance;
	private final Set<String> mTopics = Collections.synchronizedSet(new LinkedHashSet<String>());

	private FirebaseMessaging() {
	}

	public static synchronized FirebaseMessaging getInstance() {
		FirebaseApp.getInstance();
		if (sInstance == null)
			sInstance = new FirebaseMessaging();
		return sInstance;
	}

	public Task<Void> subscribeToTopic(String topic) {
		mTopics.add(topic);
		return Tasks.forResult(null);
	}

	public Task<Void> unsubscribeFromTopic(String topic) {
		mTopics.remove(topic);
		return Tasks.forResult(null);
	}

	/** The topics subscribed to now, as the push server would hold them. */
	public Set<String> getSubscribedTopics() {
		return Collections.unmodifiableSet(mTopics);
	}
}
