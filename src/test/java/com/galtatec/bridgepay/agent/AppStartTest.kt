package com.galtatec.bridgepay.agent

import android.content.Context
import com.galtatec.bridgepay.agent.testing.RobolectricComposeRule
import com.galtatec.bridgepay.agent.testing.launchApp
import com.galtatec.bridgepay.agent.testing.waitForText
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = RobolectricComposeRule()

    @Test fun startShowsWelcomeAfterSplash() {
        compose.launchApp()
        compose.waitForText("Sign up")
        compose.waitForText("Log in")
    }

    @Test fun crashSoonAfterRestartGoesToPreviousHandler() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        var passedOn: Throwable? = null
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn = e }
        val app = RuntimeEnvironment.getApplication() as AgentApp
        app.onCreate() // installs the guard over the handler above
        app.getSharedPreferences("crash_guard", Context.MODE_PRIVATE).edit()
            .putLong("last_restart", System.currentTimeMillis() - 2_000).commit()
        val boom = IllegalStateException("boom")
        try {
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
        assertSame(boom, passedOn)
    }
}
