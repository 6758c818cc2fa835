/*
 * Contract for objects that take a Config handed to them through applyConfig.
 */
package com.alvotro.torba.network.config;

public interface IConfigurable {
    void applyConfig(Config config);
}
