/*
 * Builds preset Prayer values whose names come from string resources, read through the shared
 * context. That context must be assigned before any getter runs, or lateinit access throws. Each
 * getter is computed, so every read returns a fresh Prayer, and changes to has_done, start or end
 * never carry over to the next read.
 */
package com.dalvalor.tarawihcounter

import android.content.Context

import com.dalvalor.tarawihcounter.Model.DataModel

object Prayers {
    /**
     * This is the only state the object holds, and every getter reads it.
     */
    lateinit var context: Context

    val sunnahFajr get() = DataModel.Prayer(context.getString(R.string.sunnah_fajr), 2, 2)
    /**
     * The fourth argument sets dzikrAfter to 1 for the obligatory prayers, while sunnah presets
     * keep the default of -1.
     */
    val fajr get() = DataModel.Prayer(context.getString(R.string.subuh), 2, 2, 1)
    /**
     * A rakaat of -1 marks a prayer repeated freely in units of 2 per salam.
     */
    val repeatedSunnah2Rakaat get() = DataModel.Prayer(context.getString(R.string.sunnah), -1, 2)
    val sunnahQobliyah get() = DataModel.Prayer(context.getString(R.string.sunnah_qobliyah), 2, 2)
    val sunnahDhuha get() = DataModel.Prayer(context.getString(R.string.dhuha), -1, 2, 2)
    val sunnahBadiyah get() = DataModel.Prayer(context.getString(R.string.sunnah_badiyah), 2, 2)
    val sunnahQobliyahRepeated get() = DataModel.Prayer(context.getString(R.string.sunnah_qobliyah), -1, 2)
    val sunnahBadiyahRepeated get() = DataModel.Prayer(context.getString(R.string.sunnah_badiyah), -1, 2)
    val maghrib get() = DataModel.Prayer(context.getString(R.string.maghrib), 3, 3, 1)
    val isya get() = DataModel.Prayer(context.getString(R.string.isya), 4, 4, 1)
    val dzuhur get() = DataModel.Prayer(context.getString(R.string.dzuhur), 4, 4, 1)
    val ashar get() = DataModel.Prayer(context.getString(R.string.ashar), 4, 4, 1)
    /**
     * These share their names with dzuhur, ashar and isya but use 2 rakaat and keep the default
     * dzikrAfter.
     */
    val dzuhurQashar get() = DataModel.Prayer(context.getString(R.string.dzuhur), 2, 2)
    val asharQashar get() = DataModel.Prayer(context.getString(R.string.ashar), 2, 2)
    val isyaQashar get() = DataModel.Prayer(context.getString(R.string.isya), 2, 2)
    val iftitah get() = DataModel.Prayer(context.getString(R.string.iftitah), 2, 2)
    /**
     * The Config counts are read on each access, so a later change applies to new Prayers but not
     * to ones already built.
     */
    val tarawih get() = DataModel.Prayer(context.getString(R.string.tarawih), Config.totalRakaatTarawih, Config.rakaatTarawih)
    /**
     * Witir passes 0 for both dzikr fields instead of the -1 defaults.
     */
    val witir get() = DataModel.Prayer(context.getString(R.string.witir), Config.rakaatWitir, Config.rakaatWitirPerSalam, 0, 0)
}
