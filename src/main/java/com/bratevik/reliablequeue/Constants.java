/*
 * Holds the password and salt strings used by QueueSender.decryptToString.
 */
package com.bratevik.reliablequeue;

public class Constants {
    public static final String TEST_PASS = "password";
    public static final String TEST_SALT = "salt";
}
