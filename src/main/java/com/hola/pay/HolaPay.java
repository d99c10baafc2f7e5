package com.hola.pay;

import com.beldedor.analysis.config.EventLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs a store purchase, its JSON and signature, as the analytics event "_PAY".
 */
public class HolaPay {

    public static void logPayment(String player, String json, String signature) {
        Map<String, String> map = new HashMap<>();
        map.put("player", player);
        map.put("data", json);
        map.put("signature", signature);
        EventLogger.logMapEvent("_PAY", map);
    }
}
