package com.jalriza.utils;

import org.greenrobot.eventbus.EventBus;

/** The event bus the screens and the player share. */
public class BusProvider {

    public static EventBus getBus() {
        return EventBus.getDefault();
    }
}
