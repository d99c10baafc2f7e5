/*
 * Lets a caller attach a session, request a send pass, and retry a paused sender.
 */
package com.beldedor.analysis.session;

public interface EventSender {
    void setSession(HttpSession session);

    void scheduleQuery();

    void resume();
}
