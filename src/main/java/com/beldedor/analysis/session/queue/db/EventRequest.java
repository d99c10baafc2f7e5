/*
 * Token queued by scheduleQuery; its creation time drives the 20 ms spacing check.
 */
package com.beldedor.analysis.session.queue.db;

public class EventRequest {

    public long timestamp;

    public static EventRequest create() {
        EventRequest request = new EventRequest();
        request.timestamp = System.currentTimeMillis();

        return request;
    }
}
