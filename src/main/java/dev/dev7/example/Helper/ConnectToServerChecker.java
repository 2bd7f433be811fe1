/*
 * Two process-wide static flags, both false until some caller sets them.
 */
package dev.dev7.example.Helper;

public class ConnectToServerChecker {
    public static boolean isConnectedToNormalServer = false;
    public static boolean isConnectedToAdServer = false;
}
