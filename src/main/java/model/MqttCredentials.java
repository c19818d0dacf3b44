package model;

/**
 * The broker details the push-amp worker connects with; the port is the TLS one.
 */
public class MqttCredentials {
    private final String host;
    private final String username;
    private final String password;

    public MqttCredentials(String host, String username, String password) {
        this.host = host;
        this.username = username;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return 8883;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
