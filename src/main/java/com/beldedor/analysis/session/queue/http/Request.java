package com.beldedor.analysis.session.queue.http;

/**
 * One upload batch: the JSON body and the ids of the rows it carries.
 */
public class Request {

    private static int nextId;

    public final int id;
    final String body;
    private final String idList;

    Request(String body, String idList) {
        synchronized (Request.class) {
            this.id = ++nextId;
        }
        this.body = body;
        this.idList = idList;
    }

    /**
     * Every batch is sent in the order it was queued.
     */
    public int getPriority() {
        return 0;
    }

    /**
     * The batch's row ids, each followed by a comma, e.g. "3,8,".
     */
    public String getIdList() {
        return idList;
    }

    /**
     * What EventDbQueue deletes or resets once the batch is done: the same id list.
     */
    public Object getOrderData() {
        return idList;
    }
}
