package com.beldedor.playablead.net;

/**
 * A failed request: the HTTP status, or -1 when there was no answer.
 */
public class NetError extends Exception {

    public final int statusCode;

    public NetError(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }
}
