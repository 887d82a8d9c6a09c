/*
 * Gson serializer and deserializer for java.util.Date. Both delegate to BCDateFormatter, so a date
 * written through Gson is read back with the same text format.
 */
package com.valtenor.sdk;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.Date;

/**
 * Gson adapters that write and read dates in the API's format (BCDateFormatter). Gson handles
 * JSON nulls itself and does not pass them here.
 */
class DateAdapters {

    static final JsonSerializer<Date> serializer = new JsonSerializer<Date>() {
        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            // The date is emitted as a JSON string holding the formatted text.
            return new JsonPrimitive(BCDateFormatter.format(src));
        }
    };

    static final JsonDeserializer<Date> deserializer = new JsonDeserializer<Date>() {
        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                // A ParseException is wrapped in JsonParseException, the unchecked type Gson
                // expects from a deserializer. As a result, a malformed date fails the whole parse
                // instead of producing null.
                return BCDateFormatter.parse(json.getAsString());
            } catch (ParseException e) {
                throw new JsonParseException(e);
            }
        }
    };
}
