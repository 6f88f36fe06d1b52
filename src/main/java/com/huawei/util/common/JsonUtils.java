package com.huawei.util.common;

import com.a.a.e;
import com.a.a.r;
import com.huawei.util.log.Logger2;

public class JsonUtils {

    /**
     * Creates a new parser per call. Returns null when parsing throws r.
     */
    public static <T> T fromJson(String json, Class<T> classOfT) {
        e gson = new e();
        T t = null;
        try {
            t = gson.a(json, classOfT);
        } catch (r je) {
            Logger2.info("", je.getCause().toString());
        }
        return t;
    }
}
