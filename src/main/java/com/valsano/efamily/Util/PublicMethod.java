/*
 * Static helpers with no state: an MD5 hex digest, format checks for mobile numbers, ID numbers
 * and passwords, and a per-app directory lookup that creates the directory when missing. The
 * string checks call methods on their argument, so null input throws.
 */
package com.valsano.efamily.Util;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PublicMethod {
    private static final int[] ID_WEIGHT = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String ID_CHECK = "10X98765432";

    //小写十六进制的md5
    public static String md5(String str) {
        try {
            byte[] bytes = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xff stops negative bytes from printing as ffffffxx. Each of the 16
                // digest bytes gives two digits, 32 characters in all.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    //大陆手机号
    public static boolean isMobile(String mobile) {
        // matches tests the whole string: exactly 11 digits, a 1 followed by a digit from 3 to 9.
        return mobile.matches("1[3-9]\\d{9}");
    }

    //15位或18位身份证号，18位的校验末位
    public static boolean isLegalId(String id) {
        if (id.matches("\\d{15}")) {
            // A 15-digit number has no check digit, so it passes on format alone.
            return true;
        }
        if (!id.matches("\\d{17}[\\dXx]")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * ID_WEIGHT[i];
        }
        // The sum of each digit times its weight, mod 11, indexes ID_CHECK. For example, a
        // remainder of 2 requires X as the last character; a lowercase x also passes because it is
        // upper-cased first.
        return Character.toUpperCase(id.charAt(17)) == ID_CHECK.charAt(sum % 11);
    }

    //密码由8-16位数字和字母或符号组成
    public static boolean isPwd(String pwd) {
        // The lookaheads require at least one digit and one non-digit. The character class allows
        // only printable ASCII from ! to ~, so spaces fail. For example, abcdefg1 passes and
        // abcdefgh fails.
        return pwd.matches("(?=.*\\d)(?=.*\\D)[\\x21-\\x7e]{8,16}");
    }

    //应用文件下的目录，没有就新建
    public static String getFilePath(Context context, String name) {
        File dir = context.getExternalFilesDir(name);
        if (dir == null) {
            // getExternalFilesDir returns null when external storage is unavailable, so internal
            // storage is used instead.
            dir = new File(context.getFilesDir(), name);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getPath();
    }
}
