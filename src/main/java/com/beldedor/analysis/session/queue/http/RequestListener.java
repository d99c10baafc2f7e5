package com.beldedor.analysis.session.queue.http;

public interface RequestListener {

    void onRequestComplete(Request request, boolean success);

    /**
     * A batch is sent only while this is true; otherwise it fails at once.
     */
    boolean isConnected();
}
