package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.inject.Provider;

import java.util.Map;

public final class f implements Runnable {
    public final int P;
    public final Object R;
    public final Object Q;

    public f(int kind, Object target, Object payload) {
        P = kind;
        R = target;
        Q = payload;
    }

    @Override
    public final void run() {
        // P decides how R and Q are cast, and a mismatched pair throws ClassCastException when
        // run. Any P other than 0 or 1 goes to the event bus.
        switch (P) {
            case 0:
                ((OptionalProvider) R).set((Provider) Q);
                break;
            case 1:
                ((LazySet) R).add((Provider) Q);
                break;
            default:
                ((EventHandler) ((Map.Entry) R).getKey()).handle((Event) Q);
                break;
        }
    }
}
