/*
 * Stand-in for Unity's UnityPlayer: the activity the game runs in, and the messages the plug-in
 * sends to the game's objects, printed and kept for an example or test to read.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    public static Activity currentActivity;

    /** Every message sent so far, as "object.method(message)". */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    public static void UnitySendMessage(String object, String method, String message) {
        String line = object + "." + method + "(" + message + ")";
        Log.i("Unity", line);
        System.out.println(line);
        messages.add(line);
    }
}
