/*
 * Models a certificate response: an error code and a Data block with an SSL switch and a versioned
 * list of domain entries, each pairing a domain string with a certificate string. Every class
 * exposes getters only, so instances are filled reflectively.
 */
package com.talsaza.femas.common.bean;

import java.io.Serializable;
import java.util.List;

public class FmCertificateData implements Serializable {
    private String errorCode;
    private Data data;

    public Data getData() {
        return data;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public static class Data implements Serializable {
        private boolean isSSLActive;
        private Certificate certificate;

        public Certificate getCertificate() {
            return certificate;
        }

        public boolean isSSLActive() {
            return isSSLActive;
        }
    }

    public static class Certificate implements Serializable {
        /**
         * One version number for the whole list; domain entries carry no version of their own.
         */
        private int version;
        private List<Domain> domains;

        public List<Domain> getDomains() {
            return domains;
        }

        public int getVersion() {
            return version;
        }
    }

    public static class Domain implements Serializable {
        private String domain;
        private String certificate;

        public String getCertificate() {
            return certificate;
        }

        public String getDomain() {
            return domain;
        }
    }
}
