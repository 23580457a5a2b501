package com.cybetro.deepseeg.subscription.parser;

/** Signals that a subscription payload could not be parsed into one of the supported
 * formats (Clash YAML / V2ray Base64 / sing-box JSON). */
public class SubscriptionParseException extends Exception {
    /**
     * Thrown for null, empty, unrecognised or malformed content, and for payloads that yield no
     * usable nodes.
     */
    public SubscriptionParseException(String message) {
        super(message);
    }

    public SubscriptionParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
