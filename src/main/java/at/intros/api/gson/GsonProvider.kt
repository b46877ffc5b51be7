package at.intros.api.gson

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.util.Date

/**
 * The one Gson instance for request and response bodies. Dates travel as epoch seconds, as the
 * other timestamps of the API do; nulls are left out of request bodies (Gson's default).
 */
object GsonProvider {

    /**
     * Register further type adapters here, since every request and response body goes through this
     * one instance.
     */
    val gson: Gson = GsonBuilder()
        .registerTypeAdapter(Date::class.java, EpochSecondsDateAdapter())
        .create()

    /**
     * Reads a number (or a numeric string) as seconds since the epoch and writes a Date back the
     * same way.
     */
    private class EpochSecondsDateAdapter : TypeAdapter<Date>() {

        override fun write(out: JsonWriter, value: Date?) {
            if (value == null) {
                out.nullValue()
            } else {
                // Milliseconds are cut to whole seconds: 1700000000999 ms is written as
                // 1700000000.
                out.value(value.time / 1000)
            }
        }

        // 1700000000 reads as 1700000000000 ms; a fractional value such as 1.5 makes nextLong
        // throw.
        override fun read(reader: JsonReader): Date? {
            // A JSON null must be consumed with nextNull, or the reader stays on it and the next
            // read fails.
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                return null
            }
            // nextLong also takes a string holding a number
            return Date(reader.nextLong() * 1000)
        }
    }
}
