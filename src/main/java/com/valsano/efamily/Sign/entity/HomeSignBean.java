/*
 * Holds a response for the signing home screen: a list of entries, each giving one contract's ids,
 * a numeric node code with its name, auditing status and details, courier company and number, and
 * instance and contract status codes.
 */
package com.valsano.efamily.Sign.entity;

import java.util.List;

public class HomeSignBean extends Base {
    public List<HomeSignModel> data;

    public class HomeSignModel {

        public String IsComp;
        public String IsBack;
        public String B_ID;
        public String C_ID;
        public String BUserName;
        public int NodeCode;
        public String NodeName;
        public int AuditingStatus;
        public String AuditingUserName;
        public String AuditingDt;
        public String Remarks;
        public String U_ID;
        public String CreateDt;
        public String UpDt;
        public String ExpressCompany;
        public String ExpressNo;
        public int InstanceStatus;
        public String SysType;
        public int ContractStatus;
    }
}
