/*
 * Key-value cache contract: values go in as Serializable and come out cast to the requested class.
 */
package com.alvotro.torba.network.cacher;

import java.io.Serializable;

public interface Cacher {

    boolean isExists(String key);

    void put(String key, Serializable value, long lifeTime);

    <T> T get(String key, Class<T> cls);

    void clean();

    void remove(String key);

    void reset();
}
