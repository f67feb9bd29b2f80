package com.dalvalor.tarawihcounter

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.SensorBuilder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.dalvalor.tarawihcounter"])
class JobsTest {
    private lateinit var activity: FullscreenActivity
    private lateinit var sensor: Sensor

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    private fun view(id: Int): View = activity.findViewById(id)
    private fun click(id: Int) = view(id).performClick()
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    private fun shown(id: Int) = view(id).isShown
    private fun tap() = click(R.id.complex_text)
    private fun back() {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }
    private fun answer(caption: String) {
        val buttons = view(R.id.linearLayoutConfirmationButtons) as ViewGroup
        (0 until buttons.childCount).map { buttons.getChildAt(it) as Button }.first { it.text == caption }.performClick()
    }
    private fun confirmation() = if (shown(R.id.confirmationLayout)) text(R.id.tvConfirmationBody) else ""
    private val sensorManager get() = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
    private fun read(value: Float) = shadowOf(sensorManager).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(value)).build())

    /**
     * Starts the app with tarawih already set up (20 rakaat, 2 per salam) and counting by [sensorType],
     * then lets the splash pass and ignores the ringer notice. A sensor of that type is on the phone.
     */
    private fun start(sensorType: Int = 0) {
        RuntimeEnvironment.getApplication().getSharedPreferences("PreferencesModi", Context.MODE_PRIVATE).edit()
            .putInt("totalTarawih", 20).putInt("rakaatTarawih", 2).putInt("sensor", sensorType).commit()
        if (sensorType > 0) {
            sensor = SensorBuilder.newBuilder().setType(sensorType).setMaximumRange(5f).build()
            shadowOf(sensorManager).addSensor(sensor)
        }
        activity = launch()
        idle(2000)
        answer("Ignore")
    }

    /** One salam by tap, after the shortest time that a tap is accepted. */
    private fun salamByTap() {
        idle(17000)
        tap()
    }

    @Test
    fun startShowsSplashThenRingerCheckAndFirstSetup() {
        activity = launch()
        val ringer = "The ringer is not silent. Please set the phone to silent."
        assertTrue(screen(activity).contains("Tarawih Counter 1.0"))
        assertFalse(screen(activity).contains(ringer))
        idle(2000)
        val shown = screen(activity)
        assertFalse(shown.contains("Tarawih Counter 1.0"))
        assertTrue(shown.containsAll(listOf(ringer, "[OK]", "[Ignore]")))
        assertTrue(shown.containsAll(listOf("[20 Rakaat]", "[8 Rakaat]", "[Custom]")))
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
        answer("Yes")
        back()
        assertEquals("Close the app?", confirmation())
        answer("Yes")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun homeAsksThenReturnsToQueueStartWithSettingsBar() {
        start()
        tap()
        salamByTap()
        click(R.id.btnSkipNext)
        answer("Skip")
        assertFalse(shown(R.id.linearlayout_setting))
        click(R.id.btnHome)
        assertEquals("Stop counting and go back to the start?", confirmation())
        answer("Yes")
        assertTrue(shown(R.id.linearlayout_setting))
        assertFalse(shown(R.id.linearLayoutBottomMenu))
        assertEquals("You will pray:\nSunnah Qobliyah 2 rakaat\nDzuhur 4 rakaat\nSunnah Ba'diyah 2 rakaat", text(R.id.tvPrayerName))
    }

    @Test
    fun skipAsksWhatIsKeptThenMovesToNextPrayer() {
        start()
        tap()
        salamByTap()
        click(R.id.btnSkipNext)
        assertEquals("Skip Sunnah Qobliyah? The 2 rakaat done in salams of 2 are kept.", confirmation())
        answer("Skip")
        assertEquals("Sunnah Qobliyah: 2 rakaat done in 00:00:17", ShadowToast.getTextOfLatestToast())
        assertEquals("Dzuhur 4 rakaat", text(R.id.tvPrayerName))
    }

    @Test
    fun resetTakesBackTheUnfinishedSalam() {
        start(Sensor.TYPE_PROXIMITY)
        tap()
        idle(17000)
        read(0f)
        idle(13000)
        read(5f)
        assertEquals("1", text(R.id.simple_text))
        click(R.id.btnReset)
        assertEquals("Take back the 1 rakaat of the unfinished salam of Sunnah Qobliyah?", confirmation())
        answer("Yes")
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
        repeat(7) { click(R.id.imageLogo) }
        assertTrue(shown(R.id.linearLayoutLog))
        assertTrue(text(R.id.tvLog).contains("[ Start Prayer Sunnah Qobliyah ]"))
        click(R.id.buttonLogClear)
        assertEquals("Apakah Anda mau menghapus data Log?", confirmation())
        answer("Yes")
        click(R.id.buttonLogHistory)
        assertEquals("", text(R.id.tvLog))
        click(R.id.buttonLogInfo)
        assertTrue(text(R.id.tvLog).contains("Data Rakaat\nMinimum time : 00:08.500 8500\n"))
        click(R.id.buttonLogClear)
        assertEquals("Apakah Anda mau menghapus data pengenalan?\nData akan diatur ulang ke data default", confirmation())
        answer("Yes")
        assertTrue(text(R.id.tvLog).contains("Data Rakaat\nMinimum time : 00:20.000 20000\n"))
    }
}
