/*
 * Counts the rakaat of a queue of prayers, either by screen taps or from the proximity or light
 * sensor, in one portrait activity. A prayer button or the setup panels fill prayerQueue and call
 * run(0). A tap then starts a session, and sensor readings flow through onSensorChanged and
 * onSensorChange into onSujud, which calls incRakaat; reaching a prayer's count moves run to the
 * next prayer, and past the last one it shows totals. Four AdaptifDataSequence instances hold
 * measured timings that set the thresholds; they are loaded in onCreate and saved, with the log,
 * in onPause. indexPrayer, totalRakaatHasDone, statusRunning and startSessionPrayTime are shared
 * by every handler and by the listener classes given this activity.
 */
package com.dalvalor.tarawihcounter

import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.dalvalor.tarawihcounter.Model.DataModel

import java.util.TimeZone

/**
 * Acts as its own SensorEventListener, so registering and unregistering always pass this. The
 * listener is registered in onResume and switchSensor and removed in onPause and switchSensor.
 */
class FullscreenActivity : AppCompatActivity(), SensorEventListener {


    /**
     * Set in onCreate before any register or unregister call can use it.
     */
    private lateinit var sensorManager: SensorManager
    /**
     * Stays null when Config.sensorType is 0 or the device lacks the sensor. onResume then skips
     * registration, and onProximityChanged reads its maximumRange.
     */
    private var mSensor: Sensor? = null
    /**
     * Used in two ways. It is a floor for the highest recent light reading, below which taps
     * refuse to start and tvNotEnoughLight shows. It is also a divisor in onLightChanged, so with
     * a peak of 400 any reading at or below 50 counts as covered.
     */
    private val minimumLight = 8.0 //under 8 it's low light
    private lateinit var tarawihButton: Button

    /**
     * These internal fields are overwritten by run from the current prayer; a totalRakaat of -1
     * means no limit, which incRakaat and the tap handler check for.
     */
    internal var rakaatPerSalam = 6
    internal var totalRakaat : Int = 10
    internal var ibadahName : String = "Tarawih"
    internal var indexPrayer : Int = 0
    /**
     * Time of the session start or of the last counted rakaat. onSensorChange pushes it forward by
     * each covered span, so covered time is not counted as rakaat time.
     */
    internal var startSessionPrayTime : Long = 0
    /**
     * Rakaat counted for the current prayer only; run resets it to 0 and copies it into the
     * prayer's has_done when moving forward.
     */
    internal var totalRakaatHasDone = 0
    internal var statusRunning = false

    /**
     * Covered periods seen since the last counted rakaat; incRakaat and run reset it to 0.
     */
    private var sujudCount = 0
    /**
     * Set at the end of a first covered period. The next covered span is added to it, so onSujud's
     * thisSittingTime becomes the uncovered gap between the two periods.
     */
    private var start1stSujudTime: Long = 0
    private var textMode : Boolean = true
    private lateinit var audioManager : AudioManager

    /**
     * The code compares these samples with elapsed milliseconds. Each sequence gets a default
     * value and a name, and maxLength is set in onCreate before load.
     */
    internal var adaptiveRakaatTime =    AdaptifDataSequence(AdaptifDataSequence.Type.SIZE,20000, "rakaat")

    internal var adaptiveSujudTime =     AdaptifDataSequence(AdaptifDataSequence.Type.SIZE,2000, "sujud")

    internal var adaptiveSittingTime =   AdaptifDataSequence(AdaptifDataSequence.Type.SIZE,10000,"sit")

    internal var adaptiveUnderTheKnee =  AdaptifDataSequence(AdaptifDataSequence.Type.SIZE, 15000,"knee")

    /**
     * Fed every light reading by onLightChanged; its maximumAsFloat is the reference brightness
     * for the covered test and the low-light warning.
     */
    private val adpMaxLight = AdaptifDataSequence(AdaptifDataSequence.Type.TIME,0f)

    /**
     * Prayers for the current choice, walked in order by indexPrayer; rebuilt by setTarawih and by
     * each prayer button.
     */
    private var prayerQueue = ArrayList<DataModel.Prayer>()
    /**
     * Holds only buttons created with added set to true, in creation order, so Config.buttonIndex
     * points into this list.
     */
    private var prayerButtons = ArrayList<Button>()

    /**
     * Set to "ADP" by the technical info button and to "LOG" by the history button, recording
     * which view tvLog shows.
     */
    internal var technicalInfoTab = "LOG"

    /**
     * Capped at 100 entries by insertLog and insertLogBreak, which drop the oldest first; it is
     * persisted as one newline-joined string.
     */
    internal val logData: ArrayList<String> = ArrayList()
    /**
     * Uses the Prayers values directly, not the function references the buttons call, and starts
     * the queue at its first prayer through run(0).
     */
    fun setTarawih(){
        prayerQueue.clear()
        prayerQueue.addAll(listOf( Prayers.iftitah, Prayers.tarawih, Prayers.witir))
        tarawihButton.text = getTarawihButtonCaption()
        run(0)
    }

    /**
     * The modulo keeps a stored index in range if there are fewer buttons; with 6 buttons, a
     * stored 8 selects button 2. performClick runs that button's listener, which fills the queue
     * and calls run(0).
     */
    fun setDefaultPrayer(){
        if(prayerButtons.size>0){
            val defaultButton = Config.buttonIndex % prayerButtons.size
            prayerButtons[defaultButton].performClick()
        }
    }

    /**
     * Called by run when a running queue ends, so the next launch preselects the following prayer;
     * with 6 added buttons, index 5 wraps to 0.
     */
    fun incDefaultPrayer(){
        if(prayerButtons.size>0){
            Config.buttonIndex = (Config.buttonIndex + 1) % prayerButtons.size
        }
    }

    /**
     * Lower bound at 80 percent, truncated; 20000 gives 16000.
     */
    fun minWithThreshold(value:Int):Int{
        return (value*0.8).toInt()
    }

    /**
     * Upper bound at 120 percent, truncated; 10000 gives 12000.
     */
    fun maxWithThreshold(value:Int):Int{
        return (value*1.2).toInt()
    }

    /**
     * INVISIBLE keeps the view's space in the layout, so hiding panels does not shift the others.
     */
    fun hide(view: View){
        view.visibility = View.INVISIBLE
    }

    fun show(view: View){
        view.visibility = View.VISIBLE
    }

    fun visible(view: View):Boolean{
        return view.visibility == View.VISIBLE
    }

    /**
     * When the current covered period began; read only on the close-to-far edge in onSensorChange.
     */
    private var closeStart : Long = 0

    /**
     * Edge-detection flag for onSensorChange, so each covered period is timed once however many
     * close readings arrive.
     */
    private var farAway = true

    override fun onCreate(savedInstanceState: Bundle?) {
        // Portrait is requested before super.onCreate.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)

        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Config and Prayers are read all through the rest of onCreate, so they are set up first.
        Config.init(this)
        Prayers.context = this

        // maxLength is set before each load; knowledgeProgress sums these four lengths, 100 + 50 +
        // 50 + 50 = 250, as the training total.
        adaptiveSujudTime.maxLength = 100
        adaptiveSujudTime.load()

        adaptiveRakaatTime.maxLength = 50
        adaptiveRakaatTime.load()

        adaptiveSittingTime.maxLength = 50
        adaptiveSittingTime.load()

        adaptiveUnderTheKnee.maxLength = 50
        adaptiveUnderTheKnee.load()

        // an old default of 25000 is replaced by 15000
        if(adaptiveUnderTheKnee.minimumAsInt == 25000){
            // Both the new default and reset are needed so stored samples built on the old default are
            // also discarded.
            adaptiveUnderTheKnee.default = 15000
            adaptiveUnderTheKnee.reset()
        }

        // Read after the reset above, so a replaced under-the-knee default is the one copied into
        // the light sequence's maxTime.
        adpMaxLight.maxTime = adaptiveUnderTheKnee.maximumAsInt.toLong()
        // loadLogData clears logData, so it runs before knowledgeProgress and the other steps that
        // append log lines.
        loadLogData()

        setContentView(R.layout.activity_fullscreen)
        // Called after setContentView because it looks up the progress views.
        knowledgeProgress()

        val tvVersion : TextView = findViewById(R.id.tvVersion)
        tvVersion.text = getString(R.string.version, Config.versionName)
        val tvAppVer : TextView = findViewById(R.id.tvAppVer)
        tvAppVer.text = getString(R.string.app_name) + " " + Config.versionName
        val splashScreen : LinearLayout = findViewById(R.id.splashScreen)
        show(splashScreen)
        // After 2000 ms the splash is hidden even if a tap already hid it, and only then is the
        // ringer mode checked, so the confirmation does not open under the splash.
        Handler().postDelayed(object:Runnable{
            override fun run() {
                val  splashScreen : LinearLayout = findViewById(R.id.splashScreen)
                hide(splashScreen)
                checkModeIsSilent()
            }
        },2000)

        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Only the sensor is looked up here; listening starts in onResume.
        if(Config.sensorType>0) {
            mSensor = sensorManager.getDefaultSensor(Config.sensorType)
        }
        updateSensorIcon(Config.sensorType)
        setBrightness(Config.brightnessValue)
        updateLightSensorInfo()
        switchTextMode(Config.textMode)
        //-------------------------------------------------

        // Handle the back button event
        val callback = BackPressCallback(this, true)
        onBackPressedDispatcher.addCallback(this, callback)
        //-------------------------------------------------

        val complexText : TextView = findViewById(R.id.complex_text)
        // Forwards to simpleLayout so the text mode and the graphic mode share one tap handler.
        complexText.setOnClickListener{
            val simpleLayout: LinearLayout = findViewById(R.id.simpleLayout)
            simpleLayout.performClick()
        }
        val simpleLayout: LinearLayout = findViewById(R.id.simpleLayout)
        // Each tap shows the bottom menu. In tap-only mode a running session counts a whole salam
        // group per tap; otherwise the tap starts or restarts a session.
        simpleLayout.setOnClickListener{
            val linearLayoutBottomMenu : LinearLayout = findViewById(R.id.linearLayoutBottomMenu)
            show(linearLayoutBottomMenu)
            // Only without a sensor. With a sensor, a tap while running takes the else branch and
            // only restarts the session timer and refreshes the text.
            if(statusRunning && Config.sensorType == 0){
                val spentTime = System.currentTimeMillis()-startSessionPrayTime
                // Refuses a tap that comes too soon. With a rakaat minimum of 20000, taps within
                // 16000 ms of the session start only show a toast.
                if(spentTime>minWithThreshold(adaptiveRakaatTime.minimumAsInt)) {
                    prayerQueue[indexPrayer].end = System.currentTimeMillis()
                    // The sample is stored per rakaat; e.g. 4 rakaat in 240000 ms store 60000. It is
                    // stored before incRakaat, which may move on to the next prayer's rakaatPerSalam.
                    adaptiveRakaatTime.addData(spentTime.toInt() / rakaatPerSalam)
                    incRakaat(rakaatPerSalam)
                }else{
                    Toast.makeText(this,getString(R.string.havent_started_yet,
                        ibadahName,
                        rakaatPerSalam),Toast.LENGTH_SHORT)
                        .show()
                }
                // Restarted on refused taps too, so a rejected tap also restarts the wait.
                startSessionPrayTime = System.currentTimeMillis()
            }else{
                // Starts only while rakaat remain or the prayer is unlimited.
                if(totalRakaatHasDone<totalRakaat || totalRakaat==-1){
                    // A peak light below minimumLight would make the covered test meaningless, so
                    // counting is refused until the room is brighter.
                    if(Config.sensorType == Sensor.TYPE_LIGHT && adpMaxLight.maximumAsFloat<minimumLight){
                        Toast.makeText(this,getString(R.string.turn_on_the_light_first),Toast.LENGTH_SHORT)
                            .show()
                    }else {
                        // Guards the queue index; after the last prayer indexPrayer equals the
                        // queue size and taps do nothing here.
                        if (indexPrayer < prayerQueue.size) {
                            statusRunning = true

                            insertLogBreak("Start Prayer $ibadahName")
                            // A sessionCounter of 0 means the first start since run set up this
                            // prayer, so the settings close and the prayer's start time is taken
                            // now, not when run prepared it.
                            if (sessionCounter == 0) {
                                val settingLinearLayout: LinearLayout =
                                    findViewById((R.id.linearlayout_setting))
                                hide(settingLinearLayout)
                                prayerQueue[indexPrayer].start = System.currentTimeMillis()
                            }
                            sessionCounter++
                            val complexText: TextView = findViewById(R.id.complex_text)
                            // Shows the rakaat left in this salam. With 8 total, 6 done and 4 per
                            // salam, min(4, 2) gives 2.
                            complexText.text = getString(
                                if (Config.sensorType == 0) R.string.runningNS else R.string.runningOS,
                                ibadahName,
                                if (totalRakaat == -1) rakaatPerSalam else rakaatPerSalam.coerceAtMost(
                                    totalRakaat - totalRakaatHasDone
                                )
                            )

                            val simpleText: TextView = findViewById(R.id.simple_text)
                            simpleText.text = totalRakaatHasDone.toString()

                            val tvPrayerName: TextView = findViewById(R.id.tvPrayerName)
                            tvPrayerName.text = prayerQueue[indexPrayer].prayerName
                            // The counting timer starts here and is pushed forward by covered
                            // spans in onSensorChange.
                            startSessionPrayTime = System.currentTimeMillis()


                        }
                    }
                }
            }
        }
        // Narrows the detail text horizontally to 80 percent.
        complexText.textScaleX = 0.8f

        // A tap hides the splash early, but the delayed runnable still runs later and calls
        // checkModeIsSilent.
        splashScreen.setOnClickListener{
            var splashScreen : LinearLayout = findViewById(R.id.splashScreen)
            hide(splashScreen)
        }

        val buttonHome : ImageButton = findViewById(R.id.btnHome)
        buttonHome.setOnClickListener(BackToHomeClickListener(this))

        val btnSkipNext : ImageButton = findViewById(R.id.btnSkipNext)
        btnSkipNext.setOnClickListener(SkipPrayerClickListener(this))

        val btnReset : ImageButton = findViewById(R.id.btnReset)
        btnReset.setOnClickListener(ResetPrayerClickListener(this))

        val btnSkipPrevious : ImageButton = findViewById(R.id.btnSkipPrevious)
        // Because the target index is below indexPrayer, run skips the finishing step and just
        // resets the counters for the earlier prayer.
        btnSkipPrevious.setOnClickListener {
            if (indexPrayer > 0)
                run(indexPrayer - 1)
        }

        val button20rakaat : Button = findViewById(R.id.button20rakaat)
        // First panel of the tarawih setup: choosing a total moves on to the rakaat-per-salam
        // panel, then the witir panel.
        button20rakaat.setOnClickListener {
            Config.totalRakaatTarawih = 20
            val fullscreenMainControlsTotalTarawih : LinearLayout = findViewById(R.id.fullscreen_main_controls_total_tarawih)
            hide(fullscreenMainControlsTotalTarawih)

            val fullscreenMainControlsRakaatPerSalam : LinearLayout = findViewById(R.id.fullscreen_main_controls_rakaat_per_salam)
            show(fullscreenMainControlsRakaatPerSalam)
        }
        val button8rakaat : Button = findViewById(R.id.button8rakaat)
        button8rakaat.setOnClickListener {
            Config.totalRakaatTarawih = 8
            val fullscreenMainControlsTotalTarawih : LinearLayout = findViewById(R.id.fullscreen_main_controls_total_tarawih)
            hide(fullscreenMainControlsTotalTarawih)

            val fullscreenMainControlsRakaatPerSalam : LinearLayout = findViewById(R.id.fullscreen_main_controls_rakaat_per_salam)
            show(fullscreenMainControlsRakaatPerSalam)
        }
        val button4rakaat : Button = findViewById(R.id.button4rakaat)
        button4rakaat.setOnClickListener {
            // Choosing rakaat per salam ends at the witir panel, whose save buttons call
            // setTarawih.
            Config.rakaatTarawih = 4
            val fullscreenMainControlsRakaatPerSalam : LinearLayout = findViewById(R.id.fullscreen_main_controls_rakaat_per_salam)
            hide(fullscreenMainControlsRakaatPerSalam)
            startWitirSetting()
        }
        val button2rakaat : Button = findViewById(R.id.button2rakaat)
        button2rakaat.setOnClickListener {
            Config.rakaatTarawih = 2
            val fullscreenMainControlsRakaatPerSalam : LinearLayout = findViewById(R.id.fullscreen_main_controls_rakaat_per_salam)
            hide(fullscreenMainControlsRakaatPerSalam)
            startWitirSetting()
        }

        val buttonCustomTotal : Button = findViewById(R.id.buttonCustomTotal)
        // Opens the custom total panel showing the stored total, which buttonInc and buttonDec
        // change directly.
        buttonCustomTotal.setOnClickListener{
            val fullscreenMainControlsTotalTarawih : LinearLayout = findViewById(R.id.fullscreen_main_controls_total_tarawih)
            hide(fullscreenMainControlsTotalTarawih)

            val fullscreenMainControlsTotalTarawihCustom : LinearLayout = findViewById(R.id.fullscreen_main_controls_total_tarawih_custom)
            show(fullscreenMainControlsTotalTarawihCustom)

            val textViewTotalRakaat : TextView = findViewById(R.id.textViewTotalRakaat)
            textViewTotalRakaat.setText(Config.totalRakaatTarawih.toString())
        }

        val buttonCustomSave : Button = findViewById(R.id.buttonCustomSave)
        // The total is already stored by the plus and minus buttons, so saving only moves to the
        // next panel.
        buttonCustomSave.setOnClickListener{

            val fullscreenMainControlsTotalTarawihCustom : LinearLayout = findViewById(R.id.fullscreen_main_controls_total_tarawih_custom)
            hide(fullscreenMainControlsTotalTarawihCustom)

            val fullscreenMainControlsRakaatPerSalam : LinearLayout = findViewById(R.id.fullscreen_main_controls_rakaat_per_salam)
            show(fullscreenMainControlsRakaatPerSalam)
        }

        val buttonInc : Button = findViewById(R.id.buttonInc)
        buttonInc.setOnClickListener{
            // Steps by 2 with no upper limit.
            Config.totalRakaatTarawih+=2
            val textViewTotalRakaat : TextView = findViewById(R.id.textViewTotalRakaat)
            textViewTotalRakaat.setText(Config.totalRakaatTarawih.toString())
        }
        val buttonDec : Button = findViewById(R.id.buttonDec)
        buttonDec.setOnClickListener{
            // Will not go below 8; from 10 it goes to 8, and at 8 nothing changes.
            if(Config.totalRakaatTarawih>8){
                Config.totalRakaatTarawih-=2
                val textViewTotalRakaat : TextView = findViewById(R.id.textViewTotalRakaat)
                textViewTotalRakaat.setText(Config.totalRakaatTarawih.toString())
            }
        }

        // witir
        val buttonWitirWholeSave : Button = findViewById(R.id.buttonWitirWholeSave)
        // One salam holds all witir rakaat; setTarawih then rebuilds the queue and starts it.
        buttonWitirWholeSave.setOnClickListener{
            val fullscreenMainSettingWitir : LinearLayout = findViewById(R.id.fullscreen_main_setting_witir)
            hide(fullscreenMainSettingWitir)
            Config.rakaatWitirPerSalam = Config.rakaatWitir
            setTarawih()
        }
        val buttonWitirPartionSave : Button = findViewById(R.id.buttonWitirPartionSave)
        buttonWitirPartionSave.setOnClickListener{
            val fullscreenMainSettingWitir : LinearLayout = findViewById(R.id.fullscreen_main_setting_witir)
            hide(fullscreenMainSettingWitir)
            // Witir is prayed in salams of 2; updateWitirSetting shows the split on this button.
            Config.rakaatWitirPerSalam = 2
            setTarawih()
        }
        val buttonWitirInc : Button = findViewById(R.id.buttonWitirInc)
        buttonWitirInc.setOnClickListener{
            // Steps by 2 and stops at 11, and the minus button stops at 1, so an odd count stays
            // odd within 1 to 11.
            if(Config.rakaatWitir<11){
                Config.rakaatWitir += 2
                updateWitirSetting()
            }
        }
        val buttonWitirDec : Button = findViewById(R.id.buttonWitirDec)
        buttonWitirDec.setOnClickListener{
            if(Config.rakaatWitir>1){
                Config.rakaatWitir -= 2
                updateWitirSetting()
            }
        }

        // dzikir
        val switchDzikirOn : Switch = findViewById(R.id.switchDzikirOn)
        switchDzikirOn.isChecked = Config.showDzikir
        // Read by showDzikr each time, so the change takes effect at once.
        switchDzikirOn.setOnClickListener{
            Config.showDzikir = switchDzikirOn.isChecked
        }
        // general setting
        val layoutGeneralSetting : LinearLayout = findViewById(R.id.layoutGeneralSetting)
        // Starts hidden whatever the layout file says.
        hide(layoutGeneralSetting)

        val buttonSettingClose : Button = findViewById(R.id.buttonSettingClose)
        buttonSettingClose.setOnClickListener{
            val layoutGeneralSetting : LinearLayout = findViewById(R.id.layoutGeneralSetting)
            hide(layoutGeneralSetting)
        }

        val buttonSetting : ImageButton = findViewById(R.id.buttonSetting)
        buttonSetting.setOnClickListener {
            val layoutGeneralSetting : LinearLayout = findViewById(R.id.layoutGeneralSetting)
            show(layoutGeneralSetting)
        }
        // Prayer Choice
        val btnShalat : ImageButton = findViewById(R.id.btnShalat)
        // Shows the prayer list built below in place of the main screen; picking a prayer hides it
        // again.
        btnShalat.setOnClickListener{
            val linearLayoutShalatChoices : LinearLayout = findViewById(R.id.linearLayout_shalat_choices)
            show(linearLayoutShalatChoices)
            val linearLayoutMain : LinearLayout = findViewById(R.id.linearLayoutMain)
            hide(linearLayoutMain)
        }
        // sensor setting
        val buttonSensorSetting : ImageButton = findViewById(R.id.buttonSensorSetting)
        // Opens the sensor panel with the radio button matching the stored type; any value other
        // than proximity or light checks the no-sensor option.
        buttonSensorSetting.setOnClickListener{
            val fullscreenMainControlsSensorSetting  : LinearLayout = findViewById(R.id.fullscreen_main_controls_sensor_setting)
            show(fullscreenMainControlsSensorSetting)

            val linearLayoutMain : LinearLayout = findViewById(R.id.linearLayoutMain)
            hide(linearLayoutMain)

            when(Config.sensorType){
                Sensor.TYPE_PROXIMITY -> {
                    val rbProximitySensor : RadioButton = findViewById(R.id.rbProximitySensor)
                    rbProximitySensor.isChecked = true
                }
                Sensor.TYPE_LIGHT -> {
                    val rbLightSensor : RadioButton = findViewById(R.id.rbLightSensor)
                    rbLightSensor.isChecked = true
                }else -> {
                    val rbNoSensor : RadioButton = findViewById(R.id.rbNoSensor)
                    rbNoSensor.isChecked = true
                }
            }

        }
        val rbProximitySensor : RadioButton = findViewById(R.id.rbProximitySensor)
        // The sensor switches as soon as a radio button is clicked; the save button only closes
        // the panel.
        rbProximitySensor.setOnClickListener{
            switchSensor(Sensor.TYPE_PROXIMITY)
        }
        val rbLightSensor : RadioButton = findViewById(R.id.rbLightSensor)
        rbLightSensor.setOnClickListener{
            switchSensor(Sensor.TYPE_LIGHT)
        }
        val rbNoSensor : RadioButton = findViewById(R.id.rbNoSensor)
        rbNoSensor.setOnClickListener{
            switchSensor(0)
            val textViewSensorDetected : TextView = findViewById(R.id.textViewSensorDetected)
            // With no sensor, the close or dark indicator is hidden.
            hide(textViewSensorDetected)
        }
        val buttonSaveSensor : Button = findViewById(R.id.buttonSaveSensor)
        buttonSaveSensor.setOnClickListener {
            val fullscreenMainControlsSensorSetting  : LinearLayout = findViewById(R.id.fullscreen_main_controls_sensor_setting)
            hide(fullscreenMainControlsSensorSetting)
            val linearLayoutMain : LinearLayout = findViewById(R.id.linearLayoutMain)
            show(linearLayoutMain)
            updateLightSensorInfo()
        }
        // brightness setting
        val buttonBrightnessSetting : ImageButton = findViewById(R.id.buttonBrightnessSetting)
        buttonBrightnessSetting.setOnClickListener{
            // Cycles brightness 0, 1, 2 and back to 0.
            val value = (Config.brightnessValue+1) % 3
            setBrightness(value)
        }

        // switch text mode/ graphical mode
        val buttonTextMode : ImageButton = findViewById(R.id.buttonTextMode)
        buttonTextMode.setOnClickListener{
            switchTextMode(!textMode)
        }
        val btnShareApp : ImageButton = findViewById(R.id.btnShareApp)
        btnShareApp.setOnClickListener {
            // The message lists the prayers done so far, comma-separated.
            val data = getString(R.string.share_promo,getWholePrayerNameHasDone(", "),getString(R.string.app_name))
            Tools.share(this, data)
        }

        val buttonCloseDzikr : ImageButton = findViewById(R.id.buttonCloseDzikr)
        buttonCloseDzikr.setOnClickListener{
            val linearLayoutDzikir : FrameLayout = findViewById(R.id.linearLayoutDzikir)
            hide(linearLayoutDzikir)
        }


        // Shows the technical info from all four timing sequences in tvLog.
        val buttonLogInfo : ImageButton = findViewById(R.id.buttonLogInfo)
        buttonLogInfo.setOnClickListener {
            var sbInfo : String = ""
            sbInfo+="Data Sujud\n" + adaptiveSujudTime.getTechnicalInfo()
            sbInfo+="Data Rakaat\n" + adaptiveRakaatTime.getTechnicalInfo()
            sbInfo+="Data Sitting\n" + adaptiveSittingTime.getTechnicalInfo()
            sbInfo+="Data Under The Knee\n" + adaptiveUnderTheKnee.getTechnicalInfo()
            var tvLog : TextView = findViewById(R.id.tvLog)
            tvLog.text = sbInfo
            technicalInfoTab = "ADP"
        }

        val buttonLogHistory : ImageButton = findViewById(R.id.buttonLogHistory)
        buttonLogHistory.setOnClickListener {
            var tvLog : TextView = findViewById(R.id.tvLog)
            tvLog.text = logData.joinToString("\n")
            technicalInfoTab = "LOG"
        }

        val btnClearLog : ImageButton = findViewById(R.id.buttonLogClear)
        btnClearLog.setOnClickListener(TechnicalInfoClickListener(this))
        val imageLogo : ImageView = findViewById(R.id.imageLogo)
        // Hidden entry to the log. Taps are collected in tapCount, whose maxTime is set to 5000
        // below; when it holds more than five entries, the next tap opens the log and clears the
        // count.
        imageLogo.setOnClickListener{
            if(tapCount.size>5){
                buttonLogHistory.performClick()
                show(findViewById(R.id.linearLayoutLog))
                tapCount.clearAll()
            }else{
                tapCount.addData(0)
            }
        }
        // Set before any tap can reach the listener above.
        tapCount.maxTime = 5000
        // dynamic list

        //header
        var caption = getString(R.string.prayer_list)
        // Build order fixes the positions in prayerButtons that Config.buttonIndex refers to, so
        // reordering buttons with added set to true changes what a stored index selects.
        addPrayerTitle(caption, sp = 15)
        caption = getString(R.string.dzuhur)
        // Function references are passed, so each click builds fresh prayer objects.
        addPrayerButton(true, caption,Prayers::sunnahQobliyahRepeated,Prayers::dzuhur,Prayers::sunnahBadiyahRepeated)
        caption = getString(R.string.ashar)
        addPrayerButton(true, caption,Prayers::ashar)
        caption = getString(R.string.jamak_qashar,
            getString(R.string.dzuhur),getString(R.string.ashar))
        addPrayerButton(false, caption,
            Prayers::dzuhurQashar,
            Prayers::asharQashar)
        caption = getString(R.string.maghrib)
        addPrayerButton(true,caption,Prayers::maghrib,Prayers::sunnahBadiyah)
        caption = getString(R.string.isya)
        addPrayerButton(true,caption,Prayers::isya,Prayers::sunnahBadiyah)
        caption = getString(R.string.jamak_qashar,
            getString(R.string.maghrib),getString(R.string.isya))
        addPrayerButton(false,caption,
            Prayers::maghrib,
            Prayers::isyaQashar)

        addPrayerButton(false,"${getString(R.string.isya)} + ${getString(R.string.tarawih)}",
            Prayers::isya,
            Prayers::sunnahBadiyah,Prayers::iftitah,Prayers::tarawih,Prayers::witir)

        // Kept so updateWitirSetting and setTarawih can refresh its caption after the witir count
        // or the witir salams change.
        tarawihButton = addPrayerButton(false,getTarawihButtonCaption()
            ,Prayers::iftitah, Prayers::tarawih, Prayers::witir)

        // Goes into prayerLinearLayout, the row created by the last addPrayerButton call, so the
        // settings icon sits beside the tarawih button. It opens the tarawih total panel.
        addImageButton(R.drawable.ic_settings_gray) {

            val fullscreenMainControlsTotalTarawih : LinearLayout = findViewById(R.id.fullscreen_main_controls_total_tarawih)
            show(fullscreenMainControlsTotalTarawih)
            val linearLayoutShalatChoices : LinearLayout = findViewById(R.id.linearLayout_shalat_choices)
            hide(linearLayoutShalatChoices)
        }

        caption = getString(R.string.subuh)
        addPrayerButton(true,caption,Prayers::sunnahFajr,Prayers::fajr)
        caption = getString(R.string.repeated_sunnah)
        addPrayerButton(false,caption,Prayers::repeatedSunnah2Rakaat)
        caption = getString(R.string.dhuha)

        addPrayerButton(true,caption,Prayers::sunnahDhuha)


        // On first use the setup panels open instead of the default prayer.
        if(Config.needToSetup()) { // When used for First Time
            val fullscreenMainControlsTotalTarawih : LinearLayout = findViewById(R.id.fullscreen_main_controls_total_tarawih)
            show(fullscreenMainControlsTotalTarawih)
            val linearLayoutMain : LinearLayout = findViewById(R.id.linearLayoutMain)
            hide(linearLayoutMain)
        }
        else{
            setDefaultPrayer()
        }
    }

    /**
     * Read whenever the witir setting changes, so the caption follows the current Prayers values.
     */
    fun getTarawihButtonCaption():String{
        return "${Prayers.tarawih.prayerName}\n${Prayers.witir.prayerName}"
    }

    /**
     * Progress is the share of stored samples against the four maxLength caps. With the 250 cap
     * and 150 samples, 0.6 falls below 0.7 and shows "In Training Process".
     */
    fun knowledgeProgress(){
        val total = adaptiveRakaatTime.maxLength+adaptiveSujudTime.maxLength+adaptiveSittingTime.maxLength+adaptiveUnderTheKnee.maxLength
        val progress = adaptiveRakaatTime.size+adaptiveSujudTime.size+adaptiveSittingTime.size+adaptiveUnderTheKnee.size
        insertLog("Total $total")
        insertLog("Progress $progress")
        val progressBar : ProgressBar = findViewById(R.id.progressBar)
        progressBar.max = total
        progressBar.progress = progress
        val value = progress.toFloat() / total
        if(value < 0.05 )
            findViewById<TextView>(R.id.tvTrainingInfo).text = "Untrained"
        else if(value < 0.7)
            findViewById<TextView>(R.id.tvTrainingInfo).text = "In Training Process"
        else if(value < 0.9)
            findViewById<TextView>(R.id.tvTrainingInfo).text = "Almost Trained"
        else
            findViewById<TextView>(R.id.tvTrainingInfo).text = "Trained"
    }

    /**
     * Pairs a string resource id with the action showConfirmation runs after hiding the dialog.
     */
    data class Tombol (val captionID: Int, val action: () -> Unit = TombolEmptyAction)

    /**
     * Rebuilds the list from the string saved by saveLogData. The insertLog call at the end also
     * trims it to 100 entries.
     */
    fun loadLogData(){
        val logData = Config.logData
        this.logData.clear()
        for( log in logData.split('\n')){
            this.logData.add(log)
        }
        insertLog("Load Log Data Size ${this.logData.size}")
    }

    /**
     * Joins the list with newlines, the separator loadLogData splits on.
     */
    fun saveLogData(){
        val logData = this.logData.joinToString("\n")
        Config.logData = logData
    }

    /**
     * Each entry is prefixed with the local time of day from toLocalTimeFormat.
     */
    fun insertLog(s:String){
        logData.add("${toLocalTimeFormat(System.currentTimeMillis())} : "+ s)
        while(logData.size>100) {
            logData.removeAt(0)
        }
    }

    /**
     * Marks the start of a prayer with a bracketed line without a time stamp, under the same
     * 100-entry cap.
     */
    fun insertLogBreak(s:String){
        logData.add("[ "+ s + " ]")
        while(logData.size>100) {
            logData.removeAt(0)
        }
    }

    /**
     * The split button shows pairs ending in a single rakaat. For 7, the loop adds " - 2" at 7 and
     * at 5 and stops at 3, giving "2 - 2 - 2 - 1 Rakaat"; for 3 it gives "2 - 1 Rakaat".
     */
    fun updateWitirSetting(){
        val witirRakaat = Config.rakaatWitir
        val buttonWitirWholeSave : Button = findViewById(R.id.buttonWitirWholeSave)
        buttonWitirWholeSave.text = "$witirRakaat Rakaat"

        val buttonWitirCaption = when (witirRakaat) {
            1 -> {
                "1 Rakaat"
            }
            else -> {
                var value = "2"
                var remainingRakaat = witirRakaat
                while(remainingRakaat>4){
                    value += " - 2"
                    remainingRakaat -= 2
                }
                "$value - 1 Rakaat"
            }
        }
        val buttonWitirPartitionSave : Button = findViewById(R.id.buttonWitirPartionSave)
        buttonWitirPartitionSave.text = buttonWitirCaption
        // Keeps the tarawih list button in step with the new witir setting.
        tarawihButton.text = getTarawihButtonCaption()
    }

    /**
     * Refreshes the captions before the panel can be used.
     */
    fun startWitirSetting(){
        val layout : LinearLayout = findViewById(R.id.fullscreen_main_setting_witir)
        show(layout)
        updateWitirSetting()
    }

    /**
     * Stores the mode and shows exactly one of complex_text and simpleLayout, with the icon
     * pointing to the other mode.
     */
    fun switchTextMode(value:Boolean){
        Config.textMode = value
        textMode = value
        val complexText : TextView = findViewById(R.id.complex_text)
        complexText.visibility = if(value) View.VISIBLE else View.INVISIBLE
        val simpleLayout : LinearLayout = findViewById(R.id.simpleLayout)
        simpleLayout.visibility = if(value) View.INVISIBLE else View.VISIBLE
        val buttonTextMode : ImageButton = findViewById(R.id.buttonTextMode)
        buttonTextMode.setImageResource(if(value) R.drawable.detil else R.drawable.simple)
    }

    /**
     * Starts since run last set up a prayer; 0 marks the first start, which the tap handler
     * checks.
     */
    private var sessionCounter = 0

    /**
     * Adds to the current prayerLinearLayout row, so at least one addPrayerButton call must come
     * first. The click hides the list before running f.
     */
    fun addImageButton(res:Int, f: () -> Unit = AddImageButtonEmptyAction){
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)

        val button = ImageButton(this)
        button.setImageResource(res)
        button.setOnClickListener {
            val linearLayoutShalatChoices : LinearLayout = findViewById(R.id.linearLayout_shalat_choices)
            hide(linearLayoutShalatChoices)
            f()
        }

        button.layoutParams = layoutParams
        prayerLinearLayout.addView(button)
    }

    /**
     * Each call creates a new row and stores it in prayerLinearLayout for a later addImageButton
     * call. The returned button lets callers change its caption later.
     */
    fun addPrayerButton(added:Boolean, caption:String, vararg prayer: () -> DataModel.Prayer): Button {
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)

        val buttonLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)

        prayerLinearLayout = LinearLayout(this)
        prayerLinearLayout.layoutParams = layoutParams
        prayerLinearLayout.gravity = Gravity.CENTER
        prayerLinearLayout.orientation = LinearLayout.HORIZONTAL
        prayerLinearLayout.setBackgroundColor(Color.rgb(64,64,64))
        val button = Button(this)
        layoutParams.setMargins(0, 0, 0, 0)
        button.text = caption

        button.layoutParams = buttonLayoutParams
        button.isAllCaps = false

        // Only these buttons can be chosen by setDefaultPrayer and stepped by incDefaultPrayer.
        if(added)
            prayerButtons.add(button)

        // For an added button this is its own position in prayerButtons; coerceAtLeast gives 0
        // before any button is added.
        val number = (prayerButtons.size-1).coerceAtLeast(0)

        button.setOnClickListener {
            val linearLayoutShalatChoices : LinearLayout = findViewById(R.id.linearLayout_shalat_choices)
            hide(linearLayoutShalatChoices)
            // The old queue is dropped, with any progress in it.
            prayerQueue.clear()
            // Each prayer is built on every click, so the queue follows the current tarawih and
            // witir settings and no progress is carried over from an earlier queue.
            for(item in prayer) {
                prayerQueue.add(item())
            }
            // Starts the new queue at its first prayer.
            run(0)
            // Stored so setDefaultPrayer picks this position on the next launch.
            Config.buttonIndex = number
        }

        prayerLinearLayout.addView(button)

        val linearLayoutShalatChoices: LinearLayout = findViewById(R.id.linearLayout_shalat_choices)
        linearLayoutShalatChoices.addView(prayerLinearLayout)

        return button
    }

    /**
     * Set by each addPrayerButton call; addImageButton reads it.
     */
    private lateinit var prayerLinearLayout : LinearLayout

    /**
     * The top margin turns sp into pixels with scaledDensity; 15 sp at a factor of 2.0 gives 30
     * px.
     */
    fun addPrayerTitle(caption: String, sp: Int = 0){
        val buttonTitle = TextView(this)

        val buttonLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        buttonLayoutParams.topMargin = (sp * resources.displayMetrics.scaledDensity).toInt()
        buttonTitle.text= caption
        buttonTitle.layoutParams = buttonLayoutParams

        buttonTitle.setBackgroundColor(Color.WHITE)

        buttonTitle.gravity = Gravity.CENTER

        // Add the TextView to the parent layout
        val linearLayoutShalatChoices : LinearLayout = findViewById(R.id.linearLayout_shalat_choices)
        linearLayoutShalatChoices.addView(buttonTitle)
    }

    /**
     * Holds the logo taps that open the log; the listener clears it once the log opens.
     */
    private val tapCount = AdaptifDataSequence(AdaptifDataSequence.Type.TIME,0)

    /**
     * Finishes the current prayer when moving forward while running, points indexPrayer at index,
     * then sets up that prayer or, past the end, shows the totals.
     */
    fun run(index:Int) {
        // Only forward moves while running finish a prayer; index may equal the queue size, which
        // is the end of the queue.
        if (statusRunning && index > indexPrayer && index <= prayerQueue.size) {
            val prayer = prayerQueue[indexPrayer]
            // has_done and end are written before the toast because spendingTime and the totals
            // read them.
            prayer.has_done = totalRakaatHasDone
            prayer.end = System.currentTimeMillis()
            if (totalRakaatHasDone == 0)
                Toast.makeText(
                    this,
                    getString(R.string.a_prayer_never_done, prayer.prayerName),
                    Toast.LENGTH_LONG
                ).show()
            else
                Toast.makeText(
                    this,
                    getString(
                        R.string.a_prayer_has_been_done,
                        prayer.name,
                        totalRakaatHasDone,
                        toTimeFormat(prayer.spendingTime)
                    ),
                    Toast.LENGTH_LONG
                ).show()
            // A dzikrAfter of -1 means no dzikr; otherwise it indexes the dzikr string array.
            if (prayer.has_done > 0 && prayer.dzikrAfter != -1) {
                val dzikrs = resources.getStringArray(R.array.dzikr)
                showDzikr(dzikrs[prayer.dzikrAfter])
            }
        }
        indexPrayer = index
        val linearLayoutBottomMenu: LinearLayout = findViewById(R.id.linearLayoutBottomMenu)
        // The bottom menu is hidden for the first prayer of the queue.
        linearLayoutBottomMenu.visibility = if (index == 0) View.INVISIBLE else View.VISIBLE
        val btnShareApp : ImageButton = findViewById(R.id.btnShareApp)
        // Sharing is offered only once the whole queue is done.
        btnShareApp.visibility = if(prayerQueue.size == index) View.VISIBLE else View.INVISIBLE

        if (prayerQueue.size > index) {
            val prayer = prayerQueue[index]
            // Each prayer brings its own count and salam size, replacing the previous prayer's
            // values.
            totalRakaat = prayer.rakaat
            rakaatPerSalam = prayer.rakaatPerSalam
            val complexText: TextView = findViewById(R.id.complex_text)
            complexText.text =
                if (statusRunning) prayer.getPrayerInfoDetail(this) else getString(
                    R.string.you_will_do,
                    getWholePrayerNameWillDo()
                )
            val simpleText: TextView = findViewById(R.id.simple_text)
            simpleText.text = "::"
            val linearLayoutMain: LinearLayout = findViewById(R.id.linearLayoutMain)
            show(linearLayoutMain)
            // Counters restart for the new prayer; a sessionCounter of 0 makes the next tap take
            // the start time again.
            sessionCounter = 0
            sujudCount = 0
            totalRakaatHasDone = 0
            ibadahName = prayer.name
            prayer.start = System.currentTimeMillis()

            val tvPrayerName: TextView = findViewById(R.id.tvPrayerName)
            tvPrayerName.text =
                if (statusRunning) prayer.prayerName else getString(
                    R.string.you_will_do,
                    getWholePrayerNameWillDo()
                )
        } else {
            // Totals cover only prayers with progress, as filtered by getWholePrayerNameHasDone
            // and getWholeTime.
            val wholeTime = "\n${toTimeFormat(getWholeTime())}"
            val wholePrayerHasDone = getWholePrayerNameHasDone() + wholeTime
            val wholeRakaat = getWholeRakaat()
            val complexText: TextView = findViewById(R.id.complex_text)
            complexText.text = if (wholeRakaat == 0) wholePrayerHasDone else getString(
                R.string.all_prayers_has_been_done, wholePrayerHasDone
            )
            val tvPrayerName: TextView = findViewById(R.id.tvPrayerName)
            tvPrayerName.text =
                if (prayerQueue.size > 1) "$wholePrayerHasDone\nTotal" else "$ibadahName$wholeTime"
            val simpleText: TextView = findViewById(R.id.simple_text)
            simpleText.text = getWholeRakaat().toString()
            // The default prayer advances only when a running queue ends; statusRunning is then
            // cleared so later run calls skip the finishing step.
            if (statusRunning)
                incDefaultPrayer()
            statusRunning = false
        }
    }

    /**
     * Lists only prayers with at least one rakaat done; with none it falls back to the none_done
     * string.
     */
    fun getWholePrayerNameHasDone(separator:String = "\n"):String{
        val list = ArrayList<String>()
        for(prayer in prayerQueue){
            if(prayer.has_done>0)
                list.add(getString(R.string.prayer_done,prayer.name,prayer.has_done))
        }
        return if(list.size==0) getString(R.string.none_done) else list.joinToString(separator)
    }

    /**
     * Lists every queued prayer, done or not.
     */
    fun getWholePrayerNameWillDo(separator:String = "\n"):String{
        val list = ArrayList<String>()
        for(prayer in prayerQueue){
            list.add(prayer.prayerName)
        }
        return if(list.size==0) getString(R.string.none_done) else list.joinToString(separator)
    }

    /**
     * Sums has_done over the queue, which the tap handler's run call fills in as each prayer ends.
     */
    fun getWholeRakaat():Int{
        var rakaat = 0
        for(prayer in prayerQueue){
            rakaat += prayer.has_done
        }
        return rakaat
    }

    /**
     * Only prayers with progress add their spendingTime, so skipped prayers do not inflate the
     * total.
     */
    fun getWholeTime():Long{
        var time : Long = 0
        for(prayer in prayerQueue){
            if(prayer.has_done>0)
                time += prayer.spendingTime
            Log.d(TAG,"Spending Time: ${prayer.end} - ${prayer.start} = ${prayer.spendingTime}")
        }
        return time
    }

    /**
     * Called from onResume, so the immersive flags, the screen-on flag and the hidden status bar
     * are applied again each time the activity returns.
     */
    fun setDefaultWindow(){
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        // immersive full screen, navigation bar hidden
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LOW_PROFILE
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)

        // Hide Status Bar
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)

        actionBar?.hide()
    }

    /**
     * Unregisters using the old Config.sensorType before it is overwritten at the end of the
     * method. Choosing no sensor calls onSensorChange(false) to show the content again and clear
     * the indicator.
     */
    fun switchSensor(sensorType:Int){

        if(Config.sensorType>0)
            sensorManager.unregisterListener(this)

        if(sensorType > 0){
            mSensor = sensorManager.getDefaultSensor(sensorType)
            // getDefaultSensor returns null when the device lacks the sensor; mSensor then stays
            // null and nothing is registered.
            if(mSensor!=null)
                sensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL)
        }
        else{
            onSensorChange(false)
        }
        Config.sensorType = sensorType
        updateSensorIcon(sensorType)
        updateLightSensorInfo()
    }

    /**
     * Sets the icon and the close or dark indicator text; the no-sensor case changes only the
     * icon.
     */
    fun updateSensorIcon(sensorType:Int){
        when(sensorType){
            Sensor.TYPE_PROXIMITY -> {
                val buttonSensorSetting : ImageButton = findViewById(R.id.buttonSensorSetting)
                buttonSensorSetting.setImageResource(R.drawable.ic_sensor_distance)
                val textViewSensorDetected : TextView = findViewById(R.id.textViewSensorDetected)
                textViewSensorDetected.text = getString(R.string.sensor_close)
            }
            Sensor.TYPE_LIGHT -> {
                val buttonSensorSetting : ImageButton = findViewById(R.id.buttonSensorSetting)
                buttonSensorSetting.setImageResource(R.drawable.ic_sensor_light)
                val textViewSensorDetected : TextView = findViewById(R.id.textViewSensorDetected)
                textViewSensorDetected.text = getString(R.string.sensor_dark)
            }
            else -> {
                val buttonSensorSetting : ImageButton = findViewById(R.id.buttonSensorSetting)
                buttonSensorSetting.setImageResource(R.drawable.ic_no_sensor)
            }
        }
    }



    /**
     * 1 gives gray text and 2 white text; any other value gives dark gray with the low icon, but
     * that value is still stored as given.
     */
    fun setBrightness(value:Int){

        val color = when(value){
            1 -> {
                val buttonBrightnessSetting : ImageButton = findViewById(R.id.buttonBrightnessSetting)
                buttonBrightnessSetting.setImageResource(R.drawable.ic_brightness_medium)
                Color.GRAY
            }
            2 -> {
                val buttonBrightnessSetting : ImageButton = findViewById(R.id.buttonBrightnessSetting)
                buttonBrightnessSetting.setImageResource(R.drawable.ic_brightness_high)
                Color.WHITE
            }
            else -> {
                val buttonBrightnessSetting : ImageButton = findViewById(R.id.buttonBrightnessSetting)
                buttonBrightnessSetting.setImageResource(R.drawable.ic_brightness_low)
                Color.rgb(32,32,32)}
        }
        val simpleText : TextView = findViewById(R.id.simple_text)
        simpleText.setTextColor(color)
        val complexText : TextView = findViewById(R.id.complex_text)
        complexText.setTextColor(color)
        val tvRakaatUnit : TextView = findViewById(R.id.tvRakaatUnit)
        tvRakaatUnit.setTextColor(color)
        val tvPrayerName : TextView = findViewById(R.id.tvPrayerName)
        tvPrayerName.setTextColor(color)
        Config.brightnessValue = value
    }


    /**
     * Receives the length of a covered period that passed the sujud threshold. It counts a rakaat
     * for a second covered period soon after the first, or for one long period. Otherwise it
     * treats the period as a first sujud and starts timing the gap.
     */
    fun onSujud(sujudTime:Long){
        Log.d(TAG,"Sujud function is executed")

        val linearLayoutDzikir : FrameLayout = findViewById(R.id.linearLayoutDzikir)
        hide(linearLayoutDzikir)

        if(statusRunning){
            val spentTime = System.currentTimeMillis()-startSessionPrayTime
            // Covered periods soon after the last count are ignored; with a rakaat minimum of
            // 20000, anything within 16000 ms is only logged.
            if(spentTime>minWithThreshold(adaptiveRakaatTime.minimumAsInt)) {
                // Every period past this guard adds a rakaat-time sample, whether or not it ends
                // up counting a rakaat.
                adaptiveRakaatTime.addData(spentTime.toInt())

                sujudCount++
                val thisSittingTime = System.currentTimeMillis()-start1stSujudTime

                // With a sitting maximum of 10000, a second period whose gap after the first is
                // under 12000 ms counts a rakaat.
                if (sujudCount >= 2 && thisSittingTime<maxWithThreshold(adaptiveSittingTime.maximumAsInt)) {

                    adaptiveSujudTime.addData(sujudTime.toInt())
                    adaptiveSittingTime.addData(thisSittingTime.toInt())


                    // incRakaat resets sujudCount and startSessionPrayTime for the next rakaat.
                    incRakaat()

                    insertLog("Recognized as a sit $thisSittingTime")
                    insertLog("Sujud Time $sujudTime")
                } else {
                    // A single period longer than 80 percent of the under-the-knee minimum counts
                    // a rakaat on its own; with 15000 that means over 12000 ms.
                    if (sujudTime > minWithThreshold(adaptiveUnderTheKnee.minimumAsInt)  ) {
                        incRakaat()
                        insertLog("Recognized under your knee $sujudTime")
                        adaptiveUnderTheKnee.addData(sujudTime.toInt())
                    } else {
                        insertLog("Unrecognized as sit $thisSittingTime")
                        insertLog("1st or tilawah sujud time $sujudTime")
                        adaptiveSujudTime.addData(sujudTime.toInt())
                        // onSensorChange adds the next covered span to this value, so
                        // thisSittingTime measures only the uncovered gap.
                        start1stSujudTime = System.currentTimeMillis()
                    }
                }
                insertLog("Calculated as Rakaat with time $spentTime")
            }else{
                Log.d(TAG,"But too early for sujud!")
                insertLog("Not calculated as Rakaat with time $spentTime")
            }
        }

    }

    /**
     * Adds num but never beyond the remaining rakaat. With 8 total, 6 done and num 4, the
     * increment is 2, the count reaches 8 and run moves on. Unlimited prayers are never clamped
     * and never advance by themselves.
     */
    fun incRakaat(num:Int = 1) {
        val increment = if(totalRakaat!=-1) num.coerceAtMost(totalRakaat-totalRakaatHasDone) else num
        totalRakaatHasDone += increment
        if (totalRakaatHasDone >= totalRakaat && totalRakaat != -1 ) {
            run(indexPrayer + 1)
        } else {
            val complexText: TextView = findViewById(R.id.complex_text)
            complexText.text =
                if (totalRakaat == -1) getString(
                    R.string.rakaat_has_been_done_unlimited,
                    ibadahName,
                    totalRakaatHasDone
                ) else getString(
                    R.string.rakaat_has_been_done, ibadahName,
                    totalRakaatHasDone, totalRakaat
                )


            val simpleText: TextView = findViewById(R.id.simple_text)
            simpleText.text = totalRakaatHasDone.toString()
            // Readies the counters for the next rakaat when the prayer continues.
            sujudCount = 0
            startSessionPrayTime = System.currentTimeMillis()
            val prayer = prayerQueue[indexPrayer]
            // Shows the per-salam dzikr at each completed salam; with 2 rakaat per salam that is
            // after 2, 4, 6 and so on, and -1 disables it.
            if (totalRakaatHasDone % prayer.rakaatPerSalam == 0 && prayer.dzikrPerSalam != -1) {
                val dzikrs = resources.getStringArray(R.array.dzikr)
                showDzikr(dzikrs[prayer.dzikrPerSalam])
            }
        }

    }

    /**
     * Does nothing while dzikr display is off. The overlay closes with its close button or at the
     * next onSujud.
     */
    fun showDzikr(dzikrText:String){
        if(Config.showDzikir) {
            val textViewDzikr: TextView = findViewById(R.id.tvDzikr)
            textViewDzikr.text = dzikrText
            val linearLayoutDzikir: FrameLayout = findViewById(R.id.linearLayoutDzikir)
            show(linearLayoutDzikir)
        }
    }

    /**
     * Pairs with the unregister in onPause, so the sensor is only listened to while the activity
     * is in front.
     */
    override fun onResume() {
        super.onResume()
        setDefaultWindow()
        if (Config.sensorType > 0 && mSensor!=null)
            sensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    /**
     * 3723000 ms gives 3723 s, so seconds 3, then 62 min gives minutes 2 and hours 1: "01:02:03".
     * Hours wrap at 24, so whole days are dropped.
     */
    fun toTimeFormat(time:Long):String{
        var second = time.div(1000)

        val sec_ = second.rem(60)
        second = second.div(60)

        val min_ = second.rem(60)
        second = second.div(60)

        val hour = second.rem(24)

        return String.format("%02d:%02d:%02d", hour, min_, sec_)
    }

    fun toLocalTimeFormat(time:Long):String{
        val tz: TimeZone = TimeZone.getDefault()
        // Adds the zone's offset at that instant, daylight saving included, to epoch millis, so
        // toTimeFormat's modulo-24 hours give the local time of day.
        return toTimeFormat(tz.getOffset(time)+time)
    }

    /**
     * The learned timings and the log are saved on every pause, so they survive the process being
     * ended while in the background.
     */
    override fun onPause() {
        super.onPause()
        if(Config.sensorType>0)
            sensorManager.unregisterListener(this)

        adaptiveSujudTime.save()
        adaptiveRakaatTime.save()
        adaptiveSittingTime.save()
        adaptiveUnderTheKnee.save()
        saveLogData()
    }

    /**
     * Accuracy changes are only logged.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        Log.d(TAG,"accuracy : $accuracy")
        Log.d(TAG,"vendor   : ${sensor?.vendor}")
        Log.d(TAG,"max Range: ${sensor?.maximumRange}")
    }

    /**
     * While running, covered hides the main content. A far-to-close change records when covering
     * began, and the close-to-far change measures the span and may count it as a sujud.
     */
    fun onSensorChange(close : Boolean){
        val fullscreenContent : FrameLayout = findViewById(R.id.fullscreen_content)
        fullscreenContent.visibility = if(close && statusRunning) View.INVISIBLE else View.VISIBLE
        val textViewSensorDetected : TextView = findViewById(R.id.textViewSensorDetected)
        textViewSensorDetected.visibility = if(close) View.VISIBLE else View.INVISIBLE
        val fullscreenMainControlsSensorSetting  : LinearLayout = findViewById(R.id.fullscreen_main_controls_sensor_setting)
        fullscreenMainControlsSensorSetting.setBackgroundColor(if(close) Color.GREEN else Color.TRANSPARENT)

        if(statusRunning){
            // Repeated close readings are ignored until a far reading comes in.
            if( close && farAway) {
                farAway = false
                closeStart = System.currentTimeMillis()
            }
            else if(!close && !farAway){
                farAway = true
                val closedTime = System.currentTimeMillis() - closeStart
                Log.d(TAG,"Closed time is $closedTime")
                // Both timers move forward by the covered span, so it does not count as rakaat
                // time or as sitting time.
                startSessionPrayTime += closedTime
                start1stSujudTime += closedTime
                // With a sujud minimum of 2000 the threshold is 1600, so a 2500 ms cover calls
                // onSujud(2500) and a 1000 ms one is only logged.
                if(closedTime>minWithThreshold(adaptiveSujudTime.minimumAsInt)){
                    onSujud(closedTime)
                }else{
                    insertLog("Closed Time but not sujud $closedTime")
                }
            }
        }
    }
    /**
     * A distance below the sensor's maximumRange is treated as close.
     */
    fun onProximityChanged(distance:Float){
        val maximumRange = mSensor?.maximumRange ?: throw NullPointerException()
        onSensorChange(distance < maximumRange)
    }

    /**
     * The reading is added first so the peak includes it. With a peak of 400, readings at or below
     * 50 count as covered.
     */
    fun onLightChanged(intensity:Float){
        adpMaxLight.addData(intensity)
        onSensorChange(intensity <= adpMaxLight.maximumAsFloat/minimumLight)
        updateLightSensorInfo()
    }

    fun updateLightSensorInfo(){
        val tvNotEnoughLight : TextView = findViewById(R.id.tvNotEnoughLight)
        tvNotEnoughLight.visibility = if(Config.sensorType == Sensor.TYPE_LIGHT && adpMaxLight.maximumAsFloat<minimumLight) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Dispatches on the type of the sensor that sent the event; the first value is the distance or
     * the light level.
     */
    override fun onSensorChanged(event: SensorEvent) {
        val sensor = event.sensor
        when(sensor.type){
            Sensor.TYPE_PROXIMITY ->{
                onProximityChanged(event.values[0])
            }
            Sensor.TYPE_LIGHT -> {
                onLightChanged(event.values[0])
            }
        }
    }

    /**
     * Runs until the ringer is silent: OK calls this method again, so the dialog reopens while the
     * ringer is not silent, and Ignore just closes it.
     */
    fun checkModeIsSilent() {
        if (audioManager.ringerMode != AudioManager.RINGER_MODE_SILENT) {
            // Ringer mode is not silent, show a dialog or take appropriate action
            // to notify the user.
            val dialogMessage = getString(R.string.not_silent_mode)
            showConfirmation(dialogMessage,
                Tombol(R.string.ok, ::checkModeIsSilent),
                Tombol(R.string.ignore))

        }
    }

    /**
     * Old buttons are removed first so repeated calls do not pile up. Each button hides the dialog
     * before running its action, so an action can open the dialog again.
     */
    fun showConfirmation(body:String, vararg buttons: Tombol){
        val linearLayoutConfirmation : LinearLayout = findViewById(R.id.confirmationLayout)
        show(linearLayoutConfirmation)
        val textViewConfirmationBody : TextView = findViewById(R.id.tvConfirmationBody)
        textViewConfirmationBody.text = body
        findViewById<LinearLayout>(R.id.linearLayoutConfirmationButtons).removeAllViews()

        for(q in buttons) {
            val btnNew = Button(this)
            btnNew.text = getString(q.captionID)
            btnNew.setOnClickListener{
                val linearLayoutConfirmation: LinearLayout = findViewById(R.id.confirmationLayout)
                hide(linearLayoutConfirmation)
                q.action()
            }
            findViewById<LinearLayout>(R.id.linearLayoutConfirmationButtons).addView(btnNew)
        }
    }

    companion object{
        /**
         * Tag for the Log.d calls in this activity.
         */
        var TAG = "Tarawih Counter"
    }


}
