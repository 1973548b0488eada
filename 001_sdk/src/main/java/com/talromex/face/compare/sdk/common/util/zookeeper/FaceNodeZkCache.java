/*
 * Keeps an in-memory list of engine URLs and the address of the engine marked M, built from engine
 * records read from ZooKeeper. The single instance registers a FaceNodeWatcher and fills the cache
 * once, and each watcher event rebuilds it. Callers take addresses round-robin from
 * getEngineAddress or read the M address. Both throw FaceOperationSdkException while nothing is
 * cached. A rebuild fills new objects and then assigns them to the volatile fields, so readers
 * never see a list that is still being built.
 */
package com.talromex.face.compare.sdk.common.util.zookeeper;

import com.talromex.eap.EAP;
import com.talromex.face.compare.sdk.common.constant.ReturnCodeEnum;
import com.talromex.face.compare.sdk.common.exception.FaceOperationSdkException;
import com.talromex.face.compare.sdk.common.log.Logs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * description: 从zk中获取所有可用引擎地址列表，有引擎变动时同步更新本地缓存<br>
 */
public class FaceNodeZkCache {

    private Logger log = Logs.sdkLog;

    /** 当引擎信息不含端口号时，使用手动填入的端口号 **/
    private static final String ENGINE_DEFAULT_PORT = "9040";

    /** 引擎M类别标识 **/
    private static final String M_ENGINE_TYPE = "M";

    private FaceNodeZkCache() {

        try {
            EAP.zkClient.addWatcherFilter("/bigdata/face/engines_online", new FaceNodeWatcher());
        } catch (Exception e) {
            //异常只记录日志，不向外抛出
            log.error("FaceNodeZkCache.FaceNodeZkCache初始化创建zk监听失败", e);
        }
        // This runs even when the watch registration failed, so the cache is filled whenever
        // ZooKeeper can be read.
        refreshCache();
    }

    /**
     * Creating the instance eagerly means the first use of the class registers the watcher and
     * reads ZooKeeper.
     */
    private static FaceNodeZkCache instance = new FaceNodeZkCache();

    public static FaceNodeZkCache getInstance() {
        return instance;
    }

    /**
     * description: M管理节点地址 <br>
     */
    private volatile String mEngineAddress;

    /**
     * description: 所有可用引擎信息,http://ip:port <br>
     */
    private volatile List<String> allEngineAddressList = new ArrayList<>();

    /**
     * description: 当前分配引擎地址列表下标 <br>
     */
    private AtomicInteger engineListIndex = new AtomicInteger(0);

    /**
     * description: 刷新engineListIndex的值，分配下一个引擎地址，使用轮询的方式 <br>
     */
    private synchronized void refreshEngineListIndex() {
        engineListIndex.incrementAndGet();
        // With 3 addresses, index 2 becomes 3, which is not below 3, so it resets to 0.
        if (engineListIndex.get() >= allEngineAddressList.size()) {
            engineListIndex.set(0);
        }
    }

    /**
     * description: 从zk获取所有可用引擎信息，刷新本地缓存<br>
     */
    void refreshCache() {
        log.debug("FaceNodeZkCache.refreshCache开始刷新缓存，刷新前缓存M节点=" + mEngineAddress + ",所有引擎list=" + allEngineAddressList);
        List<String> newAllEngineAddressList = new ArrayList<>();
        String newmEngineAddress = null;
        List<String> engineInfoList;
        try {
            engineInfoList = ZkUtil.getAllEngineInfo();
        } catch (Exception e) {
            //异常只记录日志，保留原有缓存
            log.error("FaceNodeZkCache.refreshCache刷新缓存异常", e);
            return;
        }
        for (String engineInfo : engineInfoList) {
            String[] splitArray = engineInfo.split(",");
            String ip = splitArray[0];
            // A record with fewer than eight comma-separated fields gets the default port and can
            // never become the M node.
            if (splitArray.length < 8) {
                newAllEngineAddressList.add("http://" + ip + ":" + ENGINE_DEFAULT_PORT);
                continue;
            }
            // Field 6 holds the port and field 7 the engine type. If several records are of type
            // M, the last one read wins.
            String port = splitArray[6];
            newAllEngineAddressList.add("http://" + ip + ":" + port);
            if (M_ENGINE_TYPE.equals(splitArray[7])) {
                newmEngineAddress = "http://" + ip + ":" + port;
            }
        }
        log.debug("FaceNodeZkCache.refreshCache完成刷新缓存，刷新后缓存M节点=" + newmEngineAddress + ",所有引擎list=" + newAllEngineAddressList);
        // Both fields change only after the loop. An empty listing from ZooKeeper empties the
        // cache.
        mEngineAddress = newmEngineAddress;
        allEngineAddressList = newAllEngineAddressList;
    }

    /**
     * description: 获取可用引擎地址信息，使用轮询方案分配引擎，若缓存为空，抛出异常<br>
     */
    public String getEngineAddress() {
        // The volatile list is read once, so the size check and get use the same list even if a
        // refresh swaps it meanwhile.
        List<String> addressList = allEngineAddressList;
        if (addressList.size() == 0) {
            log.error("FaceNodeZkCache.getEngineAddress当前zk引擎缓存为空，sdk从zookeeper获取引擎信息失败");
            throw new FaceOperationSdkException(ReturnCodeEnum.SDK_PROCESS_EXCEPTION, "sdk从zookeeper获取引擎信息失败");
        }
        //引擎列表可能在刷新后变短，下标取模防止越界
        String address = addressList.get(engineListIndex.get() % addressList.size());
        refreshEngineListIndex();
        return address;
    }

    /**
     * description: 获取当前引擎m管理节点地址，若缓存为空，抛出异常<br>
     */
    public String getMasterEngineAddress() {
        if (mEngineAddress == null) {
            log.error("FaceNodeZkCache.getMasterEngineAddress当前引擎M管理节点为空，sdk从zookeeper获取M引擎信息失败");
            throw new FaceOperationSdkException(ReturnCodeEnum.SDK_PROCESS_EXCEPTION, "sdk从zookeeper获取M引擎信息失败");
        }
        return mEngineAddress;
    }
}
