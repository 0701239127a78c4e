package com.google.android.gms.common.wrappers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.os.StrictMode;

import com.daldazo.hr.attendance.AttendanceLocationService;

public abstract class a {
    /**
     * Creates the geolocator channel with importance 0 (IMPORTANCE_NONE); the caller supplies only
     * the visible name. Every channel type used here requires API 26.
     */
    public static NotificationChannel B(String n) {
        return new NotificationChannel("geolocator_channel_01", n, 0);
    }

    public static void C(NotificationChannel c) {
        c.setShowBadge(false);
    }

    public static void D(NotificationChannel c) {
        // 0 is VISIBILITY_PRIVATE on the lock screen.
        c.setLockscreenVisibility(0);
    }

    public static Notification.Builder c(Context context, String id) {
        return new Notification.Builder(context, id);
    }

    public static Notification.Builder d(AttendanceLocationService service) {
        // The channel id must match the one e() creates, or notifications target a channel that
        // does not exist.
        return new Notification.Builder(service, "auto_attendance_tracking");
    }

    public static NotificationChannel e() {
        // Importance 2 is IMPORTANCE_LOW.
        return new NotificationChannel("auto_attendance_tracking", "Automatic attendance", 2);
    }

    public static NotificationChannel f(NotificationManager nm) {
        // Same id that g() creates; keep both strings equal.
        return nm.getNotificationChannel("fcm_fallback_notification_channel");
    }

    public static NotificationChannel g(String name) {
        return new NotificationChannel("fcm_fallback_notification_channel", name, 3);
    }

    public static NotificationChannel h(String id, String name) {
        // Importance 4 is IMPORTANCE_HIGH.
        return new NotificationChannel(id, name, 4);
    }

    public static JobWorkItem j(Intent intent) {
        return new JobWorkItem(intent);
    }

    public static void u(NotificationChannel c) {
        c.setDescription("Keeps workplace entry and exit detection active");
    }

    public static void x(JobScheduler scheduler, JobInfo job, JobWorkItem work) {
        scheduler.enqueue(job, work);
    }

    public static void y(StrictMode.ThreadPolicy.Builder b) {
        b.detectUnbufferedIo();
    }
}
