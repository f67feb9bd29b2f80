package com.dalvalor.tarawihcounter

import android.view.View

internal class SkipPrayerClickListener(private val activity: FullscreenActivity): View.OnClickListener {

    override fun onClick(v: View) {
        val rem = activity.totalRakaatHasDone % activity.rakaatPerSalam
        val rakaatOfFinishedSalams = activity.totalRakaatHasDone - rem
        if (!activity.statusRunning) return
        val alertMsg =
            if (rakaatOfFinishedSalams > 0) {
                if (rem > 0)
                    activity.getString(
                        R.string.passed_a_prayer_confirmation3, activity.ibadahName,
                        rakaatOfFinishedSalams, activity.rakaatPerSalam, rem
                    )
                else activity.getString(
                    R.string.passed_a_prayer_confirmation2, activity.ibadahName,
                    rakaatOfFinishedSalams, activity.rakaatPerSalam
                )
            } else {
                if (rem > 0)
                    activity.getString(
                        R.string.passed_a_prayer_confirmation4, activity.ibadahName,
                        activity.rakaatPerSalam, rem
                    )
                else
                    activity.getString(
                        R.string.passed_a_prayer_confirmation,
                        activity.ibadahName
                    )
            }

        activity.showConfirmation(alertMsg,
                FullscreenActivity.Tombol(R.string.skip, SkipPrayerAction(activity)),
                FullscreenActivity.Tombol(R.string.cancel))
    }

}
