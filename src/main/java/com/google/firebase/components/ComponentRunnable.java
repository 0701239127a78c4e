package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.inject.Provider;

import java.util.Map;

public final class ComponentRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public ComponentRunnable(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // kind decides how target and payload are cast, and a mismatched pair throws
        // ClassCastException when run. Any kind other than 0 or 1 goes to the event bus.
        switch (kind) {
            case 0:
                ((OptionalProvider) target).set((Provider) payload);
                break;
            case 1:
                ((LazySet) target).add((Provider) payload);
                break;
            default:
                ((EventHandler) ((Map.Entry) target).getKey()).handle((Event) payload);
                break;
        }
    }
}
