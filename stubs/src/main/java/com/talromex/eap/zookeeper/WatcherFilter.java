package com.talromex.eap.zookeeper;

import org.apache.zookeeper.WatchedEvent;

/**
 * Stand-in for the platform's watch callback: called once when the children of the watched path
 * change.
 */
public interface WatcherFilter {

    void filter(String path, WatchedEvent event);
}
