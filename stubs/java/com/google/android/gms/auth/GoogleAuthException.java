/*
 * Stand-in for Google Play services' GoogleAuthException (play-services-auth is not served): the
 * error GoogleAuthUtil gives when it cannot hand out a token for the account.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
