/*
 * Describes one proxy endpoint: its type, host address, port and optional login and password, all
 * set at construction and read through getters. ProxyType is annotated so Gson maps it to and from
 * the lower-case names type_socks_5 and type_http.
 */
package com.alvotro.dcr;

import com.google.gson.annotations.SerializedName;

public class ProxyInfo {
    public static enum ProxyType {
        /**
         * SerializedName makes Gson read and write these constants by the given names instead of
         * the Java constant names.
         */
        @SerializedName("type_socks_5")
        TYPE_SOCKS_5,
        @SerializedName("type_http")
        TYPE_HTTP
    }

    private ProxyType proxyType;
    private String address;
    private int port;
    private String login;
    private String pass;

    /**
     * Includes pass verbatim, so the password appears in full wherever this string is printed.
     */
    @Override
    public String toString() {
        return "ProxyInfo{" +
                "proxyType=" + proxyType +
                ", address='" + address + '\'' +
                ", port=" + port +
                ", login='" + login + '\'' +
                ", pass='" + pass + '\'' +
                '}';
    }

    public ProxyInfo(ProxyType proxyType, String address, int port, String login, String pass) {
        this.proxyType = proxyType;
        this.address = address;
        this.port = port;
        this.login = login;
        this.pass = pass;
    }

    /**
     * Without credentials, login and pass are set to empty strings rather than null.
     */
    public ProxyInfo(ProxyType proxyType, String address, int port) {
        this(proxyType, address, port, "", "");
    }

    public ProxyType getProxyType() {
        return proxyType;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public String getLogin() {
        return login;
    }

    public String getPass() {
        return pass;
    }
}
