package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Unity's UnityPlayer (the Unity engine is not rebuilt here): UnitySendMessage
 * records and prints each message that the game object would have received.
 */
public class UnityPlayer {

    /** Every message sent, in order. */
    public static final List<String> sMessages = Collections.synchronizedList(new ArrayList<String>());

    /**
     * No object or method is looked up here; the names only label the printed line, unlike Unity,
     * which delivers the message to the named object.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        sMessages.add(message);
        System.out.println(gameObject + "." + method + ": " + message);
    }
}
