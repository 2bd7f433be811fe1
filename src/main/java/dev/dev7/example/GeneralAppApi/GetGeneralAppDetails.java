package dev.dev7.example.GeneralAppApi;

/**
 * The backend's answer for the app: a server, the app settings and an ad server.
 */
public class GetGeneralAppDetails {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private GetServerDTO serverDTO;
        private GetAppSetting appSettingDTO;
        private GetAdServerDTO serverAdDTO;

        public GetServerDTO getServerDTO() {
            return serverDTO;
        }

        public GetAppSetting getAppSettingDTO() {
            return appSettingDTO;
        }

        public GetAdServerDTO getServerAdDTO() {
            return serverAdDTO;
        }
    }
}
