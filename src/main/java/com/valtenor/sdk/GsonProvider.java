/*
 * Lazily builds one shared Gson that uses the DateAdapters serializer and deserializer for Date
 * values, then returns that same instance on later calls.
 */
package com.valtenor.sdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

class GsonProvider {

    private static Gson gson;

    public static Gson getGson()
    {
        if (gson == null)
            gson = new GsonBuilder().
                    registerTypeAdapter(Date.class, DateAdapters.serializer).
                    registerTypeAdapter(Date.class, DateAdapters.deserializer).
                    create();

        return gson;
    }
}
