package com.hola.sdk;

/**
 * Hears the analytics user id once it is known, and again whenever it changes.
 */
public interface GetUerIdListener {

    void onSuccess(String userId);
}
