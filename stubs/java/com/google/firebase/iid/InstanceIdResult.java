/*
 * Stand-in for Firebase Instance ID's result: the push token of this installation.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
