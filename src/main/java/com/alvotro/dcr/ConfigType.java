/*
 * Describes one named connection configuration with an enabled flag and an integer order, all set
 * once through the constructor and read back through getters. The string constants list the
 * configuration names the class knows about, and toString reports all three fields for logging or
 * debugging.
 */
package com.alvotro.dcr;

public class ConfigType {
    /**
     * The constructor accepts any name, so nothing here ties configName to one of these constants.
     */
    public static final String CONFIG_TYPE_DIRECT = "direct";
    public static final String CONFIG_TYPE_AUTO = "auto";
    public static final String CONFIG_TYPE_AUTO_FORCE_UPDATE = "auto_force_update";
    public static final String CONFIG_TYPE_REMOTE_PROXY= "remote_proxy";
    public static final String CONFIG_TYPE_TOR_PROXY = "tor_proxy";
    public static final String CONFIG_TYPE_USER_PROXY = "user_proxy";
    public static final String CONFIG_TYPE_PROXY = "proxy";
    public static final String CONFIG_TYPE_REMOTE_SERVER = "remote_server";

    private final String configName;
    private final boolean isEnabled;

    /**
     * order is stored exactly as given; nothing here sorts by it or rejects negative or duplicate
     * values.
     */
    public ConfigType(String configName, boolean isEnabled, int order) {
        this.configName = configName;
        this.isEnabled = isEnabled;
        this.order = order;
    }

    @Override
    public String toString() {
        return "ConfigType{" +
                "configName='" + configName + '\'' +
                ", isEnabled=" + isEnabled +
                ", order=" + order +
                '}';
    }

    private final int order;

    public String getName() {
        return configName;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public int getOrder() {
        return order;
    }

}
