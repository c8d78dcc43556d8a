/*
 * Models a hot-update response: an error code and one Data record with an id, page, script and
 * stylesheet addresses, a remark and a status string.
 */
package com.talsaza.femas.common.bean;

import java.io.Serializable;

public class FmHotUpdateResponse implements Serializable {

    private String errorCode;
    /**
     * Null when the response has no data block.
     */
    private Data data;

    public Data getData() {
        return data;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public static class Data implements Serializable {

        private int id;
        private String cssUrl;
        private String jsUrl;
        private String remark;
        /**
         * Kept as text, so status checks must compare strings.
         */
        private String status;
        private String url;


        public String getCssUrl() {
            return cssUrl;
        }

        public int getId() {
            return id;
        }

        public String getJsUrl() {
            return jsUrl;
        }

        public String getRemark() {
            return remark;
        }

        public String getStatus() {
            return status;
        }

        public String getUrl() {
            return url;
        }
    }
}
