/*
 * Holds one compile-time switch, DEBUG, which is set to false.
 */
package com.talletia.easypdfcloud.config;

public class AppConfig {

    public static final boolean DEBUG = false;

}
