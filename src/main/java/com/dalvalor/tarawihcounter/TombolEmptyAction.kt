package com.dalvalor.tarawihcounter

internal object TombolEmptyAction : () -> Unit {
    override fun invoke() { }

}
