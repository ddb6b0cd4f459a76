/*
 * Stand-in for Google Play services' GoogleAuthUtil (play-services-auth is not served, and Google
 * sign-in is not rebuilt in this build). Play services keeps, for each Google account signed in
 * on the device, the OAuth2 access tokens Google issued for it: getToken hands out the current
 * one and clearToken drops it (a token Google no longer takes), so that the next getToken hands
 * out the next. Nothing is fetched here: the tokens are those that signIn put on the device
 * (tests sign an account in with tokens that the Google API stand-in issued).
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /** The tokens of each signed-in account, the current one first. */
    private static final Map<String, Deque<String>> accounts = new HashMap<>();

    /** Signs the account in on the device with the tokens Google issues for it, in turn. */
    public static synchronized void signIn(String accountName, String... tokens) {
        Deque<String> q = new ArrayDeque<>();
        for (String t : tokens) q.add(t);
        accounts.put(accountName.toLowerCase(), q);
    }

    /** The account's current access token (of the scopes it was signed in with; scope is "oauth2:<scope>"). */
    public static synchronized String getToken(Context context, Account account, String scope) throws IOException, GoogleAuthException {
        Deque<String> q = accounts.get(account.name.toLowerCase());
        if (q == null) throw new GoogleAuthException("BadUsername");
        if (q.isEmpty()) throw new GoogleAuthException("NeedPermission");
        return q.peekFirst();
    }

    /** Drops the token, so that the next getToken hands out a new one. */
    public static synchronized void clearToken(Context context, String token) throws IOException, GoogleAuthException {
        for (Deque<String> q : accounts.values()) q.remove(token);
    }

    private GoogleAuthUtil() {
    }
}
