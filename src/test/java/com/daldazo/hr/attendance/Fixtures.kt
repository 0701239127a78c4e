package com.daldazo.hr.attendance

import android.content.Context
import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.json.JSONArray
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Shared test set-up: the Flutter side's settings, WorkManager in test mode, off-main runs. */
object Fixtures {
    /** Writes the settings the Flutter side keeps in its shared preferences. */
    fun settings(
        context: Context,
        assignments: List<WorkAssignment>,
        policyJson: String? = null,
        enabled: Boolean = true,
        apiBaseUrl: String? = null,
        accessToken: String? = "access-1",
        refreshToken: String? = "refresh-1",
    ) {
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("flutter.auto_attendance_enabled", enabled)
            .putString("flutter.auto_attendance_assignments", JSONArray(assignments.map { it.toJson() }).toString())
            .putString("flutter.attendance_window_policy", policyJson)
            .putString("flutter.api_base_url", apiBaseUrl)
            .putString("flutter.access_token", accessToken)
            .putString("flutter.refresh_token", refreshToken)
            .commit()
    }

    fun initWorkManager(context: Context) {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }

    /**
     * Runs [block] on another thread while this (main) thread idles the main looper, so that a
     * worker waiting for a Task listener posted to the main looper gets its answer.
     */
    fun <T> offMain(block: () -> T): T {
        val executor = Executors.newSingleThreadExecutor()
        try {
            val future = executor.submit(Callable { block() })
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
            while (!future.isDone && System.nanoTime() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            return future.get(1, TimeUnit.SECONDS)
        } finally {
            executor.shutdownNow()
        }
    }
}
