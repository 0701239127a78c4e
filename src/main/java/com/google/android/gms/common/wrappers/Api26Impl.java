/*
 * Static helpers that wrap platform calls first available at API 26. They build notification
 * channels and builders, adjust a channel's badge, lock-screen visibility and description, and
 * enqueue JobScheduler work items. A caller creates a channel with one of the create methods,
 * adjusts it, and posts through a builder on the same id. The tracking pair and the FCM fallback
 * pair each repeat one literal channel id in two methods. The class holds no state.
 */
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

/**
 * Abstract with only static members, so it is never instantiated and serves as a set of entry
 * points.
 */
public abstract class Api26Impl {
    /**
     * Creates the geolocator channel with IMPORTANCE_NONE; the caller supplies only the visible
     * name. Every channel type used here requires API 26.
     */
    public static NotificationChannel createGeolocatorChannel(String name) {
        // The id is fixed, so registering this channel again through NotificationManager updates
        // the existing channel rather than adding a second one.
        return new NotificationChannel("geolocator_channel_01", name, NotificationManager.IMPORTANCE_NONE);
    }

    /**
     * The system ignores badge changes made after the channel is registered, so this must run
     * before createNotificationChannel.
     */
    public static void hideBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    /**
     * Private visibility still shows the notification on a secure lock screen but hides its
     * content there.
     */
    public static void setPrivateOnLockscreen(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    }

    /**
     * The channel id must belong to an already registered channel, or on API 26 and later the
     * posted notification is not shown.
     */
    public static Notification.Builder newBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static Notification.Builder newTrackingBuilder(AttendanceLocationService service) {
        // The channel id must match the one createTrackingChannel() creates, or notifications
        // target a channel that does not exist.
        return new Notification.Builder(service, "auto_attendance_tracking");
    }

    /**
     * Low importance shows the notification without sound. The visible name is fixed here, while
     * the other create methods take it from the caller.
     */
    public static NotificationChannel createTrackingChannel() {
        return new NotificationChannel("auto_attendance_tracking", "Automatic attendance", NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * Returns null while no channel with this id exists, which tells the caller whether to call
     * createFcmFallbackChannel.
     */
    public static NotificationChannel getFcmFallbackChannel(NotificationManager notificationManager) {
        // Same id that createFcmFallbackChannel() creates; keep both strings equal.
        return notificationManager.getNotificationChannel("fcm_fallback_notification_channel");
    }

    public static NotificationChannel createFcmFallbackChannel(String name) {
        return new NotificationChannel("fcm_fallback_notification_channel", name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    /**
     * The caller owns the id. High importance lets notifications make sound and appear as
     * heads-up.
     */
    public static NotificationChannel createHighImportanceChannel(String id, String name) {
        return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * Pairs with enqueue: the item carries the intent that JobScheduler queues onto the job.
     */
    public static JobWorkItem newJobWorkItem(Intent intent) {
        return new JobWorkItem(intent);
    }

    /**
     * Unlike the badge setting, the description may still be changed after the channel is
     * registered.
     */
    public static void describeTrackingChannel(NotificationChannel channel) {
        channel.setDescription("Keeps workplace entry and exit detection active");
    }

    /**
     * Adds the work item to the job's queue and schedules the job if it is not already pending.
     */
    public static void enqueue(JobScheduler scheduler, JobInfo job, JobWorkItem work) {
        scheduler.enqueue(job, work);
    }

    /**
     * Only turns on detection. The caller still chooses the penalty and builds the policy.
     */
    public static void detectUnbufferedIo(StrictMode.ThreadPolicy.Builder builder) {
        builder.detectUnbufferedIo();
    }
}
