package com.dalvalor.tarawihcounter

internal class SkipPrayerAction(private val activity: FullscreenActivity): () -> Unit {
    override fun invoke() {
        activity.totalRakaatHasDone -= (activity.totalRakaatHasDone % activity.rakaatPerSalam)
        activity.run(activity.indexPrayer + 1)
    }
}
