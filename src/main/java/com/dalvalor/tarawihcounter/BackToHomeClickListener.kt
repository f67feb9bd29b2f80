package com.dalvalor.tarawihcounter

import android.view.View

internal class BackToHomeClickListener(private val activity: FullscreenActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        val alertMsg = activity.getString(R.string.back_to_home_confirmation)

        activity.showConfirmation(alertMsg,
                FullscreenActivity.Tombol(R.string.yes, BackToHomeConfirmedAction(activity)),
                FullscreenActivity.Tombol(R.string.cancel))
    }
}
