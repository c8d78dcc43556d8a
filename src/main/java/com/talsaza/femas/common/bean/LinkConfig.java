/*
 * A read-only holder of the market and trade link config: a list of config URLs and a list of link
 * entries. Each entry holds push, query, detail and warning addresses. The fields keep their
 * snake_case names so a name-based deserializer can fill them, and any field missing from the data
 * stays null.
 */
package com.talsaza.femas.common.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 行情/交易地址配置
 */
public class LinkConfig implements Serializable {
    private List<String> config_url;
    private List<LinkItem> link;

    public List<String> getConfig_url() {
        return config_url;
    }

    public List<LinkItem> getLink() {
        return link;
    }

    public static class LinkItem implements Serializable {
        private String ip_push;
        private String ip_query;
        private String ip_detail;
        private String ip_warn;

        public String getIp_push() {
            return ip_push;
        }

        public String getIp_query() {
            return ip_query;
        }

        public String getIp_detail() {
            return ip_detail;
        }

        public String getIp_warn() {
            return ip_warn;
        }
    }
}
