/*
 * A function object that applies its String argument and the stored JSON to OfficeWifiStore.
 * Selector 0 calls bssidsOf, and any other value calls isBssidTrusted.
 */
package com.daldazo.hr.attendance;

import org.json.JSONObject;

import kotlin.jvm.functions.Function1;

public final class OfficeWifiInvoker implements Function1 {
    public final int selector;
    public final JSONObject json;

    public OfficeWifiInvoker(JSONObject json, int selector) {
        this.selector = selector;
        this.json = json;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (selector) {
            case 0:
                // A non-String argument fails this cast with ClassCastException.
                return OfficeWifiStore.bssidsOf((String) obj, json);
            default:
                return OfficeWifiStore.isBssidTrusted((String) obj, json);
        }
    }
}
