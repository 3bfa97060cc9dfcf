package br.com.zenrebex.hipcontagem.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads and writes the server's JSON with Gson. Field names are the model's own, and dates travel
 * as "yyyy-MM-dd'T'HH:mm:ss", the form the server uses.
 */
public class JsonParser<T> {

    public static final String FORMATO_DATA = "yyyy-MM-dd'T'HH:mm:ss";

    private final Gson gson = new GsonBuilder().setDateFormat(FORMATO_DATA).create();
    private final Class<T> classe;

    public JsonParser(Class<T> classe) {
        this.classe = classe;
    }

    public T toObject(String json) {
        return gson.fromJson(json, classe);
    }

    /**
     * Reads a JSON array. The list is a new ArrayList, so callers may add to it and remove from it.
     */
    public List<T> toList(String json, Class<T[]> classeArray) {
        return new ArrayList<>(Arrays.asList(gson.fromJson(json, classeArray)));
    }

    public String fromObject(T object) {
        return gson.toJson(object);
    }
}
