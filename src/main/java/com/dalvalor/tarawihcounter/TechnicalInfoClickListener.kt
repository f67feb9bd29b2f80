package com.dalvalor.tarawihcounter

import android.view.View

internal class TechnicalInfoClickListener(private val activity: FullscreenActivity): View.OnClickListener {
    override fun onClick(v: View) {
        when (activity.technicalInfoTab) {
            "LOG" -> {
                activity.showConfirmation("Apakah Anda mau menghapus data Log?",
                    FullscreenActivity.Tombol(R.string.yes, ClearLogAction(activity)),
                    FullscreenActivity.Tombol(R.string.cancel))
            }
            "ADP" -> {
                activity.showConfirmation("Apakah Anda mau menghapus data pengenalan?\nData akan diatur ulang ke data default",
                    FullscreenActivity.Tombol(R.string.yes, ResetIntroAction(activity)),
                    FullscreenActivity.Tombol(R.string.cancel))
            }
        }
    }
}
