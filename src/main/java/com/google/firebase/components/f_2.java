package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.inject.Provider;

import java.util.Map;

public final class f_2 implements Runnable {
    public final int P;
    public final Object R;
    public final Object Q;

    public f_2(int kind, Object target, Object payload) {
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
                ComponentRuntime.b((OptionalProvider) R, (Provider) Q);
                break;
            case 1:
                ComponentRuntime.d((LazySet) R, (Provider) Q);
                break;
            default:
                EventBus.a((Map.Entry) R, (Event) Q);
                break;
        }
    }
}
