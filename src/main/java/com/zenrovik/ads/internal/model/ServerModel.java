package com.zenrovik.ads.internal.model;

import org.json.JSONObject;

import java.lang.reflect.Type;

/**
 * The envelope of every server answer: a code (0 is success), the server time in seconds, the
 * country the server sees, and the data of type T.
 */
public class ServerModel<T> implements JsonDeserializable {
    private int code;
    private long time;
    private String country;
    private T data;

    public int getCode() {
        return code;
    }

    public long getTime() {
        return time;
    }

    public String getCountry() {
        return country;
    }

    public T getData() {
        return data;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void deserialize(String json, Type type) throws Exception {
        JSONObject jsonObject = new JSONObject(json);
        code = jsonObject.optInt("code");
        time = jsonObject.optLong("time");
        country = jsonObject.optString("country");
        Type dataType = Deserialize.typeArgument(type);
        if (dataType != null) {
            data = (T) Deserialize.deserialize(dataType, jsonObject.optString("data"));
        }
    }

    public static class Data<T> implements JsonDeserializable {
        private int group;
        private T videos;

        public int getGroup() {
            return group;
        }

        public T getVideos() {
            return videos;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void deserialize(String json, Type type) throws Exception {
            JSONObject jsonObject = new JSONObject(json);
            group = jsonObject.optInt("group");
            Type videosType = Deserialize.typeArgument(type);
            if (videosType != null) {
                videos = (T) Deserialize.deserialize(videosType, jsonObject.optString("videos"));
            }
        }
    }
}
