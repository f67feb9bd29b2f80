package com.dalvalor.tarawihcounter

import android.content.Context
import android.content.Intent

object Tools {
    /**
     * Hands the text to the system share sheet.
     */
    fun share(context: Context, text: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, text)
        context.startActivity(Intent.createChooser(intent, null))
    }
}
