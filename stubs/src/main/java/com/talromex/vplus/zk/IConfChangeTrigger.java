package com.talromex.vplus.zk;

/**
 * Stand-in for the platform's config-change callback.
 */
public interface IConfChangeTrigger {

    void trigger(String id);
}
