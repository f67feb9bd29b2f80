/*
 * Keeps a rolling window of timestamped Float or Int samples and reports minimum, maximum, average
 * and count over it. The window is trimmed by age, by count or both, depending on the Type. Every
 * add and every statistic read calls removeExpiredData first, so results only cover the current
 * window. The constructor fixes whether entries are DataFloatByTime or DataIntByTime, and the
 * AsFloat/AsInt getters cast every entry to that one type. The sequence round-trips through Klaxon
 * JSON and Config under a key, and reset leaves a single default sample whenever loading fails.
 */
package com.dalvalor.tarawihcounter

import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.beust.klaxon.JsonValue
import com.beust.klaxon.Klaxon
import com.beust.klaxon.KlaxonException
import java.io.StringReader

class AdaptifDataSequence {
    /**
     * An empty key makes save and load do nothing.
     */
    private var sharedPreferedKey: String = ""
    private var maxDataLength: Int = 30
    private var maxTimeLength: Long = 30000
    private var type: Type = Type.TIME_SIZE
    private var dataType: DataType = DataType.FLOAT
    data class DataFloatByTime (val value: Float, val time: Long = System.currentTimeMillis())
    data class DataIntByTime (val value: Int, val time: Long = System.currentTimeMillis())
    /**
     * Both constructors set this to a Float or Int that matches dataType; assigning another type
     * through default makes the casts in the empty-case getters and in reset throw
     * ClassCastException.
     */
    private lateinit var defaultValue : Any
    var default : Any
        get() = defaultValue
        set(value) { defaultValue = value}

    var maxLength: Int
        get() = maxDataLength
        set(value) {
            // Values below 5 are ignored and the old limit stays; a lowered limit only trims
            // entries on the next removeExpiredData call.
            if (value >= 5) maxDataLength = value
        }
    var maxTime: Long
        get() = maxTimeLength
        set(value) {
            // Values below 5000 ms are ignored.
            if (value >= 5000) maxTimeLength = value
        }
    val maximumAsFloat : Float
        get() {
            removeExpiredData()
            if (sequenceData.size==0) return defaultValue as Float
            // The scan is seeded with the first entry, and the cast succeeds only when the
            // sequence was built as Float.
            var item = (sequenceData[0] as DataFloatByTime).value
            sequenceData.forEach {
                val data = (it as DataFloatByTime)
                if (data.value > item)
                    item = data.value
            }
            return item
        }
    val maximumAsInt : Int
        get() {
            removeExpiredData()
            if (sequenceData.size==0) return defaultValue as Int
            var item = (sequenceData[0] as DataIntByTime).value
            sequenceData.forEach {
                val data = (it as DataIntByTime)
                if (data.value > item)
                    item = data.value
            }
            return item
        }
    val minimumAsFloat : Float
        get() {
            removeExpiredData()
            if (sequenceData.size==0) return defaultValue as Float
            var item = (sequenceData[0] as DataFloatByTime).value
            sequenceData.forEach {
                val data = it as DataFloatByTime
                if (data.value < item)
                    item = data.value
            }
            return item
        }
    val minimumAsInt : Int
        get() {
            removeExpiredData()
            if (sequenceData.size==0) return defaultValue as Int
            var item = (sequenceData[0] as DataIntByTime).value
            sequenceData.forEach {
                val data = it as DataIntByTime
                if (data.value < item)
                    item = data.value
            }
            return item
        }
    val size: Int
        get() {
            removeExpiredData()
            return sequenceData.size
        }
    val averageAsInt: Int
        get() {
            removeExpiredData()
            var itemTotal = 0
            sequenceData.forEach {
                val data = it as DataIntByTime
                itemTotal += data.value
            }
            // Integer division truncates, e.g. values 1000, 1001 and 1003 give 3004 / 3 = 1001.
            return if (sequenceData.size>0) itemTotal / sequenceData.size else defaultValue as Int
        }
    private fun removeExpiredData() {
        // Entries are appended in time order, so the oldest entries are removed from the front
        // until the first unexpired one. For example, with a 30000 ms window at time 100000 the
        // cutoff is 70000: an entry at 65000 is dropped, and one at 71000 stops the loop.
        if (type== Type.TIME || type==Type.TIME_SIZE) {
            val expiryTime = System.currentTimeMillis() - maxTimeLength
            if (dataType==DataType.FLOAT) {
                // The size > 1 bound always keeps the newest entry, even when it has expired, so
                // the statistics fall back to the last sample rather than the default.
                while (sequenceData.size > 1) {
                    val data = sequenceData[0] as DataFloatByTime
                    if (data.time < expiryTime) sequenceData.removeAt(0)
                    else break
                }
            }
            else {
                while (sequenceData.size > 1) {
                    val data = sequenceData[0] as DataIntByTime
                    if (data.time < expiryTime) sequenceData.removeAt(0)
                    else break
                }
            }
        }
        // For TIME_SIZE this count cap runs after the age trim and drops the oldest entries until
        // at most maxDataLength remain.
        if (type== Type.SIZE || type== Type.TIME_SIZE) {
            while (sequenceData.size > maxDataLength) {
                sequenceData.removeAt(0)
            }
        }
    }
    fun clearAll () {
        sequenceData.clear()
    }
    /**
     * The sample is stamped with the current time, so it is the newest entry.
     */
    fun addData(value: Float) {
        sequenceData.add(DataFloatByTime(value))
        removeExpiredData()
    }
    fun addData(value: Int) {
        sequenceData.add(DataIntByTime(value))
        removeExpiredData()
    }
    enum class Type { TIME, SIZE, TIME_SIZE }
    private enum class DataType { FLOAT, INT }
    private val sequenceData = mutableListOf<Any>()
    /**
     * Serializes each entry as an object with its value and time fields.
     */
    val jSonData: String
        get() = Klaxon().toJsonString(sequenceData.toTypedArray())
    /**
     * Loaded entries keep their stored timestamps, so old ones are trimmed on the next access,
     * down to one entry.
     */
    fun setJSonData(jSonString: String) {
        when (dataType) {
            DataType.FLOAT -> {
                try {
                    val klaxon = Klaxon()
                    val parser = klaxon.parser(DataFloatByTime::class)
                    // A top-level value that is not an array fails this cast, and the catch below
                    // turns that into a reset.
                    val json = parser.parse(StringReader(jSonString)) as JsonArray<*>
                    val result = json.map { jsonObject ->
                        when (jsonObject) {
                            is JsonObject -> klaxon.fromJsonObject(jsonObject,
                                DataFloatByTime::class.java,
                                DataFloatByTime::class)
                                ?: throw KlaxonException("Couldn't convert $jsonObject")
                            // A JSON null element aborts the whole load; non-object elements go
                            // through Klaxon's class converter instead.
                            null -> throw KlaxonException("Couldn't convert $jsonObject")
                            else -> klaxon.findConverterFromClass(DataFloatByTime::class.java, null)
                                .fromJson(JsonValue(jsonObject, null, null, klaxon))
                        }
                    }
                    // An empty array leaves the current contents untouched instead of clearing
                    // them.
                    if (result.size > 0) {
                        sequenceData.clear()
                        result.forEach {
                            sequenceData.add(it as DataFloatByTime)
                        }
                    }
                }
                catch (ex: Exception) {
                    reset()
                }
            }
            else -> {
                try {
                    val klaxon = Klaxon()
                    val parser = klaxon.parser(DataIntByTime::class)
                    val json = parser.parse(StringReader(jSonString)) as JsonArray<*>
                    val result = json.map { jsonObject ->
                        when (jsonObject) {
                            is JsonObject -> klaxon.fromJsonObject(jsonObject,
                                DataIntByTime::class.java,
                                DataIntByTime::class)
                                ?: throw KlaxonException("Couldn't convert $jsonObject")
                            null -> throw KlaxonException("Couldn't convert $jsonObject")
                            else -> klaxon.findConverterFromClass(DataIntByTime::class.java, null)
                                .fromJson(JsonValue(jsonObject, null, null, klaxon))
                        }
                    }
                    if (result.size > 0) {
                        sequenceData.clear()
                        result.forEach {
                            sequenceData.add(it as DataIntByTime)
                        }
                    }
                }
                catch (ex: Exception) {
                    reset()
                }
            }
        }
    }
    fun save() {
        if (sharedPreferedKey.isNotEmpty()) Config.saveString(sharedPreferedKey, jSonData)
    }
    fun load() {
        if (sharedPreferedKey.isNotEmpty()) {
            val value = Config.loadString(sharedPreferedKey)
            // A missing or empty stored string resets the sequence to the default sample.
            if (value.isNotEmpty()) setJSonData(value)
            else reset()
        }
    }
    /**
     * Afterwards the size is 1, not 0, because one default sample stamped with the current time is
     * added.
     */
    fun reset() {
        clearAll()
        when(dataType) {
            DataType.INT -> addData(defaultValue as Int)
            DataType.FLOAT -> addData(defaultValue as Float)
        }
    }
    /**
     * The overload picked by the default value's type sets dataType, and every later cast depends
     * on it.
     */
    constructor(type: Type, defaultVal: Float, key: String = "") {
        this.type = type
        dataType = DataType.FLOAT
        defaultValue = defaultVal
        sharedPreferedKey = key
    }
    constructor(type: Type, defaultVal: Int, key: String = "") {
        this.type = type
        dataType = DataType.INT
        defaultValue = defaultVal
        sharedPreferedKey = key
    }
    /**
     * The INT branch reads the statistics getters, which trim the sequence, and then lists each
     * value in time format; the FLOAT branch only lists raw values.
     */
    fun getTechnicalInfo(): String {
        var info = "Data:[\n"
        when (dataType) {
            DataType.INT -> {
                info = "Minimum time : ${toTimeFormat(minimumAsInt)} ${minimumAsInt}\n"
                info += "Maximum time : ${toTimeFormat(maximumAsInt)} ${maximumAsInt}\n"
                info += "Average time : ${toTimeFormat(averageAsInt)} ${averageAsInt}\n"
                info += "Data Size    : ${size}\n"
                info += "Buffer Size  : ${maxLength}\n"
                info += "Data:[\n"
                sequenceData.forEach {
                    val data = it as DataIntByTime
                    info += "${toTimeFormat(data.value)}, "
                }
            }
            DataType.FLOAT -> sequenceData.forEach {
                val data = it as DataFloatByTime
                info += "${data.value}, "
            }

        }
        // Replaces the trailing ", " with a newline and a closing bracket; when no value was
        // appended, nothing is replaced.
        return info.replace(Regex("\\,\\ \$"), "\n]\n")
    }
    // Format as TimeString from milliseconds
    // hh:mm:ss.sss OR mm:ss.sss
    fun toTimeFormat(milliseconds: Int): String {
        // For example, 3723456 gives millisecond 456, totalSeconds 3723, second 3, totalMinutes
        // 62, minute 2 and hour 1, so the result is "01:02:03.456". Hours wrap at 24, and zero
        // hours selects the shorter form.
        val millisecond = milliseconds % 1000
        val totalSeconds = milliseconds / 1000
        val second = totalSeconds % 60
        val totalMinutes = totalSeconds / 60
        val minute = totalMinutes % 60
        val hour = (totalMinutes / 60) % 24
        if (hour > 0) return "%02d:%02d:%02d.%03d".format(hour, minute, second, millisecond)
        else return "%02d:%02d.%03d".format(minute, second, millisecond)
    }
}
