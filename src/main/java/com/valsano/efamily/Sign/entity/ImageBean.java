/*
 * Plain holder for one attachment: an id, the attachment name and its URL.
 */
package com.valsano.efamily.Sign.entity;

public class ImageBean {
    public String  C_ID;
    public String  AttName;
    public String  AttUrl;
}
