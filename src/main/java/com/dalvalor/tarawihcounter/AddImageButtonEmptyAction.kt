package com.dalvalor.tarawihcounter

internal object AddImageButtonEmptyAction : () -> Unit {
    override fun invoke() {
    }
}
