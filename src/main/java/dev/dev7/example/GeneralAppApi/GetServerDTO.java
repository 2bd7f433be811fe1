package dev.dev7.example.GeneralAppApi;

/**
 * A VPN server from the backend; config is the core library's JSON config.
 */
public class GetServerDTO {
    private String id;
    private String location;
    private String name;
    private String ip;
    private String config;

    public String getId() {
        return id;
    }

    public String getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public String getConfig() {
        return config;
    }
}
