package com.gallemex.sdk.api;

/**
 * A checked error in the SDK's configuration: a missing or invalid action, SIM or parameter.
 */
public class HoverConfigException extends Exception {
    public HoverConfigException(String message) {
        super(message);
    }
}
