/*
 * Declares one permission name as a string constant.
 */
package com.belsaria.ikonclient;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "eu.divus.optimav2.permission.C2D_MESSAGE";
    }
}
