/*
 * Stand-in for the Amazon Appstore SDK's product data answer.
 */
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

public final class ProductDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestId requestId;
    private final RequestStatus status;
    private final Map<String, Product> productData;
    /**
     * Unlike the SDK's ProductDataResponse, this stub has no getter for these or the request id
     * (getUnavailableSkus, getRequestId).
     */
    private final Set<String> unavailableSkus;

    public ProductDataResponse(RequestId requestId, RequestStatus status, Map<String, Product> productData, Set<String> unavailableSkus) {
        this.requestId = requestId;
        this.status = status;
        this.productData = productData;
        this.unavailableSkus = unavailableSkus;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }

    public Map<String, Product> getProductData() {
        return productData;
    }
}
