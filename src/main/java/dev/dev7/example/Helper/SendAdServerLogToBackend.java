package dev.dev7.example.Helper;

import android.content.Context;

import com.google.gson.Gson;

import dev.dev7.example.GeneralAppApi.GetGeneralAppDetails;

/**
 * The connection logs of the ad server, as SendLogToBackend keeps those of the server.
 */
public class SendAdServerLogToBackend {

    public static void sendSuccessLogToServer(Context context, String userId, String operator, String isp, String country,
                                              String city, String org, String adServerId, LogStateListener listener) {
        SendLogToBackend.post(context, SendLogToBackend.SUCCESS_LOG_URL,
                SendLogToBackend.logParams(adServerId, userId, operator, isp, country, city, org),
                response -> listener.onResponseLog(), listener);
    }

    /**
     * Saves the ad server in the backend's answer to a fail log.
     */
    public static void handleApiResponse(String response, Context context) {
        GetGeneralAppDetails details = new Gson().fromJson(response, GetGeneralAppDetails.class);
        ModelSaver.saveAdServer(context, details.getData().getServerAdDTO());
    }
}
