/*
 * Converts a Config to Base64 text via Java serialization and back; deserialize throws
 * ClassCastException if the stored object is not a Config.
 */
package com.alvotro.torba.network.config;

import com.alvotro.torba.network.cacher.Serializator;

public class ConfigSerializator {
    private final Serializator serializator;

    public ConfigSerializator() {
        serializator = new Serializator();
    }

    public String serialize(Config config) throws Exception {
        return serializator.serialize(config);
    }

    public Config deserialize(String str) throws Exception {
        return (Config)serializator.deserialize(str);
    }
}
