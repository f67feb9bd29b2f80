package com.dalvalor.tarawihcounter

import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout

import androidx.activity.OnBackPressedCallback

internal class BackPressCallback(private val activity: FullscreenActivity, enabled: Boolean) : OnBackPressedCallback(enabled) {
    // Closes the topmost open panel first; otherwise goes home or asks to close the app
    override fun handleOnBackPressed() {
        if (activity.visible(activity.findViewById<LinearLayout>(R.id.confirmationLayout)))
            activity.hide(activity.findViewById<LinearLayout>(R.id.confirmationLayout))
        else if (activity.visible(activity.findViewById<LinearLayout>(R.id.layoutGeneralSetting)))
            activity.hide(activity.findViewById<LinearLayout>(R.id.layoutGeneralSetting))
        else if (activity.visible(activity.findViewById<FrameLayout>(R.id.linearLayoutLog)))
            activity.hide(activity.findViewById<FrameLayout>(R.id.linearLayoutLog))
        else if (activity.visible(activity.findViewById<LinearLayout>(R.id.linearLayout_shalat_choices))) {
            activity.hide(activity.findViewById<LinearLayout>(R.id.linearLayout_shalat_choices))
            activity.run(0)
        }
        else if (activity.visible(activity.findViewById<LinearLayout>(R.id.fullscreen_main_controls_sensor_setting))) {
            activity.hide(activity.findViewById<LinearLayout>(R.id.fullscreen_main_controls_sensor_setting))
            activity.run(0)
        }
        else if (activity.statusRunning)
            activity.findViewById<ImageButton>(R.id.btnHome).performClick()
        else {
            val alertMsg = activity.getString(R.string.close_the_app_confirmation)
            activity.showConfirmation(alertMsg,
                FullscreenActivity.Tombol(R.string.yes, CloseAppConfirmedAction(activity)),
                FullscreenActivity.Tombol(R.string.cancel))
        }
    }

}
