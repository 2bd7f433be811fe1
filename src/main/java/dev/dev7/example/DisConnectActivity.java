/*
 * A ParentActivity screen that adds nothing of its own but the activity_disconnected layout.
 */
package dev.dev7.example;

import android.os.Bundle;

import com.dragonalwaysbest.org.R;

public class DisConnectActivity extends ParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disconnected);
    }
}
