package dev.dev7.example;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens: an AppCompat activity, so that they can register for activity results
 * and show androidx.appcompat dialogs.
 */
public class ParentActivity extends AppCompatActivity {
}
