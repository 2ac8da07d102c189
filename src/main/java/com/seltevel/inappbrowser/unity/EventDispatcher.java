/*
 * Holds the host's listener for subview events. Unity implements SubviewEventListener with an
 * AndroidJavaProxy and sets event_listener; while it is null, events are dropped.
 */
package com.seltevel.inappbrowser.unity;

public class EventDispatcher {
    public static SubviewEventListener event_listener;

    public interface SubviewEventListener {
        void onSubviewEvent(int subviewId, String event, String url, String message);
    }
}
