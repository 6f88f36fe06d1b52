/*
 * Holds a serializable pair of strings, both starting as empty strings.
 */
package com.huawei.fusionhome.solarmate.task;

import java.io.Serializable;

public class Holder {
    public static class Pair implements Serializable {
        public String first = "";
        public String second = "";
    }
}
