package com.dalvalor.tarawihcounter

import android.widget.TextView

internal class ResetPrayerAction(private val activity: FullscreenActivity, private val rakaatToReset: Int): () -> Unit {
    override fun invoke() {
        activity.totalRakaatHasDone -= rakaatToReset
        activity.startSessionPrayTime = System.currentTimeMillis()
        val tvComplex = activity.findViewById<TextView>(R.id.complex_text)
        tvComplex.text = if (activity.totalRakaat == -1) // unlimited rakaat
            activity.getString(R.string.rakaat_has_been_done_unlimited,
                activity.ibadahName, activity.totalRakaatHasDone)
        else
            activity.getString(R.string.rakaat_has_been_done,
                activity.ibadahName, activity.totalRakaatHasDone, activity.totalRakaat)

        val tvSimple = activity.findViewById<TextView>(R.id.simple_text)
        tvSimple.text = "${activity.totalRakaatHasDone}"
    }
}
