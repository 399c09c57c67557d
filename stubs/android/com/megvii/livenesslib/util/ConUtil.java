// Stand-in for the megvii liveness SDK's ConUtil (not served): device UUID and JPEG saving.
package com.megvii.livenesslib.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class ConUtil {

    /** A UUID made once for this install and kept in preferences. */
    public static String getUUIDString(Context context) {
        SharedPreferences sp = context.getSharedPreferences("megvii", Context.MODE_PRIVATE);
        String uuid = sp.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            sp.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    /** Writes the bytes to name.jpg in the app's files dir; returns its path, "" if it fails. */
    public static String saveJPGFile(Context context, byte[] data, String name) {
        File file = new File(context.getFilesDir(), name + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            return "";
        }
    }
}
