package com.talromex.vplus.zk;

import com.talromex.eap.EAP;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

/**
 * Stand-in for the platform's config group: each value is the data of the ZooKeeper node
 * /vplus/config/GROUP/KEY. A key once read is watched, and its creation, change or removal calls
 * trigger(key).
 */
public class ConfigInfo {

    public static final String ROOT = "/vplus/config/";

    private static final Logger log = Logger.getLogger(ConfigInfo.class);

    private final String group;

    private final IConfChangeTrigger trigger;

    private final Set<String> watchedKeys = ConcurrentHashMap.newKeySet();

    public ConfigInfo(String group, IConfChangeTrigger trigger) {
        this.group = group;
        this.trigger = trigger;
    }

    public String getCfg(String key, String defaultValue) {
        String path = ROOT + group + "/" + key;
        try {
            ZooKeeper zk = EAP.zkClient.getZooKeeper();
            if (!watchedKeys.contains(key)) {
                watch(zk, path, key);
                watchedKeys.add(key);
            }
            if (zk.exists(path, false) == null) {
                return defaultValue;
            }
            return new String(zk.getData(path, false, null), StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            log.error("ConfigInfo.getCfg 读取配置失败，使用默认值 path=" + path, e);
            return defaultValue;
        }
    }

    private void watch(ZooKeeper zk, String path, String key) throws Exception {
        zk.exists(path, event -> {
            if (event.getType() == Watcher.Event.EventType.None) {
                return;
            }
            try {
                watch(EAP.zkClient.getZooKeeper(), path, key);
            } catch (Exception e) {
                log.error("ConfigInfo 重新监听配置失败 path=" + path, e);
            }
            trigger.trigger(key);
        });
    }
}
