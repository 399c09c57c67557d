/*
 * Maps an update check reply: a status code plus a nested config with the new version number, the
 * download URL and text fields describing the release. The getters and setters read and write the
 * fields directly, with no checks.
 */
package com.valsano.efamily.Sign.entity;

public class Update {
    public int code = 0;//状态值0成功，1失败


    /**
     * Stays null until assigned, because nothing here creates a default config.
     */
    public UpdateModel config;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Declared static, so it can be created without an Update instance. Every field starts at 0 or
     * an empty string, so the getters return non-null values unless a setter stores null.
     */
    public static class UpdateModel {


        private int App_vesion = 0;//新版本标注
        private String App_url = "";//下载路径
        private String App_updatecontent = "";//更新内容
        private String App_name = "";//新版本名称
        private String App_desc = "";//新版本描述
        private String App_requst = "";//升级是否强制性0是，1否

        public int getApp_vesion() {
            return App_vesion;
        }

        public void setApp_vesion(int app_vesion) {
            App_vesion = app_vesion;
        }

        public String getApp_url() {
            return App_url;
        }

        public void setApp_url(String app_url) {
            App_url = app_url;
        }

        public String getApp_updatecontent() {
            return App_updatecontent;
        }

        public void setApp_updatecontent(String app_updatecontent) {
            App_updatecontent = app_updatecontent;
        }

        public String getApp_name() {
            return App_name;
        }

        public void setApp_name(String app_name) {
            App_name = app_name;
        }

        public String getApp_desc() {
            return App_desc;
        }

        public void setApp_desc(String app_desc) {
            App_desc = app_desc;
        }

        public String getApp_requst() {
            return App_requst;
        }

        public void setApp_requst(String app_requst) {
            App_requst = app_requst;
        }
    }

}
