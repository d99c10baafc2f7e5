/*
 * Both methods build a fresh map per call whose "type" tells a guest login from a facebook one,
 * and hand it to EventLogger under the same event key.
 */
package com.hola.account;

import com.beldedor.analysis.config.EventLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs the game's logins as the analytics event "_LOGIN".
 */
public class HolaLogin {

    /**
     * A guest login carries only the player.
     */
    public static void guestLogin(String player) {
        Map<String, String> map = new HashMap<>();
        map.put("type", "guest");
        map.put("player", player);
        EventLogger.logMapEvent("_LOGIN", map);
    }

    /**
     * The name and token go into the map as given, next to the player.
     */
    public static void facebookLogin(String player, String name, String openToken) {
        Map<String, String> map = new HashMap<>();
        map.put("type", "facebook");
        map.put("player", player);
        map.put("name", name);
        map.put("token", openToken);
        EventLogger.logMapEvent("_LOGIN", map);
    }
}
