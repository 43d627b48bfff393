/*
 * Constant holder for this package's custom C2D_MESSAGE permission name.
 */
package com.lge.jansky.service;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.lge.jansky.service.permission.C2D_MESSAGE";
    }
}
