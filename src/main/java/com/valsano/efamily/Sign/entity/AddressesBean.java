/*
 * Holds a response whose data field is a list of entries, each carrying an id, a display text and
 * a value string.
 */
package com.valsano.efamily.Sign.entity;

import java.util.List;

public class AddressesBean extends Base {
    public List<AddressesModel> data;

    public class AddressesModel {

        public String id;
        public String text;
        public String value;

    }
}
