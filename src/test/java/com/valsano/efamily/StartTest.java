/*
 * Checks the launch path from end to end. A Welcome whose main looper has run for two seconds must
 * open Login. After a new id is registered and logged in, MainActivity must show the registered
 * name and the mobile number that registering returned. A second Welcome must then open
 * MainActivity.
 */
package com.valsano.efamily;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    /** Welcome sends a new user to Login; a login leads Welcome to the home screen. */
    @Test
    public void welcomeThenLoginThenHome() throws Exception {
        Welcome welcome = start(Welcome.class, null);
        shadowOf(welcome.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Login login = next(welcome, Login.class);

        String id = newId();
        String mobile = register(id, "abc12345", "张三");
        MainActivity main = login(id, "abc12345");
        assertEquals("张三", text(main, R.id.tv_name));
        assertEquals(mobile, text(main, R.id.tv_phone));

        welcome = start(Welcome.class, null);
        shadowOf(welcome.getMainLooper()).idleFor(Duration.ofSeconds(2));
        next(welcome, MainActivity.class);
    }
}
