package com.daldazo.hr;

import app.broadcast.AlertChannels;

import host.HostActivity;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import app.device.DispatchRunnable;
import app.updater.ActivityInitializer;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class DaldazoMainActivity extends HostActivity {
    public static final int DEFAULT_STATE = 0;
    public final Lazy lifecycleHelper = LazyKt.lazy(new ActivityInitializer(0, this));
    public boolean flagsCleared;

    public final void clearSecureFlag() {
        // setAttributes re-enters through onWindowAttributesChanged; the flag stops the recursion
        if (this.flagsCleared) {
            return;
        }
        this.flagsCleared = true;
        // clearFlags runs first, then the attributes are read again in case the bit is still set.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        if ((attributes.flags & WindowManager.LayoutParams.FLAG_SECURE) != 0) {
            // Only that bit is cleared, and all other flags keep their values.
            attributes.flags &= ~WindowManager.LayoutParams.FLAG_SECURE;
            // This runs only when the bit survived clearFlags, so no needless attributes change is
            // made.
            getWindow().setAttributes(attributes);
        }
        // Reset so that later lifecycle calls can clear the flag again.
        this.flagsCleared = false;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each hook repeats the clear so the flag stays off, whatever set it in between.
        clearSecureFlag();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The sound is a raw resource addressed by its id, which res/values/public.xml pins.
            Uri sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alert_sound);
            AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
            NotificationChannel channel = AlertChannels.createChannel();
            AlertChannels.applyDefaults(channel);
            AlertChannels.applyVisibility(channel);
            channel.setSound(sound, attributes);
            ContextCompat.getSystemService(this, NotificationManager.class).createNotificationChannel(channel);
        }
        clearSecureFlag();
        // This runs later on the UI thread instead of inside onCreate.
        getWindow().getDecorView().post(new DispatchRunnable(5, this));
    }

    /** Runs from the task onCreate posts: the first read of lifecycleHelper does the start work. */
    public final void onDeferredStart() {
        this.lifecycleHelper.getValue();
    }

    @Override
    public final void onPostResume() {
        super.onPostResume();
        clearSecureFlag();
    }

    @Override
    public final void onResume() {
        super.onResume();
        clearSecureFlag();
    }

    @Override
    public final void onWindowAttributesChanged(WindowManager.LayoutParams layoutParams) {
        super.onWindowAttributesChanged(layoutParams);
        clearSecureFlag();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The clear runs only on gaining focus; losing focus leaves the window as it is.
        if (hasFocus) {
            clearSecureFlag();
        }
    }
}
