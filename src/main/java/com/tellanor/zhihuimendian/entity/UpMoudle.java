/*
 * Only the nested DataBean holds data: the notes, version code and download location of an app
 * update.
 */
package com.tellanor.zhihuimendian.entity;

public class UpMoudle {

    public static class DataBean {
        private String content;
        /**
         * Kept as a string, so comparing it with an installed numeric version code needs parsing
         * first.
         */
        private String versionCode;
        private String updateUrl;

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getVersionCode() {
            return versionCode;
        }

        public void setVersionCode(String versionCode) {
            this.versionCode = versionCode;
        }

        public String getUpdateUrl() {
            return updateUrl;
        }

        public void setUpdateUrl(String updateUrl) {
            this.updateUrl = updateUrl;
        }
    }
}
