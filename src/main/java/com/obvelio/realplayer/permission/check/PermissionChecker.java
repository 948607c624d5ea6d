/*
 * Declares one static permission-check entry point that takes a single string argument.
 */
package com.obvelio.realplayer.permission.check;

public class PermissionChecker {

    public static void checkPermission(String recordAudio) {
    }
}
