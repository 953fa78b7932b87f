package com.zenrovik.ads.internal.model;

import com.zenrovik.ads.internal.Log;

import org.json.JSONArray;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns server JSON into models: a JSON array into a List of its element type, and a JSON object
 * into any {@link JsonDeserializable}, which is handed the full generic type.
 */
public final class Deserialize {

    private Deserialize() {
    }

    public static Object deserialize(Type type, String json) throws Exception {
        if (json == null || json.isEmpty() || "null".equals(json)) {
            return null;
        }
        Class<?> raw = rawType(type);
        if (List.class.isAssignableFrom(raw)) {
            Type element = ((ParameterizedType) type).getActualTypeArguments()[0];
            JSONArray array = new JSONArray(json);
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // An element that can't be read (a campaign without media, say) is left out.
                try {
                    list.add(deserialize(element, array.optString(i)));
                } catch (Exception e) {
                    Log.printStackTrace(e);
                }
            }
            return list;
        }
        if (JsonDeserializable.class.isAssignableFrom(raw)) {
            Constructor<?> constructor = raw.getDeclaredConstructor();
            constructor.setAccessible(true);
            JsonDeserializable model = (JsonDeserializable) constructor.newInstance();
            model.deserialize(json, type);
            return model;
        }
        throw new IllegalArgumentException("Can not deserialize " + type);
    }

    public static boolean canDeserialize(Type type) {
        Class<?> raw = rawType(type);
        return raw != null && (List.class.isAssignableFrom(raw) || JsonDeserializable.class.isAssignableFrom(raw));
    }

    /**
     * The first type argument of a generic type, or null for a plain one.
     */
    static Type typeArgument(Type type) {
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : null;
    }

    private static Class<?> rawType(Type type) {
        if (type instanceof ParameterizedType) {
            type = ((ParameterizedType) type).getRawType();
        }
        return type instanceof Class ? (Class<?>) type : null;
    }
}
