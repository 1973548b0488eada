/*
 * Reads the data of each child of the engine node in ZooKeeper, one get per child, and returns
 * those strings in the order getChildren listed them. FaceNodeZkCache parses each one.
 */
package com.talromex.face.compare.sdk.common.util.zookeeper;

import com.talromex.eap.EAP;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.zookeeper.KeeperException;

/**
 * description: zk操作类 <br>
 */
class ZkUtil {

    /**
     * description: 引擎信息zk父节点，该节点下为所有引擎信息 <br>
     */
    private static final String ENGINE_URL_ZK_BASE_PATH = "/bigdata/face/engines_online";

    /**
     * description: 获取zk中存储的所有引擎组件信息 <br>
     */
    static List<String> getAllEngineInfo() throws InterruptedException, IOException, KeeperException {
        List<String> engineInfoList = new ArrayList<>();
        List<String> enginePathList = EAP.zkClient.getChildren(ENGINE_URL_ZK_BASE_PATH);
        for (String enginePath : enginePathList) {
            String engineInfoPath = ENGINE_URL_ZK_BASE_PATH + "/" + enginePath;
            // Any ZooKeeper or I/O failure propagates to the caller, so the read fails as a whole
            // instead of returning a partial list.
            String engineInfo = EAP.zkClient.get(engineInfoPath);
            engineInfoList.add(engineInfo);
        }
        return engineInfoList;
    }


}
