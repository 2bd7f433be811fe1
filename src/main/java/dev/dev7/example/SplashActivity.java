package dev.dev7.example;

import com.google.android.ump.ConsentInformation;

/**
 * Holds the consent information that the splash gathers, for the rest of the app.
 */
public class SplashActivity {
    public static ConsentInformation consentInformation;
}
