/*
 * Decodes in two passes. The first reads only the bounds to pick a power-of-two sample size; the
 * second decodes the reduced bitmap. The result is re-encoded at quality 80, as PNG for paths
 * ending in .png and as JPEG otherwise.
 */
package com.valsano.efamily.Util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class StringUtil {
    private static final int MAX_SIDE = 1280;

    //把图片缩到长边不超过1280，压缩后写入file（可与原图同一路径）
    public static void compressBitmap(String path, File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the sample until the long side fits. For example, for a 4000x3000 image, 4000 is
        // too long, then 2000, then 1000 fits, so the sample is 4 and the decode is about
        // 1000x750.
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            // An unreadable source leaves the target file untouched.
            return;
        }
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        // The source is fully decoded before this line opens and truncates file, which is why file
        // may be the same path as the source.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 80, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            bitmap.recycle();
        }
    }
}
