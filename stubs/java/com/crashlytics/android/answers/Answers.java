/*
 * Stand-in for Fabric's Crashlytics Answers (retired, and never served on Maven Central): it
 * logs the events it is given and sends nothing.
 */
package com.crashlytics.android.answers;

public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logPurchase(PurchaseEvent event) {
        android.util.Log.d("Answers", "purchase " + event);
    }
}
