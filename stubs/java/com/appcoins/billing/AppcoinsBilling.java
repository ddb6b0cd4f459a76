/*
 * Stand-in for the AppCoins billing service interface: the app only declares a field of this
 * type and never calls it.
 */
package com.appcoins.billing;

public interface AppcoinsBilling {
}
