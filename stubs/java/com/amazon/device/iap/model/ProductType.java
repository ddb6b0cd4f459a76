/*
 * Stand-in for the Amazon Appstore SDK's product types.
 */
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE, ENTITLED, SUBSCRIPTION
}
