/*
 * Holds the fields shared by server replies: a status code and a message, readable directly or
 * through getters.
 */
package com.valsano.efamily.Sign.entity;

public class Base {
    public int code;//200成功，401登录失效
    public String info;

    public int getCode() {
        return code;
    }

    public String getInfo() {
        return info;
    }
}
