/*
 * Models a paged content response: an error code and a Data block holding a total count and items
 * grouped into nested lists of key-value records, each with an id, update time, active marker and
 * type.
 */
package com.talsaza.femas.common.bean;

import java.io.Serializable;
import java.util.List;

public class FmContentData implements Serializable {

    private String errorCode;
    private Data data;

    public Data getData() {
        return data;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public static class Data implements Serializable {
        /**
         * Taken from the source, not computed, so it need not equal the number of items in list.
         */
        private int total;
        /**
         * Two levels: each inner list is one group of items.
         */
        private List<List<Item>> list;

        public List<List<Item>> getList() {
            return list;
        }

        public int getTotal() {
            return total;
        }
    }

    public static class Item implements Serializable {
        private int id;
        private String key;
        private String value;
        private String updateTime;
        private String active;
        private String type;

        public String getActive() {
            return active;
        }

        public int getId() {
            return id;
        }

        public String getKey() {
            return key;
        }

        public String getType() {
            return type;
        }

        public String getUpdateTime() {
            return updateTime;
        }

        public String getValue() {
            return value;
        }
    }
}
