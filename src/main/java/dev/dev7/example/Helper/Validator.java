package dev.dev7.example.Helper;

/**
 * Tells an AdMob ad unit id ("ca-app-pub-" then 16 digits, a slash and 10 digits) from an empty or
 * malformed one.
 */
public class Validator {
    public static boolean isValid(String adUnitId) {
        return adUnitId != null && adUnitId.matches("ca-app-pub-\\d{16}/\\d{10}");
    }
}
