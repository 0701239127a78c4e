/*
 * An LruCache capped at ten entries, because the default sizing counts each entry as one.
 */
package com.google.android.gms.internal.base;

import androidx.collection.LruCache;

public final class zam extends LruCache<Object, Object> {
    public zam() {
        super(10);
    }
}
