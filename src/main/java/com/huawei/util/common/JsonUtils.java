package com.huawei.util.common;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.huawei.util.log.Logger2;

public class JsonUtils {

    /**
     * Creates a new parser per call. Returns null when parsing throws JsonSyntaxException.
     */
    public static <T> T fromJson(String json, Class<T> classOfT) {
        Gson gson = new Gson();
        T t = null;
        try {
            t = gson.fromJson(json, classOfT);
        } catch (JsonSyntaxException je) {
            Logger2.info("", String.valueOf(je.getCause() != null ? je.getCause() : je));
        }
        return t;
    }
}
