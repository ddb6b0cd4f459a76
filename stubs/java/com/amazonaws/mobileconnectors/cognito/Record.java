/*
 * Stand-in for AWS Cognito Sync's Record: a key and its value.
 */
package com.amazonaws.mobileconnectors.cognito;

public class Record {
    private final String key;
    private final String value;

    public Record(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
