/*
 * Turns a config type name into a Config instance. The constructors only record what createConfig
 * needs: a bare name, proxy details, a ProxyInfo, or a ConfigType with its ServerSettings.
 * createConfig dispatches on the name and throws InvalidParameterException for unknown ones. The
 * two auto types get an AutoConfig whose StateStore keeps the chosen config in shared preferences
 * under AUTOCONF_PREF_KEY, as Base64 text from ConfigSerializator further transformed by
 * GetServerSettingsTask.dcr, with the reverse steps on load.
 */
package com.alvotro.torba.network.config;

import android.content.SharedPreferences;

import com.orhanobut.logger.Logger;
import com.alvotro.dcr.ConfigType;
import com.alvotro.dcr.ProxyInfo;
import com.alvotro.dcr.ServerSettings;
import com.alvotro.torba.App;
import com.alvotro.torba.helper.Analyst;
import com.alvotro.torba.helper.JsonBuilder;
import com.alvotro.torba.tasks.GetServerSettingsTask;

import java.security.InvalidParameterException;

public class ConfigFactory {

    /**
     * One serializer shared by every StateStore this class creates.
     */
    private static final ConfigSerializator serializator;
    static {
        serializator = new ConfigSerializator();
    }

    public static final String AUTOCONF_PREF_KEY = "auto_config";

    private String configType = "";
    private ProxyInfo.ProxyType proxyType;
    private String proxyAddress;
    private int proxyPort;
    private String proxyLogin;
    private String proxyPass;
    private ServerSettings serverSettings;

    public ConfigFactory(String configType) {
        this.configType = configType;
    }

    public ConfigFactory (String configType,
                          ProxyInfo.ProxyType type,
                          String address,
                          int port,
                          String login,
                          String pass) {
        this(configType);
        proxyType = type;
        proxyAddress = address;
        proxyPort = port;
        proxyLogin = login;
        proxyPass = pass;
    }

    /**
     * A ProxyInfo maps to type "proxy" with its type, address, port, login and password.
     */
    public ConfigFactory(ProxyInfo proxyInfo) {
        this("proxy",
                proxyInfo.getProxyType(),
                proxyInfo.getAddress(),
                proxyInfo.getPort(),
                proxyInfo.getLogin(),
                proxyInfo.getPass());
    }

    /**
     * Settings kept here are passed on to the remote config types; the proxy fields stay unset.
     */
    public ConfigFactory(ConfigType configType, ServerSettings settings) {
        this(configType.getName());
        serverSettings = settings;
    }

    /**
     * With forceNotExists true, isExists always reports false, so AutoConfig.prepare ignores any
     * saved choice and searches again, while save still overwrites the stored entry.
     */
    private AutoConfig createAutoConfig(boolean forceNotExists) {
        GetServerSettingsTask settingsTask = new GetServerSettingsTask(
                App.get().getDirectConnection(),
                GetServerSettingsTask.CacheStrategy.PREFER_CACHE);
        return new AutoConfig(settingsTask, new AutoConfig.StateStore() {
            @Override
            public boolean isExists() {
                if (forceNotExists) return false;
                return App.get()
                        .prefs().contains(AUTOCONF_PREF_KEY);
            }

            @Override
            public void save(Config config) {
                try {
                    String configDcr = serializator.serialize(config);
                    // The serialized text goes through dcr before storing, and load applies
                    // dcr.deserialize before ConfigSerializator, so the two steps must stay
                    // mirrored.
                    configDcr = GetServerSettingsTask.dcr.serialize(configDcr);
                    SharedPreferences.Editor edit = App
                            .get().prefs().edit();
                    edit.putString(AUTOCONF_PREF_KEY, configDcr);
                    edit.apply();
                } catch (Exception e) {
                    // Save failures are logged and reported to Analyst but not rethrown, leaving
                    // any earlier stored entry in place.
                    Logger.e(e, "ConfigFactory:save ERROR: " + e.toString());
                    Analyst.getInstance().logEvent("ConfigFactory:save ERROR",
                            new JsonBuilder().put("info", e.toString()).build());
                }
            }

            @Override
            public Config load() {
                // With forceNotExists this always returns null.
                if (!this.isExists()) return null;
                try {
                    String configDcr = App
                            .get().prefs()
                            .getString(AUTOCONF_PREF_KEY, "");
                    String json = GetServerSettingsTask.dcr
                            .deserialize(configDcr);
                    return serializator.deserialize(json);
                } catch (Exception e) {
                    Logger.e(e, "ConfigFactory:load " + e.toString());
                    Analyst.getInstance().logEvent("ConfigFactory:load ERROR",
                            new JsonBuilder().put("info", e.toString()).build());
                    // An entry that cannot be decoded is removed, so later isExists calls report
                    // false.
                    clear();
                    return null;
                }
            }

            @Override
            public void clear() {
                SharedPreferences.Editor edit = App
                        .get().prefs().edit();
                edit.remove(AUTOCONF_PREF_KEY);
                edit.apply();
            }
        });
    }

    public Config createConfig() throws InvalidParameterException {
        if (configType.equals("auto")) {
            return createAutoConfig(false);
        }
        else if (configType.equals("auto_force_update")) {
            return createAutoConfig(true);
        }
        else if (configType.equals("direct")) {
            return new DirectConfig();
        }
        else if (configType.equals("proxy")) {
            // Uses the proxy constructor's fields; a factory made from a name alone passes null
            // type, address and credentials with port 0.
            return new ProxyConfig(
                    proxyType, proxyAddress, proxyPort, proxyLogin, proxyPass);
        }
        else if (configType.equals("user_proxy")) {
            SharedPreferences prefs = App.get().prefs();
            boolean needAuth = prefs.getBoolean("user_proxy_auth", false);
            // Falls back to 80 when the preference is missing or not a number: "" fails to parse
            // and keeps 80, while "8080" gives 8080.
            int userProxyPort = 80;

            try {
                userProxyPort = Integer.parseInt(
                        prefs.getString("user_proxy_port", ""));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // User proxies are always HTTP; login and password are passed empty unless
            // user_proxy_auth is true.
            return new ProxyConfig(
                    ProxyInfo.ProxyType.TYPE_HTTP,
                    prefs.getString("user_proxy_ip", ""),
                    userProxyPort,
                    needAuth ? prefs.getString("user_proxy_login", "") : "",
                    needAuth ? prefs.getString("user_proxy_pass", "") : "");
        }
        else if (configType.equals("remote_proxy")) {
            // Settings exist only when the factory was built from a ConfigType; otherwise the
            // no-arg constructor is used.
            return this.serverSettings != null
                    ? new RemoteProxyConfig(serverSettings)
                    : new RemoteProxyConfig();
        }
        else if (configType.equals("remote_server")) {

            return this.serverSettings != null
                    ? new RemoteBackendConfig(this.serverSettings)
                    : new RemoteBackendConfig();
        }
        else if (configType.equals("tor_proxy")) {
            return new TorProxyConfig();
        }
        // Names are matched exactly and case-sensitively; any other name throws with that name
        // quoted in the message.
        throw new InvalidParameterException("Wrong config type passed: '" + configType + "'");
    }
}
