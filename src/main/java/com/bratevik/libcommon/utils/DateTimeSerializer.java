/*
 * Gson adapter that converts Joda DateTime values to and from ISO-8601 strings without
 * milliseconds; register it for DateTime on a GsonBuilder. One formatter is built per instance and
 * reused in both directions. Joda formatters are immutable, so a single instance can be shared.
 */
package com.bratevik.libcommon.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import timber.log.Timber;

public class DateTimeSerializer implements JsonSerializer<DateTime>, JsonDeserializer<DateTime> {
    private DateTimeFormatter mDateTimeFormatter;

    public DateTimeSerializer() {
        this.mDateTimeFormatter = getDateTimeFormatter();
    }

    public static DateTimeFormatter getDateTimeFormatter() {
        // withOffsetParsed keeps the offset written in the text, so "+02:00" stays +02:00 rather
        // than being converted to the default zone. Printing drops milliseconds, so a value with
        // 500 ms loses them on a round trip.
        return ISODateTimeFormat.dateTimeNoMillis().withOffsetParsed();
    }

    public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        DateTime dateTime = null;
        // getAsString runs outside the try, so only the formatter's parse failures are turned into
        // a null result.
        String jsonElementString = json.getAsString();

        // Unparseable input yields null
        try {
            dateTime = this.mDateTimeFormatter.parseDateTime(jsonElementString);
        } catch (UnsupportedOperationException | IllegalArgumentException e) {
            Timber.e(e, e.getMessage());
        }
        return dateTime;
    }

    public JsonElement serialize(DateTime src, Type typeOfSrc, JsonSerializationContext context) {
        // Prints the value in its own zone's offset, with seconds precision.
        String dateTimeStr = this.mDateTimeFormatter.print(src);
        return new JsonPrimitive(dateTimeStr);
    }
}
