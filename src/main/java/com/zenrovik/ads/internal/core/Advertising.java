/*
 * An ad type that can start a load and tell whether a load is running.
 */
package com.zenrovik.ads.internal.core;

public interface Advertising {
    void load();

    boolean isLoading();
}
