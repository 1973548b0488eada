/*
 * Reacts to ZooKeeper change events by rebuilding the engine address cache in FaceNodeZkCache,
 * then registering this same watcher again on the path named in the event.
 */
package com.talromex.face.compare.sdk.common.util.zookeeper;

import com.talromex.eap.EAP;
import com.talromex.eap.zookeeper.WatcherFilter;
import com.talromex.face.compare.sdk.common.log.Logs;

import org.apache.log4j.Logger;
import org.apache.zookeeper.WatchedEvent;

/**
 * description: 人脸识别zk监听类, 当zk目录变动时触发<br>
 */
class FaceNodeWatcher implements WatcherFilter {

    private Logger log = Logs.sdkLog;

    /**
     * description: 监听到节点变化时刷新引擎缓存，并重新注册监听 <br>
     */
    @Override
    public void filter(String path, WatchedEvent watchedEvent) {
        log.debug("FaceNodeWatcher.filter引擎节点发生变化，触发刷新 event=" + watchedEvent);
        // The refresh and the re-registration sit in separate try blocks, so a failed refresh
        // still lets the watcher register again.
        try {
            FaceNodeZkCache.getInstance().refreshCache();
        } catch (Exception e) {
            log.error("FaceNodeWatcher.filter 刷新缓存失败", e);
        }
        try {
            EAP.zkClient.addWatcherFilter(watchedEvent.getPath(), this);
        } catch (Exception e) {
            log.error("FaceNodeWatcher.filter重新添加监听事件失败", e);
        }
    }
}
