/*
 * Stand-in for Unity's player (the Unity engine is not rebuilt here). It is the view the game
 * would draw into, the static currentActivity that Unity plug-ins read, and UnitySendMessage,
 * which here prints each message to the game's GameObject and keeps it in a list.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    /** Every message sent, as {gameObject, method, payload}, oldest first. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

    public UnityPlayer(Context context) {
        super(context);
    }

    /**
     * Nothing reaches a GameObject, unlike Unity, which calls the named method on it.
     */
    public static void UnitySendMessage(String gameObject, String method, String payload) {
        messages.add(new String[]{gameObject, method, payload});
        System.out.println("UnitySendMessage " + gameObject + "." + method + "(\"" + payload + "\")");
    }

    public View getView() {
        return this;
    }
}
