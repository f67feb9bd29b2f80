/*
 * Checks the rules of AdaptifDataSequence, Prayer and Config directly, without the screen.
 * Robolectric supplies the application for Config's stored values and the main looper, whose idle
 * moves the clock the TIME pruning measures. Config.init must run before any save, load or Config
 * property use in a test.
 */
package com.dalvalor.tarawihcounter

import android.os.Looper
import com.dalvalor.tarawihcounter.AdaptifDataSequence.Type
import com.dalvalor.tarawihcounter.Model.DataModel.Prayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(instrumentedPackages = ["com.dalvalor.tarawihcounter"])
class RulesTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun sequencePrunesBySizeAndByTimeKeepingTheNewest() {
        // Adding 1 to 7 keeps only 3 to 7, so the minimum is 3 and the default 0 no longer takes
        // part.
        val bySize = AdaptifDataSequence(Type.SIZE, 0)
        bySize.maxLength = 5
        (1..7).forEach { bySize.addData(it) }
        assertEquals(5, bySize.size)
        assertEquals(3, bySize.minimumAsInt)
        val byTime = AdaptifDataSequence(Type.TIME, 0f)
        byTime.maxTime = 5000
        // At 6000 ms the value 9 is older than 5000 ms and gone, leaving 1; by 16000 ms both are
        // older, yet one entry still remains.
        byTime.addData(9f)
        idle(3000)
        byTime.addData(1f)
        idle(3000)
        assertEquals(1f, byTime.maximumAsFloat)
        idle(10000)
        assertEquals(1, byTime.size)
    }

    @Test
    fun sequenceMinimumMaximumAverageAndDefault() {
        val sequence = AdaptifDataSequence(Type.SIZE, 7)
        // With no data, average and maximum report the default 7.
        assertEquals(7, sequence.averageAsInt)
        assertEquals(7, sequence.maximumAsInt)
        listOf(20, 10, 25).forEach { sequence.addData(it) }
        assertEquals(10, sequence.minimumAsInt)
        assertEquals(25, sequence.maximumAsInt)
        // (20 + 10 + 25) / 3 = 18.33, cut to 18.
        assertEquals(18, sequence.averageAsInt)
    }

    @Test
    fun sequenceSavesAndLoadsThroughConfigAndResetsOnBadOrEmptyData() {
        Config.init(context)
        val saved = AdaptifDataSequence(Type.SIZE, 2000, "sujud")
        saved.addData(1500)
        saved.addData(2500)
        saved.save()
        val loaded = AdaptifDataSequence(Type.SIZE, 2000, "sujud")
        loaded.load()
        assertEquals(2, loaded.size)
        assertEquals(1500, loaded.minimumAsInt)
        // An empty stored list leaves the loaded two values in place, while an unreadable entry
        // leaves just the default 2000.
        Config.saveString("sujud", "[]")
        loaded.load()
        assertEquals(2, loaded.size)
        Config.saveString("sujud", "[{\"value\": \"x\"}]")
        loaded.load()
        assertEquals(1, loaded.size)
        assertEquals(2000, loaded.maximumAsInt)
        // A key never saved loads as the single default 3000, dropping the 10 added earlier.
        val never = AdaptifDataSequence(Type.SIZE, 3000, "never")
        never.addData(10)
        never.load()
        assertEquals(1, never.size)
        assertEquals(3000, never.minimumAsInt)
    }

    @Test
    fun technicalInfoAndTimeFormat() {
        val times = AdaptifDataSequence(Type.SIZE, 0)
        times.addData(65000)
        times.addData(3723004)
        // 3723004 ms is 1 h 2 min 3 s 4 ms; the average (65000 + 3723004) / 2 = 1894002 ms is 31
        // min 34.002 s, and times under an hour have no hour part.
        assertEquals("Minimum time : 01:05.000 65000\nMaximum time : 01:02:03.004 3723004\n" +
            "Average time : 31:34.002 1894002\nData Size    : 2\nBuffer Size  : 30\n" +
            "Data:[\n01:05.000, 01:02:03.004\n]\n", times.getTechnicalInfo())
        val light = AdaptifDataSequence(Type.SIZE, 0f)
        light.addData(1.5f)
        light.addData(2.5f)
        // Float data prints only the data list.
        assertEquals("Data:[\n1.5, 2.5\n]\n", light.getTechnicalInfo())
        // 25 h 999 ms shows as 01:00:00.999, so hours wrap at 24.
        assertEquals("01:00:00.999", times.toTimeFormat(25 * 3600000 + 999))
    }

    @Test
    fun prayerStartTextsNamesAndSpendingTime() {
        val tarawih = Prayer("Tarawih", 8, 2)
        assertEquals("Tap to start Tarawih, 8 rakaat, 2 rakaat per salam", tarawih.getPrayerInfoDetail(context))
        assertEquals("Tarawih 8 rakaat, 2 rakaat/salam", tarawih.prayerName)
        // A total of -1 reads as repeated.
        val sunnah = Prayer("Sunnah", -1, 2)
        assertEquals("Tap to start Sunnah, 2 rakaat per salam, repeated", sunnah.getPrayerInfoDetail(context))
        assertEquals("Sunnah 2 rakaat", sunnah.prayerName)
        // When the total equals the rakaat per salam, the per-salam part is left out of both
        // texts.
        val subuh = Prayer("Subuh", 2, 2, start = 1000, end = 5000)
        assertEquals("Tap to start Subuh, 2 rakaat", subuh.getPrayerInfoDetail(context))
        assertEquals("Subuh 2 rakaat", subuh.prayerName)
        assertEquals(0, subuh.spendingTime)
        subuh.has_done = 2
        // spendingTime is 0 until has_done is set, then 5000 - 1000 = 4000.
        assertEquals(4000, subuh.spendingTime)
    }

    @Test
    fun configNeedsSetupUntilBothTarawihCountsAndWitirPerSalamFollowsWitir() {
        Config.init(context)
        Config.totalRakaatTarawih = 20
        // Setup is needed while only the total is set.
        assertTrue(Config.needToSetup())
        Config.rakaatTarawih = 2
        assertFalse(Config.needToSetup())
        Config.rakaatWitir = 5
        // With the per-salam value still unset here, setting witir to 5 also gives 5 per salam;
        // once per salam is set to 2, changing witir to 7 leaves it at 2.
        assertEquals(5, Config.rakaatWitirPerSalam)
        Config.rakaatWitirPerSalam = 2
        Config.rakaatWitir = 7
        assertEquals(2, Config.rakaatWitirPerSalam)
    }
}
