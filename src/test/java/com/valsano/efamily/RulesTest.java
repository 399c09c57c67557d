package com.valsano.efamily;

import android.content.Context;

import com.valsano.efamily.Util.PublicMethod;
import com.valsano.efamily.Util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The plain rules the jobs rest on: signs, the ID, mobile and password checks, stored settings. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /** Every sign and Key: lower-case hex md5 of the UTF-8 bytes. */
    @Test
    public void md5() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", PublicMethod.md5(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", PublicMethod.md5("abc"));
        assertEquals("a7bac2239fcdcb3a067903d8077c4a07", PublicMethod.md5("中文"));
    }

    /** RegHome's checks: ID (18 with its check digit, or 15), and its message's password rule; the mobile of the SMS screens. */
    @Test
    public void idMobileAndPassword() {
        assertTrue(PublicMethod.isLegalId("11010519491231002X"));
        assertFalse(PublicMethod.isLegalId("110105194912310021"));
        assertTrue(PublicMethod.isLegalId("110105491231002"));
        assertFalse(PublicMethod.isLegalId("1101054912310021"));
        assertFalse(PublicMethod.isLegalId("11010519491231002X1"));

        assertTrue(PublicMethod.isMobile("13912345678"));
        assertTrue(PublicMethod.isMobile("19912345678"));
        assertFalse(PublicMethod.isMobile("12912345678"));
        assertFalse(PublicMethod.isMobile("1391234567"));
        assertFalse(PublicMethod.isMobile("139123456789"));

        // 密码由8-16位数字和字母或符号组成
        assertTrue(PublicMethod.isPwd("abc12345"));
        assertTrue(PublicMethod.isPwd("!@#$%^&1"));
        assertTrue(PublicMethod.isPwd("a123456789012345"));
        assertFalse(PublicMethod.isPwd("abc1234"));
        assertFalse(PublicMethod.isPwd("a1234567890123456"));
        assertFalse(PublicMethod.isPwd("12345678"));
        assertFalse(PublicMethod.isPwd("abcdefgh"));
        assertFalse(PublicMethod.isPwd("abc 12345"));
    }

    /** Each type round-trips; a missing key gives the default, typed like it; "" is the app's file. */
    @Test
    public void preferences() {
        Context c = RuntimeEnvironment.getApplication();
        Object[] values = {"张三", 7, true, 1.5f, 1L << 40};
        Object[] defaults = {"", 0, false, 0f, 0L};
        for (int i = 0; i < values.length; i++) {
            assertEquals(defaults[i], SharedPreferencesUtil.getParam(c, "", "k" + i, defaults[i]));
            SharedPreferencesUtil.setParam(c, "", "k" + i, values[i]);
            assertEquals(values[i], SharedPreferencesUtil.getParam(c, "", "k" + i, defaults[i]));
            assertEquals(defaults[i], SharedPreferencesUtil.getParam(c, "other", "k" + i, defaults[i]));
        }
    }
}
