/*
 * Both kinds of log build the same seven-field body with logParams, using the saved server id, and
 * send it as a JSON POST through post, which reports errors to the listener. The fail log adds an
 * ApiRoute field. Its answer is parsed and saved as the new server before the listener hears of
 * it, so onResponseLog can already read that server. SendAdServerLogToBackend reuses logParams,
 * post and SUCCESS_LOG_URL for the ad server.
 */
package dev.dev7.example.Helper;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import dev.dev7.example.GeneralAppApi.GetGeneralAppDetails;

/**
 * The connection logs of the saved server: a failed one is reported and answered with the next
 * server, which is saved; a working one is recorded.
 */
public class SendLogToBackend {
    static final String FAILED_SERVER_URL = "https://api.example/api/FailedServer";
    static final String SUCCESS_LOG_URL = "http://logs.example/api/SuccessServerLog";

    public static void sendFailLogToServer(Context context, String userId, String operator, String isp, String country,
                                           String city, String org, LogStateListener listener) {
        Map<String, String> params = logParams(ApplicationHelper.getServerId(context), userId, operator, isp, country, city, org);
        // Added after logParams, so only the fail log's body carries eight fields.
        params.put("ApiRoute", "dragonnew");
        post(context, FAILED_SERVER_URL, params, response -> {
            // String.valueOf turns the JSONObject back into JSON text for Gson; the server is
            // saved before onResponseLog, so the listener already sees the new server.
            handleApiResponse(String.valueOf(response), context);
            listener.onResponseLog();
        }, listener);
    }

    public static void sendSuccessLogToServer(Context context, String userId, String operator, String isp, String country,
                                              String city, String org, LogStateListener listener) {
        // The server id is read when the log is sent, so it is the currently saved server's id.
        Map<String, String> params = logParams(ApplicationHelper.getServerId(context), userId, operator, isp, country, city, org);
        post(context, SUCCESS_LOG_URL, params, response -> listener.onResponseLog(), listener);
    }

    /**
     * Saves the server in the backend's answer to a fail log.
     */
    public static void handleApiResponse(String response, Context context) {
        GetGeneralAppDetails details = new Gson().fromJson(response, GetGeneralAppDetails.class);
        // Throws if the answer lacks data or serverDTO, since the getter chain dereferences data
        // and saveServer dereferences the server.
        ModelSaver.saveServer(context, details.getData().getServerDTO());
    }

    static Map<String, String> logParams(String serverId, String userId, String operator, String isp, String country,
                                         String city, String org) {
        // A HashMap, so the order of keys in the JSON body is not fixed.
        Map<String, String> params = new HashMap<>();
        params.put("ServerId", serverId);
        params.put("UserId", userId);
        params.put("Operator", operator);
        params.put("isp", isp);
        params.put("country", country);
        params.put("city", city);
        params.put("org", org);
        return params;
    }

    static void post(Context context, String url, Map<String, String> params, Response.Listener<JSONObject> onResponse,
                     LogStateListener listener) {
        // The map becomes the JSON request body; the error path prints the stack trace and then
        // tells the listener.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(params), onResponse, error -> {
            error.printStackTrace();
            listener.onErrorResponseLog();
        });
        // A new Volley request queue is made and started for every post.
        Volley.newRequestQueue(context).add(request);
    }
}
