package dev.dev7.example.GeneralAppApi;

/**
 * The server that the splash connects to for the ads; it has a server's fields.
 */
public class GetAdServerDTO extends GetServerDTO {
}
