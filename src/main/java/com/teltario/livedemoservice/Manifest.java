/*
 * Holds permission-name string constants so code can refer to these permissions by field rather
 * than literal text.
 */
package com.teltario.livedemoservice;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.teltario.livedemoservice.permission.C2D_MESSAGE";
        public static final String CALL_DEMOAPP = "asus.permission.CALL_DEMOAPP";
    }
}
