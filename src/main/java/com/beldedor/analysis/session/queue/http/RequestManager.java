/*
 * Turns a list of event rows into one JSON upload batch tagged with the rows' ids, then hands it
 * to a single worker thread that sends batches one at a time in submission order. The listener
 * decides whether sending is tried and gets every result, so it can act on the batch's id list.
 * The pending and running counters show whether work is left.
 */
package com.beldedor.analysis.session.queue.http;

import com.beldedor.analysis.config.EventLogger;
import com.beldedor.analysis.upload.DataSender;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends each batch of events through DataSender on one worker thread, in order, and reports the
 * result to the listener.
 */
public class RequestManager {

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AtomicInteger pending = new AtomicInteger();
    private final AtomicInteger running = new AtomicInteger();
    private RequestListener listener;

    public void setListener(RequestListener listener) {
        this.listener = listener;
    }

    /**
     * Each map holds a row's "ID", "key" and "value". The body is
     * {"events":[{"key":..,"value":..},..],"extra":{..}}.
     */
    public void addEvents(List<Map<String, Object>> events) {
        StringBuilder ids = new StringBuilder();
        JSONArray array = new JSONArray();
        try {
            for (Map<String, Object> event : events) {
                // Each id is followed by a comma, so rows 3 and 8 give "3,8,"; an empty list still
                // sends a batch with no events and an empty id list.
                ids.append(event.get("ID")).append(',');
                array.put(new JSONObject().put("key", event.get("key")).put("value", event.get("value")));
            }
            JSONObject body = new JSONObject().put("events", array).put("extra", new JSONObject(EventLogger.getExtraMap()));
            send(new Request(body.toString(), ids.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void send(final Request request) {
        pending.incrementAndGet();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                pending.decrementAndGet();
                running.incrementAndGet();
                // Without a listener, or while it reports no connection, DataSender is never
                // called and the batch counts as failed.
                boolean success = listener != null && listener.isConnected() && DataSender.sendData(request.body);
                running.decrementAndGet();
                if (listener != null) {
                    listener.onRequestComplete(request, success);
                }
            }
        });
    }

    public int getPendingCount() {
        return pending.get();
    }

    public int getRunningCount() {
        return running.get();
    }

    public boolean isBusy() {
        return pending.get() + running.get() > 0;
    }
}
