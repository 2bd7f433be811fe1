package dev.dev7.example.Helper;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import dev.dev7.example.GeneralAppApi.GetGeneralAppDetails;

public class ServerHelper {

    /**
     * Asks the backend for a server for this isp and operator and saves it before the listener hears
     * of the answer.
     */
    public static void getServerJsonFromBackend(Context context, String isp, String operator, ServerResponseListener listener) {
        String url = "https://api-one.example/api/getgeneralapp/dragonnew/" + String.valueOf(isp).replace(" ", "_") + "/" + operator;
        StringRequest request = new StringRequest(Request.Method.GET, url, response -> {
            GetGeneralAppDetails details = new Gson().fromJson(response, GetGeneralAppDetails.class);
            ModelSaver.saveServer(context, details.getData().getServerDTO());
            listener.onResponse(response);
        }, listener::onErrorResponse);
        Volley.newRequestQueue(context).add(request);
    }
}
