/*
 * Holds a response whose data is a single object carrying one url string.
 */
package com.valsano.efamily.Sign.entity;

public class UrlBean extends Base {
    public UrlModel data;

    public class UrlModel {
        public String url;
    }
}
