/*
 * Drives the app through whole user journeys under Robolectric and checks what the screen, toasts,
 * confirmation panel, started intents and a few activity fields show afterwards. Every test begins
 * with start or open, which write the tarawih settings to the "PreferencesModi" preferences,
 * register a fake sensor if asked, launch through the launcher intent and idle past the splash, so
 * they must run before any view lookup. Time passes only when idle advances the paused main
 * looper, so every wait the app measures is made by idle calls. Sensor readings are pushed by read
 * to whatever listeners are registered at that moment.
 */
package com.dalvalor.tarawihcounter

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.SensorBuilder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.dalvalor.tarawihcounter"])
class JobsTest {
    /**
     * Set by launch in open and replaced on every reopen.
     */
    private lateinit var controller: ActivityController<FullscreenActivity>
    /**
     * A getter rather than a stored value, so after reopen every helper reaches the new activity
     * instead of the destroyed one.
     */
    private val activity get() = controller.get()
    /**
     * Initialised only when start gets a positive phoneSensor; read and sujud throw
     * UninitializedPropertyAccessException before that.
     */
    private lateinit var sensor: Sensor

    /**
     * Runs every message and delayed task due within millis of virtual time; no real time passes.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    private fun view(id: Int): View = activity.findViewById(id)
    private fun click(id: Int) = view(id).performClick()
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    private fun shown(id: Int) = view(id).isShown
    /**
     * Resource id the button's drawable was inflated from, taken from Robolectric's shadow, so
     * tests can compare it with R.drawable ids.
     */
    private fun icon(id: Int) = shadowOf((view(id) as ImageButton).drawable).createdFromResId
    private fun tap() = click(R.id.complex_text)
    private fun back() {
        // Dispatches both halves of a back press, as a real key does.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }
    /** Clicks the shown button, radio button or switch with this caption. */
    private fun press(caption: String) {
        // Depth-first and skips hidden subtrees, returning the first match in child order;
        // RadioButton and Switch extend Button, so they match too.
        fun find(view: View): Button? = when {
            !view.isShown -> null
            view is Button && view.text == caption -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        // Throws NullPointerException when no shown control carries the caption, which fails the
        // test at that step.
        find(activity.window.decorView)!!.performClick()
    }
    /**
     * Returns "" when the panel is hidden, so assertEquals can check both a question and the
     * absence of one.
     */
    private fun confirmation() = if (shown(R.id.confirmationLayout)) text(R.id.tvConfirmationBody) else ""
    /**
     * The application's SensorManager, the same instance on which the shadow's addSensor and
     * sendSensorEventToListeners act.
     */
    private val sensorManager get() = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
    /**
     * Sends one event with a single value; the uncovered reading 5 that sujud sends equals the
     * fake sensor's maximum range.
     */
    private fun read(value: Float) = shadowOf(sensorManager).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(value)).build())

    /** Launches the app as the launcher does, lets the splash pass and ignores the ringer notice. */
    private fun open() {
        controller = launch()
        // 2000 ms is enough for the splash to go, as the first test shows its text before this
        // wait and gone after it.
        idle(2000)
        // Assumes the ringer notice is up; press throws if no "Ignore" button is shown.
        press("Ignore")
    }

    private fun reopen() {
        // The old activity is fully torn down first, so whatever the test checks afterwards must
        // come from stored data.
        controller.pause().stop().destroy()
        open()
    }

    /**
     * Opens the app with tarawih already set up (8 rakaat, 2 per salam, witir 3 in salams of 2) and
     * counting by [sensorType]; the phone has a sensor of type [phoneSensor].
     */
    private fun start(sensorType: Int = 0, phoneSensor: Int = sensorType) {
        // commit writes synchronously, so the values are there before the launch reads them; with
        // both tarawih counts set the first setup is skipped, as RulesTest shows for needToSetup.
        RuntimeEnvironment.getApplication().getSharedPreferences("PreferencesModi", Context.MODE_PRIVATE).edit()
            .putInt("totalTarawih", 8).putInt("rakaatTarawih", 2).putInt("rakaatWitirPerSalam", 2)
            .putInt("sensor", sensorType).commit()
        // A phoneSensor of 0 means the phone has no sensor, so nothing is registered and sensor
        // stays unset.
        if (phoneSensor > 0) {
            sensor = SensorBuilder.newBuilder().setType(phoneSensor).setMaximumRange(5f).build()
            shadowOf(sensorManager).addSensor(sensor)
        }
        open()
    }

    private fun choose(caption: String) {
        click(R.id.btnShalat)
        press(caption)
    }

    /** Covers the proximity sensor for [millis]. */
    private fun sujud(millis: Long) {
        read(0f)
        idle(millis)
        read(5f)
    }

    /** One salam by tap, after the shortest time that a tap is accepted. */
    private fun salamByTap() {
        // With the 5000 ms wait refused as too early in the tap test, this wait is what every
        // salam by tap uses.
        idle(17000)
        tap()
    }

    @Test
    fun startShowsSplashThenRingerCheckAndFirstSetup() {
        // Launches without open so the splash can be checked before any idling.
        controller = launch()
        val ringer = "The ringer is not silent. Please set the phone to silent."
        assertTrue(screen(activity).contains("Tarawih Counter 1.0"))
        assertFalse(screen(activity).contains(ringer))
        idle(2000)
        val shown = screen(activity)
        assertFalse(shown.contains("Tarawih Counter 1.0"))
        assertTrue(shown.containsAll(listOf(ringer, "[OK]", "[Ignore]")))
        assertTrue(shown.containsAll(listOf("[20 Rakaat]", "[8 Rakaat]", "[Custom]")))
        press("OK")
        assertEquals(ringer, confirmation())
        // Only after the ringer is silent does OK close the notice.
        activity.getSystemService(AudioManager::class.java).ringerMode = AudioManager.RINGER_MODE_SILENT
        press("OK")
        assertEquals("", confirmation())
    }

    @Test
    fun backKeyClosesTopPanelGoesHomeWhileCountingElseAsksToClose() {
        start()
        click(R.id.buttonSetting)
        back()
        assertFalse(shown(R.id.layoutGeneralSetting))
        tap()
        back()
        assertEquals("Stop counting and go back to the start?", confirmation())
        back()
        assertEquals("", confirmation())
        back()
        press("Yes")
        back()
        assertEquals("Close the app?", confirmation())
        press("Yes")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun homeAsksThenReturnsToQueueStartWithSettingsBar() {
        start()
        tap()
        salamByTap()
        // Skipping hides the settings bar, which home brings back.
        click(R.id.btnSkipNext)
        press("Skip")
        assertFalse(shown(R.id.linearlayout_setting))
        click(R.id.btnHome)
        assertEquals("Stop counting and go back to the start?", confirmation())
        press("Yes")
        assertTrue(shown(R.id.linearlayout_setting))
        assertFalse(shown(R.id.linearLayoutBottomMenu))
        // The queue start() leaves as default is Sunnah Qobliyah, Dzuhur and Sunnah Ba'diyah.
        assertEquals("You will pray:\nSunnah Qobliyah 2 rakaat\nDzuhur 4 rakaat\nSunnah Ba'diyah 2 rakaat", text(R.id.tvPrayerName))
    }

    @Test
    fun skipAsksWhatIsKeptThenMovesToNextPrayer() {
        start()
        tap()
        salamByTap()
        click(R.id.btnSkipNext)
        assertEquals("Skip Sunnah Qobliyah? The 2 rakaat done in salams of 2 are kept.", confirmation())
        press("Skip")
        // The 00:00:17 is the single 17000 ms salamByTap after the first tap.
        assertEquals("Sunnah Qobliyah: 2 rakaat done in 00:00:17", ShadowToast.getTextOfLatestToast())
        assertEquals("Dzuhur 4 rakaat", text(R.id.tvPrayerName))
    }

    @Test
    fun resetTakesBackTheUnfinishedSalam() {
        start(Sensor.TYPE_PROXIMITY)
        tap()
        idle(17000)
        read(0f)
        // A 13000 ms cover 17000 ms after the first tap counts one rakaat, leaving a salam of 2
        // half done for reset to take back.
        idle(13000)
        read(5f)
        assertEquals("1", text(R.id.simple_text))
        click(R.id.btnReset)
        assertEquals("Take back the 1 rakaat of the unfinished salam of Sunnah Qobliyah?", confirmation())
        press("Yes")
        assertEquals("0", text(R.id.simple_text))
        click(R.id.btnReset)
        assertEquals("Nothing to reset in Sunnah Qobliyah.", confirmation())
    }

    @Test
    fun logClearAsksThenClearsHistoryOrResetsLearnedData() {
        start()
        tap()
        salamByTap()
        click(R.id.buttonSetting)
        // Seven logo clicks 1000 ms apart don't open the log, while seven clicks with no wait do.
        repeat(7) {
            click(R.id.imageLogo)
            idle(1000)
        }
        assertFalse(shown(R.id.linearLayoutLog))
        repeat(7) { click(R.id.imageLogo) }
        assertTrue(shown(R.id.linearLayoutLog))
        assertTrue(text(R.id.tvLog).contains("[ Start Prayer Sunnah Qobliyah ]"))
        click(R.id.buttonLogClear)
        assertEquals("Apakah Anda mau menghapus data Log?", confirmation())
        press("Yes")
        click(R.id.buttonLogHistory)
        assertEquals("", text(R.id.tvLog))
        click(R.id.buttonLogInfo)
        // 8500 is the 17000 ms salam split over its 2 rakaat; clearing the learned data brings
        // back 20000.
        assertTrue(text(R.id.tvLog).contains("Data Rakaat\nMinimum time : 00:08.500 8500\n"))
        click(R.id.buttonLogClear)
        assertEquals("Apakah Anda mau menghapus data pengenalan?\nData akan diatur ulang ke data default", confirmation())
        press("Yes")
        assertTrue(text(R.id.tvLog).contains("Data Rakaat\nMinimum time : 00:20.000 20000\n"))
    }

    @Test
    fun firstSetupBuildsTheTarawihQueueAndOpensAgainFromTheList() {
        open()
        press("Custom")
        // Five steps up and three down leave 8.
        repeat(5) { press("+2") }
        repeat(3) { press("-2") }
        assertEquals("8", text(R.id.textViewTotalRakaat))
        press("Save")
        press("2 Rakaat")
        repeat(5) { press("+2") }
        assertEquals("11 Rakaat", text(R.id.buttonWitirWholeSave))
        // Six steps of -2 from 11 would go below 1, yet the label shows 1 Rakaat; one more +2
        // gives the 3 rakaat witir the queue shows.
        repeat(6) { press("-2") }
        assertEquals("1 Rakaat", text(R.id.buttonWitirWholeSave))
        press("+2")
        press("2 - 1 Rakaat")
        assertEquals("You will pray:\nIftitah 2 rakaat\nTarawih 8 rakaat, 2 rakaat/salam\nWitir 3 rakaat, 2 rakaat/salam",
            text(R.id.tvPrayerName))
        click(R.id.btnShalat)
        press("Tarawih 8 rakaat, 2 rakaat/salam\nWitir 3 rakaat, 2 rakaat/salam")
        assertEquals("You will pray:\nIftitah 2 rakaat\nTarawih 8 rakaat, 2 rakaat/salam\nWitir 3 rakaat, 2 rakaat/salam",
            text(R.id.tvPrayerName))
        click(R.id.btnShalat)
        val row = view(R.id.linearLayout_shalat_choices) as ViewGroup
        (0 until row.childCount).map { row.getChildAt(it) }.filterIsInstance<ViewGroup>()
            .first { it.childCount == 2 }.getChildAt(1).performClick()
        assertTrue(shown(R.id.fullscreen_main_controls_total_tarawih))
    }

    @Test
    fun prayerListSetsTheQueueAndRemembersTheDefault() {
        start()
        click(R.id.btnShalat)
        assertFalse(shown(R.id.linearLayoutMain))
        assertTrue(screen(activity).containsAll(listOf("[Dzuhur]", "[Ashar]", "[Dzuhur + Ashar jamak qashar]", "[Maghrib]",
            "[Isya]", "[Maghrib + Isya jamak qashar]", "[Isya + Tarawih]", "[Subuh]", "[Repeated sunnah]", "[Dhuha]")))
        press("Maghrib")
        assertEquals("You will pray:\nMaghrib 3 rakaat\nSunnah Ba'diyah 2 rakaat", text(R.id.tvPrayerName))
        // The chosen queue is still shown after a full relaunch.
        reopen()
        assertEquals("You will pray:\nMaghrib 3 rakaat\nSunnah Ba'diyah 2 rakaat", text(R.id.tvPrayerName))
    }

    @Test
    fun tapCountingRefusesEarlyTapsMovesOnAndEndsWithTheSummary() {
        start()
        // Puts Iftitah 2 rakaat before Tarawih and Witir in the queue.
        choose("Tarawih 8 rakaat, 2 rakaat/salam\nWitir 3 rakaat, 2 rakaat/salam")
        tap()
        assertEquals("Iftitah: tap after the salam of 2 rakaat", text(R.id.complex_text))
        idle(5000)
        tap()
        assertEquals("Too early: Iftitah, 2 rakaat, is not done yet", ShadowToast.getTextOfLatestToast())
        // Total time is 5000 + 7 × 17000 = 124000 ms, the 00:02:04 in the summary.
        salamByTap()
        assertEquals("Tarawih 8 rakaat, 2 rakaat/salam", text(R.id.tvPrayerName))
        salamByTap()
        assertEquals("Tarawih: 2 of 8 rakaat done", text(R.id.complex_text))
        assertEquals("2", text(R.id.simple_text))
        // One salam finishes Tarawih's remaining rakaat at a time, so three salams reach 8 of 8
        // and the fourth is Witir's first salam of 2.
        repeat(4) { salamByTap() }
        assertEquals("Witir: 2 of 3 rakaat done", text(R.id.complex_text))
        salamByTap()
        assertEquals("All prayers done:\nIftitah 2 rakaat\nTarawih 8 rakaat\nWitir 3 rakaat\n00:02:04", text(R.id.complex_text))
        // 13 is 2 + 8 + 3.
        assertEquals("13", text(R.id.simple_text))
    }

    @Test
    fun proximitySujudPairCountsARakaatAndLearnsTheTimings() {
        start(Sensor.TYPE_PROXIMITY)
        tap()
        idle(17000)
        // A single 2000 ms cover counts nothing; the second cover, after 5000 ms uncovered, counts
        // the rakaat.
        sujud(2000)
        assertEquals("0", text(R.id.simple_text))
        idle(5000)
        sujud(2000)
        assertEquals("Sunnah Qobliyah: 1 rakaat done", text(R.id.complex_text))
        // The learned sitting minimum matches that 5000 ms uncovered gap within 100 ms.
        assertEquals(5000.0, activity.adaptiveSittingTime.minimumAsInt.toDouble(), 100.0)
    }

    @Test
    fun sensorIgnoresShortCoversEarlySujudAndLongSittings() {
        start(Sensor.TYPE_PROXIMITY)
        tap()
        idle(17000)
        // A 1000 ms cover and a 2000 ms cover 1000 ms later leave the count at 0.
        sujud(1000)
        idle(1000)
        sujud(2000)
        assertEquals("0", text(R.id.simple_text))
        idle(5000)
        sujud(2000)
        assertEquals("1", text(R.id.simple_text))
        // Two covers 3000 ms apart leave the count at 1.
        sujud(2000)
        idle(3000)
        sujud(2000)
        assertEquals("1", text(R.id.simple_text))
        idle(17000)
        sujud(2000)
        // Two covers 13000 ms apart after a 17000 ms wait leave the count at 1, and a cover 5000
        // ms later brings it to 2.
        idle(13000)
        sujud(2000)
        assertEquals("1", text(R.id.simple_text))
        idle(5000)
        sujud(2000)
        assertEquals("2", text(R.id.simple_text))
    }

    @Test
    fun lightSensorRefusesTooLittleLightThenCountsDarkness() {
        // A fresh fake light sensor has sent no reading yet, so the not-enough-light notice shows
        // and taps are refused.
        start(Sensor.TYPE_LIGHT)
        assertTrue(shown(R.id.tvNotEnoughLight))
        tap()
        assertEquals("Turn on the light first", ShadowToast.getTextOfLatestToast())
        read(200f)
        assertFalse(shown(R.id.tvNotEnoughLight))
        tap()
        assertEquals("Sunnah Qobliyah: 2 rakaat, counted by the sensor", text(R.id.complex_text))
        idle(17000)
        read(200f)
        // Darkness of 10 for 13000 ms between readings of 200 counts as one covered period.
        read(10f)
        idle(13000)
        read(200f)
        assertEquals("1", text(R.id.simple_text))
    }

    @Test
    fun sensorSettingSwitchesTheSensorItsIconAndLabel() {
        // The settings ask for no sensor while the phone has a proximity sensor, so the dialog
        // opens on the tap option.
        start(0, Sensor.TYPE_PROXIMITY)
        click(R.id.buttonSensorSetting)
        assertTrue((view(R.id.rbNoSensor) as RadioButton).isChecked)
        press("Proximity sensor")
        assertEquals(R.drawable.ic_sensor_distance, icon(R.id.buttonSensorSetting))
        read(0f)
        assertTrue(shown(R.id.textViewSensorDetected))
        assertEquals("Proximity sensor covered", text(R.id.textViewSensorDetected))
        press("Light sensor")
        assertEquals(R.drawable.ic_sensor_light, icon(R.id.buttonSensorSetting))
        press("No sensor, count by tap")
        assertFalse(shown(R.id.textViewSensorDetected))
        assertEquals(R.drawable.ic_no_sensor, icon(R.id.buttonSensorSetting))
        press("Save")
        assertFalse(shown(R.id.fullscreen_main_controls_sensor_setting))
        assertTrue(shown(R.id.linearLayoutMain))
        // Save stores the last choice, tap counting, as sensorType 0.
        assertEquals(0, com.dalvalor.tarawihcounter.Config.sensorType)
    }

    @Test
    fun brightnessCyclesTheTextColourAndIsRemembered() {
        start()
        assertEquals(Color.GRAY, (view(R.id.simple_text) as TextView).currentTextColor)
        click(R.id.buttonBrightnessSetting)
        assertEquals(Color.WHITE, (view(R.id.complex_text) as TextView).currentTextColor)
        assertEquals(R.drawable.ic_brightness_high, icon(R.id.buttonBrightnessSetting))
        click(R.id.buttonBrightnessSetting)
        // The second click picks the dim level, which the relaunch keeps along with its icon.
        reopen()
        assertEquals(Color.rgb(32, 32, 32), (view(R.id.tvPrayerName) as TextView).currentTextColor)
        assertEquals(R.drawable.ic_brightness_low, icon(R.id.buttonBrightnessSetting))
    }

    @Test
    fun displayModeSwitchesToTheSimpleNumberAndIsRemembered() {
        start()
        click(R.id.buttonTextMode)
        assertFalse(shown(R.id.complex_text))
        assertTrue(shown(R.id.simpleLayout))
        reopen()
        assertTrue(shown(R.id.simpleLayout))
        assertEquals(R.drawable.simple, icon(R.id.buttonTextMode))
    }

    @Test
    fun dzikirShowsAfterAPrayerWhenSwitchedOnAndCloses() {
        start()
        click(R.id.buttonSetting)
        press("Show dzikir")
        // The switch takes effect after the settings close; the Subuh queue then shows dzikir only
        // after its second prayer.
        press("Close")
        choose("Subuh")
        tap()
        salamByTap()
        assertFalse(shown(R.id.linearLayoutDzikir))
        salamByTap()
        assertTrue(shown(R.id.linearLayoutDzikir))
        assertEquals(activity.resources.getStringArray(R.array.dzikr)[1], text(R.id.tvDzikr))
        click(R.id.buttonCloseDzikr)
        assertFalse(shown(R.id.linearLayoutDzikir))
    }

    @Test
    fun previousGoesBackToThePreviousPrayer() {
        start()
        tap()
        click(R.id.btnSkipNext)
        press("Skip")
        // After a skip from the first prayer, previous returns to Sunnah Qobliyah.
        click(R.id.btnSkipPrevious)
        assertEquals("Sunnah Qobliyah 2 rakaat", text(R.id.tvPrayerName))
    }

    @Test
    fun shareSendsWhatWasPrayedToTheShareSheet() {
        start()
        choose("Subuh")
        tap()
        salamByTap()
        // The share button stays hidden until both Subuh prayers are done.
        assertFalse(shown(R.id.btnShareApp))
        salamByTap()
        click(R.id.btnShareApp)
        // Tools.share wraps ACTION_SEND in a chooser, so the send intent is read from the
        // chooser's EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", send.type)
        assertEquals("I prayed Sunnah Fajr 2 rakaat, Subuh 2 rakaat, counted with Tarawih Counter.",
            send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun generalSettingsShowTrainingAndVersionAndClose() {
        start()
        click(R.id.buttonSetting)
        assertTrue(screen(activity).containsAll(listOf("Version 1.0", "Untrained")))
        assertEquals(4, (view(R.id.progressBar) as ProgressBar).progress)
        assertEquals(250, (view(R.id.progressBar) as ProgressBar).max)
        press("Close")
        assertFalse(shown(R.id.layoutGeneralSetting))
    }

    @Test
    fun learnedTimingsAndTheLogAreKeptAcrossLaunches() {
        start()
        tap()
        salamByTap()
        reopen()
        // The 8500 learned from one 17000 ms salam of 2 rakaat survives a relaunch, as does the
        // log.
        assertEquals(8500, activity.adaptiveRakaatTime.minimumAsInt)
        assertTrue(activity.logData.contains("[ Start Prayer Sunnah Qobliyah ]"))
    }
}
