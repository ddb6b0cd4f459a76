/*
 * Stand-in for AWS Cognito Sync's storage error.
 */
package com.amazonaws.mobileconnectors.cognito.exceptions;

public class DataStorageException extends RuntimeException {
    public DataStorageException(String message) {
        super(message);
    }
}
