package com.dalvalor.tarawihcounter

import android.view.View

internal class ResetPrayerClickListener(private val activity: FullscreenActivity): View.OnClickListener {

    override fun onClick(v: View) {
        val rakaatOfUnfinishedSalam = activity.totalRakaatHasDone % activity.rakaatPerSalam
        if (!activity.statusRunning) return
        if (rakaatOfUnfinishedSalam > 0) {
            val alertMsg = activity.getString(R.string.reset_a_prayer_confirmation,
                activity.ibadahName, rakaatOfUnfinishedSalam)
            activity.showConfirmation(alertMsg,
                FullscreenActivity.Tombol(R.string.yes, ResetPrayerAction(activity, rakaatOfUnfinishedSalam)),
                FullscreenActivity.Tombol(R.string.cancel))
        } else {
            if (activity.totalRakaatHasDone > 0) {
                val alertMsg = activity.getString(R.string.nothing_to_reset2,
                    activity.ibadahName, activity.totalRakaatHasDone)
                activity.showConfirmation(alertMsg, FullscreenActivity.Tombol(R.string.ok))
            } else {
                val alertMsg = activity.getString(R.string.nothing_to_reset,
                    activity.ibadahName)
                activity.showConfirmation(alertMsg, FullscreenActivity.Tombol(R.string.ok))
            }
        }
    }

}
