/*
 * Reports whether the link and the user are ready, and runs database work through a callback with
 * an argument.
 */
package com.beldedor.analysis.session;

import com.beldedor.analysis.order.OrderCallback;

public interface HttpSession {
    boolean isConnected();

    void execute(OrderCallback callback, Object arg);

    boolean isUserReady();
}
