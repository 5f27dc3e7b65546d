package com.galtatec.bridgepay.agent

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import android.os.Process
import android.util.Log
import kotlin.system.exitProcess

/**
 * Last-line crash guard. Anything that escapes to the default uncaught
 * exception handler schedules a relaunch of MainActivity shortly after the
 * crash and then ends the process, so the app comes back to a working
 * screen. A second crash within a few seconds of the last restart is
 * treated as a crash loop and handed to the previous handler instead.
 */
class AgentApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Captured before installing the new handler so that crash loops can still be passed on to
        // it.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        val prefs = getSharedPreferences("crash_guard", MODE_PRIVATE)
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            Log.e("PesaBridgeAgent", "Uncaught exception — recovering", error)
            val now = System.currentTimeMillis()
            // A gap under 8,000 ms since the recorded restart counts as a loop. A missing key
            // reads as 0, so the first crash always restarts.
            if (now - prefs.getLong("last_restart", 0L) < 8_000L) {
                // A real crash loop, not a one-off: hand back to the OS's
                // own handler rather than restarting blindly forever.
                previous?.uncaughtException(thread, error)
                return@setDefaultUncaughtExceptionHandler
            }
            // Written synchronously: the process is killed right after this.
            prefs.edit().putLong("last_restart", now).commit()
            try {
                val intent = Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                // FLAG_CANCEL_CURRENT drops any earlier pending relaunch, so only this crash's
                // alarm fires.
                val pi = PendingIntent.getActivity(
                    this, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                (getSystemService(ALARM_SERVICE) as AlarmManager)
                    .set(AlarmManager.RTC, now + 250, pi)
            } catch (_: Throwable) { /* nothing more to do at this point */ }
            Process.killProcess(Process.myPid())
            exitProcess(2)
        }
    }
}
