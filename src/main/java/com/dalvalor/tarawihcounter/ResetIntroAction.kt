package com.dalvalor.tarawihcounter

import android.widget.ImageButton

internal class ResetIntroAction(private val activity: FullscreenActivity): () -> Unit {
    override fun invoke() {
        activity.adaptiveUnderTheKnee.reset()
        activity.adaptiveSujudTime.reset()
        activity.adaptiveRakaatTime.reset()
        activity.adaptiveSittingTime.reset()
        activity.findViewById<ImageButton>(R.id.buttonLogInfo).performClick()
    }
}
