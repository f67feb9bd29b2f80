/*
 * Holds the app's settings and saved text in one private SharedPreferences file, each exposed as a
 * property that reads the stored value on every get. Each setter writes through the core-ktx edit
 * block, which applies the change without committing synchronously. init must run before any
 * property or method here is used, because both lateinit fields would otherwise throw on first
 * access.
 */
package com.dalvalor.tarawihcounter

import android.content.Context
import android.content.SharedPreferences
import android.hardware.Sensor
import androidx.core.content.edit

object Config {

    private lateinit var pref: SharedPreferences
    /**
     * Kept only so versionName can query the package manager.
     */
    private lateinit var context : Context

    fun init(context: Context){
        pref = context.getSharedPreferences("PreferencesModi", Context.MODE_PRIVATE)
        this.context = context
    }

    /**
     * Setup is needed while either rakaat count still holds its default of 0, for example a fresh
     * install.
     */
    fun needToSetup(): Boolean = totalRakaatTarawih == 0 || rakaatTarawih == 0

    var totalRakaatTarawih: Int
        get() = pref.getInt("totalTarawih", 0)
        set(num) {
            pref.edit {
                putInt("totalTarawih", num)
            }
        }

    var rakaatTarawih: Int
        get() = pref.getInt("rakaatTarawih", 0)
        set(num) {
            pref.edit {
                putInt("rakaatTarawih", num)
            }
        }

    var rakaatWitir: Int
        get() = pref.getInt("rakaatWitir", 3)
        set(num) {
            pref.edit {
                putInt("rakaatWitir", num)
            }
        }

    /**
     * With no saved value this falls back to rakaatWitir's current value, so an unset pair yields
     * 3.
     */
    var rakaatWitirPerSalam: Int
        get() = pref.getInt("rakaatWitirPerSalam", rakaatWitir)
        set(num) {
            pref.edit {
                putInt("rakaatWitirPerSalam", num)
            }
        }

    val versionName: String? get(){
        return  context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }

    /**
     * Defaults to the light sensor when nothing has been stored.
     */
    var sensorType: Int
        get() = pref.getInt("sensor", Sensor.TYPE_LIGHT)
        set(type: Int) {
            pref.edit {
                putInt("sensor", type)
            }
        }

    var brightnessValue: Int
        get() = pref.getInt("brightness", 1)
        set(value: Int) {
            pref.edit {
                putInt("brightness", value)
            }
        }

    var textMode: Boolean
        get() = pref.getBoolean("textMode", true)
        set(value: Boolean) {
            pref.edit {
                putBoolean("textMode", value)
            }
        }

    var buttonIndex: Int
        get() = pref.getInt("lastButtonId", 0)
        set(value: Int) {
            pref.edit {
                putInt("lastButtonId", value)
            }
        }

    /**
     * A missing key yields an empty string.
     */
    var logData: String
        get() = pref.getString("LOG", "").toString()
        set(value: String) {
            pref.edit {
                putString("LOG", value)
            }
        }

    var showDzikir: Boolean
        get() = pref.getBoolean("showDzikir", false)
        set(value: Boolean) {
            pref.edit {
                putBoolean("showDzikir", value)
            }
        }

    /**
     * Generic storage for any key outside the named properties.
     */
    fun saveString(key: String, jSonData: String) {
        pref.edit {
            putString(key, jSonData)
        }
    }

    /**
     * An unknown key returns an empty string.
     */
    fun loadString(key: String): String {
        return pref.getString(key, "").toString()
    }

}
