package com.zenrovik.ads.internal.model;

import java.lang.reflect.Type;

/**
 * A model that fills itself from the JSON text of a server answer.
 */
public interface JsonDeserializable {
    /**
     * @param type the model's full (generic) type, so that generic members can be built
     */
    void deserialize(String json, Type type) throws Exception;
}
