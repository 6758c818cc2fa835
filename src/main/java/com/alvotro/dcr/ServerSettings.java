package com.alvotro.dcr;

import com.alvotro.torba.helper.LinkValidator;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings read by Gson from the settings file. Lists absent from the file stay empty.
 */
public class ServerSettings {
    public static class Guest {
        private String session = "";

        public String getSession() {
            return session;
        }
    }

    private List<ConfigType> configs = new ArrayList<>();
    private List<String> mirrors = new ArrayList<>();
    private List<String> servers = new ArrayList<>();
    private List<ProxyInfo> proxies = new ArrayList<>();
    private List<AdSettings> ads = new ArrayList<>();
    private Guest guest = new Guest();

    /**
     * Used when no settings could be loaded: a direct connection to the known hosts, no ads and no
     * guest session.
     */
    public static ServerSettings createDefaultSettings() {
        ServerSettings settings = new ServerSettings();
        settings.configs.add(new ConfigType(ConfigType.CONFIG_TYPE_DIRECT, true, 0));
        for (String host : LinkValidator.Companion.getKnownHosts()) {
            settings.mirrors.add("https://" + host);
        }
        return settings;
    }

    public List<ConfigType> getConfigs() {
        return configs;
    }

    public List<String> getMirrors() {
        return mirrors;
    }

    public List<String> getServers() {
        return servers;
    }

    public List<ProxyInfo> getProxies() {
        return proxies;
    }

    public List<AdSettings> getAds() {
        return ads;
    }

    public Guest getGuest() {
        return guest;
    }
}
