/*
 * Stand-in for Fabric's Crashlytics Answers purchase event: the values it is given.
 */
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Map;

public class PurchaseEvent {
    /**
     * The SDK's event also takes putItemName, putItemType and custom attributes, which this stub
     * lacks.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    public PurchaseEvent putItemPrice(BigDecimal price) {
        values.put("itemPrice", price);
        return this;
    }

    public PurchaseEvent putCurrency(Currency currency) {
        values.put("currency", currency);
        return this;
    }

    public PurchaseEvent putItemId(String itemId) {
        values.put("itemId", itemId);
        return this;
    }

    public PurchaseEvent putSuccess(boolean success) {
        values.put("success", success);
        return this;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
