/*
 * Holds a response listing bound accounts, where each entry carries account ids, user names, a
 * mobile number, creation time strings, a user type and an integer status.
 */
package com.valsano.efamily.Sign.entity;

import java.io.Serializable;
import java.util.List;

public class BindAccountBean extends Base {
    public List<BindAccountModel> data;
    /**
     * Each entry is a non-static inner class, so an instance needs an enclosing BindAccountBean
     * instance to exist.
     */
    public class BindAccountModel implements Serializable{
        public String B_ID;
        public String UserName;
        public String B_UserName;
        public String U_ID;
        public String Mobile;
        public String CreateDt;
        public String UserCreateDt;
        public String UserType;
        public int Status;
    }
}
