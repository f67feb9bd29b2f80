/*
 * Defines the Prayer record: fixed rakaat counts, mutable dzikr settings, a completion flag and
 * start/end timestamps. From these it derives a localized tap prompt, a display name and the
 * elapsed time.
 */
package com.dalvalor.tarawihcounter.Model

import android.content.Context

import com.dalvalor.tarawihcounter.R

class DataModel {
    /**
     * A prayer with its rakaat count; a rakaat of -1 means it is repeated freely.
     */
    data class Prayer(
        val name: String,
        val rakaat: Int,
        val rakaatPerSalam: Int,
        var dzikrAfter: Int = -1,
        var dzikrPerSalam: Int = -1,
        var has_done: Int = 0,
        var start: Long = 0L,
        var end: Long = 0L
    ) {
        /**
         * The first branch is checked first, and a -1 rakaat can never exceed a positive per-salam
         * count, so repeated prayers fall through to the second branch; for example, 20 rakaat
         * with 2 per salam uses the "different" string.
         */
        fun getPrayerInfoDetail(context: Context) = if(rakaat > rakaatPerSalam) {
            context.getString(R.string.tap_to_start_different, name, rakaat, rakaatPerSalam)
        } else if(rakaat==-1) {
            context.getString(R.string.tap_to_start_repeated, name, rakaatPerSalam)
        } else {
            context.getString(R.string.tap_to_start_same, name, rakaat)
        }

        /**
         * With 20 and 2 this gives "name 20 rakaat, 2 rakaat/salam"; a repeated prayer shows only
         * its per-salam count.
         */
        val prayerName get() = if(rakaat == -1) {
            "$name $rakaatPerSalam rakaat"
        } else if(rakaat != rakaatPerSalam) {
            "$name $rakaat rakaat, $rakaatPerSalam rakaat/salam"
        } else {
            "$name $rakaat rakaat"
        }

        /**
         * Until has_done is positive this returns 0, so unset timestamps never yield a duration.
         */
        val spendingTime: Long get() = if(has_done>0) {
            end - start
        } else 0
    }
}
