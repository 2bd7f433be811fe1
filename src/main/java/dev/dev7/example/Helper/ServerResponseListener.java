/*
 * Gets the backend's raw answer text, or Volley's error, for a server request.
 */
package dev.dev7.example.Helper;

import com.android.volley.VolleyError;

public interface ServerResponseListener {
    void onResponse(String response);

    void onErrorResponse(VolleyError error);
}
