/*
 * Holds the two listener types that ApiRequest calls from its worker thread: one gets the body
 * text, the other a NetError.
 */
package com.beldedor.playablead.net;

public class Callbacks {

    public interface SuccessListener {
        void onSuccess(Object result);
    }

    public interface ErrorListener {
        void onError(NetError error);
    }
}
