package com.dalvalor.tarawihcounter

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.dalvalor.tarawihcounter"])
class JobsTest {
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun startShowsSplashThenRingerCheckAndFirstSetup() {
        val activity = launch()
        val ringer = "The ringer is not silent. Please set the phone to silent."
        assertTrue(screen(activity).contains("Tarawih Counter 1.0"))
        assertFalse(screen(activity).contains(ringer))
        idle(2000)
        val shown = screen(activity)
        assertFalse(shown.contains("Tarawih Counter 1.0"))
        assertTrue(shown.containsAll(listOf(ringer, "[OK]", "[Ignore]")))
        assertTrue(shown.containsAll(listOf("[20 Rakaat]", "[8 Rakaat]", "[Custom]")))
    }
}
