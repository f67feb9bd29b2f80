package com.dalvalor.tarawihcounter

import android.widget.LinearLayout

internal class BackToHomeConfirmedAction(private val activity: FullscreenActivity): () -> Unit {
    override fun invoke() {
        activity.statusRunning = false
        activity.show(activity.findViewById<LinearLayout>(R.id.linearlayout_setting))
        activity.run(0)
    }

}
