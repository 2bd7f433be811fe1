/*
 * Plain holder with only getters; each field bears the name of the JSON key it mirrors and stays
 * null when nothing fills it.
 */
package dev.dev7.example.Api;

/**
 * The part of ip-api.com's JSON answer that the app reads.
 */
public class IpApiResponse {
    private String regionName;
    private String city;
    private String isp;
    private String org;
    private String countryCode;

    public String getRegionName() {
        return regionName;
    }

    public String getCity() {
        return city;
    }

    public String getIsp() {
        return isp;
    }

    public String getOrg() {
        return org;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
