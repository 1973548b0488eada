package com.talromex.eap.zookeeper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

/**
 * Stand-in for the platform's ZooKeeper client (EAP.zkClient): hands on to the real ZooKeeper
 * client. The server address is the setting eap.zk.address.
 */
public class ZookeeperClient {

    public static final String ADDRESS = System.getProperty("eap.zk.address", "127.0.0.1:2181");

    private ZooKeeper zooKeeper;

    /**
     * 连接zk，连接断开或会话过期后重新连接
     */
    public synchronized ZooKeeper getZooKeeper() throws IOException, InterruptedException {
        if (zooKeeper == null || !zooKeeper.getState().isAlive()) {
            CountDownLatch connected = new CountDownLatch(1);
            zooKeeper = new ZooKeeper(ADDRESS, 30000, event -> {
                if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                    connected.countDown();
                }
            });
            connected.await(10, TimeUnit.SECONDS);
        }
        return zooKeeper;
    }

    public List<String> getChildren(String path) throws KeeperException, InterruptedException, IOException {
        return getZooKeeper().getChildren(path, false);
    }

    public String get(String path) throws KeeperException, InterruptedException, IOException {
        byte[] data = getZooKeeper().getData(path, false, null);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Watches the children of path once, as ZooKeeper does; a path that does not exist yet is
     * watched for its creation.
     */
    public void addWatcherFilter(String path, WatcherFilter filter) throws KeeperException, InterruptedException, IOException {
        Watcher watcher = event -> {
            if (event.getType() != Watcher.Event.EventType.None) {
                filter.filter(path, event);
            }
        };
        try {
            getZooKeeper().getChildren(path, watcher);
        } catch (KeeperException.NoNodeException e) {
            getZooKeeper().exists(path, watcher);
        }
    }
}
