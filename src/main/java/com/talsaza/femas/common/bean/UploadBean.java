/*
 * Describes an upload request and its replies: the target addresses, a list of files each with a
 * path, name and type, and two response shapes that differ only in whether data is one string or a
 * list of strings.
 */
package com.talsaza.femas.common.bean;

import java.io.Serializable;
import java.util.List;

public class UploadBean implements Serializable {
    private String uploadUrl;
    private String url;
    /**
     * The outer class has no setters, so this list is filled reflectively; FileItem has setters,
     * so entries can also be made in code.
     */
    private List<FileItem> fileList;

    public List<FileItem> getFileList() {
        return fileList;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Use this shape when data is a single string, and Response when it is a list.
     */
    public static class SimpleResponse implements Serializable {
        private String errorCode;
        private String data;

        public String getData() {
            return data;
        }

        public String getErrorCode() {
            return errorCode;
        }
    }

    public static class Response implements Serializable {
        private String errorCode;
        private List<String> data;

        public List<String> getData() {
            return data;
        }

        public String getErrorCode() {
            return errorCode;
        }
    }

    public static class FileItem implements Serializable {
        private String filePath;
        private String fileName;
        private String fileType;

        public String getFileName() {
            return fileName;
        }

        public String getFilePath() {
            return filePath;
        }

        public String getFileType() {
            return fileType;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public void setFileType(String fileType) {
            this.fileType = fileType;
        }
    }
}
