/*
 * Holds a key and a text value; both fields are public, so either can be reassigned after
 * construction.
 */
package com.huawei.fusionhome.solarmate.entity;

public class StringPair {

        public String key;
        public String value;

        public StringPair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getValue() {
            return value;
        }
        public String getKey() {
            return key;
        }
}
