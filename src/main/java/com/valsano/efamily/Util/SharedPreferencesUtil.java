/*
 * Reads and writes single values in a private preferences file. The typed getter or putter is
 * chosen from the Java type of the value passed in. Any other type is handled as a String, so a
 * value of another class, such as a Double, throws ClassCastException at that cast.
 */
package com.valsano.efamily.Util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {
    private static final String FILE_NAME = "efamily";

    private static SharedPreferences get(Context context, String name) {
        // An empty name selects the default file efamily; a null name throws.
        return context.getSharedPreferences(name.isEmpty() ? FILE_NAME : name, Context.MODE_PRIVATE);
    }

    //按默认值的类型取值
    public static Object getParam(Context context, String name, String key, Object defaultObject) {
        SharedPreferences sp = get(context, name);
        if (defaultObject instanceof Integer) {
            // The default's type must match the stored type; reading a key saved as a String with
            // an Integer default makes SharedPreferences throw ClassCastException.
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        }
        // A null default also ends up here and returns null for a missing key.
        return sp.getString(key, (String) defaultObject);
    }

    public static void setParam(Context context, String name, String key, Object object) {
        SharedPreferences.Editor editor = get(context, name).edit();
        if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            editor.putString(key, (String) object);
        }
        // apply updates memory at once and writes to disk in the background, so a following
        // getParam already sees the new value.
        editor.apply();
    }
}
