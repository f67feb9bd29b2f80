package com.dalvalor.tarawihcounter

internal class CloseAppConfirmedAction(private val activity: FullscreenActivity): () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
