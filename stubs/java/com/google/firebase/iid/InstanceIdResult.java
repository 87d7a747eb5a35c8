/*
 * Stand-in for the push service's instance id result (Firebase): the token of this app instance.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
	String getToken();
}
