/*
 * Converts Joda DateTime values to and from ISO-8601 strings without milliseconds for Gson, using
 * one formatter built in the constructor for both directions.
 */
package com.bratevik.libsna.alarm.model.json;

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

class DateTimeSerializer implements JsonSerializer<DateTime>, JsonDeserializer<DateTime> {
    private DateTimeFormatter mDateTimeFormatter;

    public DateTimeSerializer() {
        mDateTimeFormatter = getDateTimeFormatter();
    }

    /**
     * withOffsetParsed keeps the offset written in the text on the parsed value instead of
     * converting it to the default time zone.
     */
    public static DateTimeFormatter getDateTimeFormatter() {
        return ISODateTimeFormat.dateTimeNoMillis().withOffsetParsed();
    }

    @Override
    public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        DateTime result = null;
        String s = json.getAsString();

        // Text the formatter cannot parse is logged and yields a null field instead of a
        // JsonParseException, so one bad date does not abort the whole document.
        try {
            result = mDateTimeFormatter.parseDateTime(s);
        }
        catch(UnsupportedOperationException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public JsonElement serialize(DateTime src, Type typeOfSrc, JsonSerializationContext context) {
        // The format has whole seconds only, so any milliseconds on src are dropped and do not
        // survive a write-then-read round trip.
        String s = mDateTimeFormatter.print(src);
        return new JsonPrimitive(s);
    }
}
