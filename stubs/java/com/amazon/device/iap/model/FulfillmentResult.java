/*
 * Stand-in for the Amazon Appstore SDK's fulfillment results.
 */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED, UNAVAILABLE
}
