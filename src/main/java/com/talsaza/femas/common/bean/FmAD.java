/*
 * Holds an advertising response: an error code and a list of ad entries. The outer class has only
 * getters and no constructor arguments, so its fields can only be filled reflectively, for example
 * by a JSON mapper or by Java deserialization. AdItem also has setters, so its entries can be
 * built or edited in code.
 */
package com.talsaza.femas.common.bean;

import java.io.Serializable;
import java.util.List;

public class FmAD implements Serializable {
    private String errorCode;
    /**
     * Null, not empty, when the source has no data, since nothing initializes it.
     */
    private List<AdItem> data;

    public List<AdItem> getData() {
        return data;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * One ad entry; every field is a String except duration, so flags such as isLink must be
     * compared as text.
     */
    public static class AdItem implements Serializable {
        private String adPic;
        /**
         * Starts at 3 and stays there unless setDuration or a mapper that finds a duration value
         * overwrites it.
         */
        private int duration = 3;
        private String eventId;
        private String id;
        private String isLink;
        private String link;
        private String option;
        private String options;
        private String param;
        private String params;
        private String picUrl;
        private String type;

        public String getAdPic() {
            return adPic;
        }

        public int getDuration() {
            return duration;
        }

        public String getEventId() {
            return eventId;
        }

        public String getId() {
            return id;
        }

        public String getIsLink() {
            return isLink;
        }

        public String getLink() {
            return link;
        }

        public String getOption() {
            return option;
        }

        public String getOptions() {
            return options;
        }

        public String getParam() {
            return param;
        }

        public String getParams() {
            return params;
        }

        public String getPicUrl() {
            return picUrl;
        }

        public String getType() {
            return type;
        }

        public void setAdPic(String adPic) {
            this.adPic = adPic;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public void setEventId(String eventId) {
            this.eventId = eventId;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setIsLink(String isLink) {
            this.isLink = isLink;
        }

        public void setLink(String link) {
            this.link = link;
        }

        public void setOption(String option) {
            this.option = option;
        }

        public void setOptions(String options) {
            this.options = options;
        }

        public void setParam(String param) {
            this.param = param;
        }

        public void setParams(String params) {
            this.params = params;
        }

        public void setPicUrl(String picUrl) {
            this.picUrl = picUrl;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

}
