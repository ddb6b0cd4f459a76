/*
 * Stand-in for the Amazon Appstore SDK's purchase answer.
 */
package com.amazon.device.iap.model;

public final class PurchaseResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED }

    /**
     * This stub keeps the request id without a getter, unlike the SDK, which offers
     * getRequestId().
     */
    private final RequestId requestId;
    private final RequestStatus status;
    private final UserData userData;
    private final Receipt receipt;

    public PurchaseResponse(RequestId requestId, RequestStatus status, UserData userData, Receipt receipt) {
        this.requestId = requestId;
        this.status = status;
        this.userData = userData;
        this.receipt = receipt;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }

    public UserData getUserData() {
        return userData;
    }

    public Receipt getReceipt() {
        return receipt;
    }
}
