package com.dalvalor.tarawihcounter

import android.widget.TextView

internal class ClearLogAction(private val activity: FullscreenActivity): () -> Unit {
    override fun invoke() {
        val tvLog = activity.findViewById<TextView>(R.id.tvLog)
        tvLog.text = ""
        activity.logData.clear()
    }
}
