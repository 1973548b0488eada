/*
 * Turns feature records into binary form and bulk-writes them to Elasticsearch indices split by a
 * four-character prefix of JGSK. handleCacheList maps each record in parallel, replacing DEVICE_ID
 * with its DeviceCache integer and prefixing the decoded FEATURE with the INFO_ID. indexAllByMonth
 * then groups the results and calls EsStoreUtil.indexAll once per group, using a client from
 * EAP.hotbigdata. main reads an INFO_ID back from such a byte prefix.
 */
package com.talromex.face.feature.store.memory.handler.cache;

import com.alibaba.fastjson.JSON;
import com.google.common.primitives.Bytes;
import com.google.common.primitives.Longs;
import com.talromex.eap.EAP;
import com.talromex.eap.index.SearchEngineException;
import com.talromex.eap.util.Base64;
import com.talromex.eap.util.StringUtil;
import com.talromex.face.feature.store.memory.cache.DeviceCache;
import com.talromex.face.feature.store.memory.cache.EsCache;
import com.talromex.face.feature.store.memory.comon.log.Logs;
import com.talromex.face.feature.store.memory.comon.util.es.EsStoreUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.elasticsearch.client.transport.TransportClient;

public class FaceFeatureEsStoreHandler extends EsCacheHandler {

    /**
     * Only these fields go into each document's source; INFO_ID is used as the document id
     * instead.
     */
    private static final String[] esDataKeys = { "JGSK", "DEVICE_ID", "FEATURE" };

    public FaceFeatureEsStoreHandler(EsCache.ESTable table) {
        super(table);
    }

    @Override
    public void handleCacheList(List<Map<String, Object>> esDataList) throws Exception {
        if (esDataList == null || esDataList.isEmpty()) {
            return;
        }
        // A record whose INFO_ID is not a whole number throws NumberFormatException, which ends
        // the whole call before any write.
        List<Map<String, Object>> memoryDatas = esDataList.parallelStream()
                .map(esData -> {
                    Map<String, Object> memoryMap = new HashMap<>();
                    String deviceId = StringUtil.toString(esData.get("DEVICE_ID"));
                    String deviceIdInt = StringUtil
                            .toString(DeviceCache.getInstance().getDeviceIdInt(deviceId));
                    String infoId = StringUtil.toString(esData.get("INFO_ID"));
                    long infoIdLong = Long.parseLong(infoId);
                    String feature = StringUtil.toString(esData.get("FEATURE"));
                    // Longs.toByteArray gives the id as 8 big-endian bytes, so a FEATURE decoding
                    // to N bytes yields N+8 bytes; INFO_ID 1 gives seven zero bytes then 01 ahead
                    // of the feature.
                    byte[] featureBytes = Bytes
                            .concat(Longs.toByteArray(infoIdLong), Base64.decode(feature));
                    memoryMap.put("INFO_ID", infoId);
                    memoryMap.put("JGSK", esData.get("JGSK"));
                    // DEVICE_ID holds the string form of the DeviceCache lookup rather than the
                    // incoming id.
                    memoryMap.put("DEVICE_ID", deviceIdInt);
                    memoryMap.put("FEATURE", featureBytes);
                    Logs.commonLog.debug("FaceFeatureEsStoreHandler.handleCacheList 特征数据数据：" + feature);
                    Logs.commonLog.debug("FaceFeatureEsStoreHandler.handleCacheList byte数据：" + JSON.toJSONString(memoryMap));
                    Logs.commonLog.debug("FaceFeatureEsStoreHandler.handleCacheList 数据长度：" + featureBytes.length);
                    return memoryMap;
                }).collect(Collectors.toList());
        indexAllByMonth("face_indice", "FACE_INFO", memoryDatas, "INFO_ID");
    }

    private static void indexAllByMonth(String indice, String tableName, List<Map<String, Object>> esDataList, String pkFieldName)
            throws SearchEngineException {
        Map<String, List<Map<String, Object>>> indiceMap = new HashMap<String, List<Map<String, Object>>>();
        for (Map<String, Object> esData : esDataList) {
            // Despite the name, the key is the first four characters: a JGSK of ABCD1234 lands in
            // face_indice_ABCD; a null JGSK becomes the text null, and one shorter than four
            // characters throws.
            String month = String.valueOf(esData.get("JGSK")).substring(0, 4);
            String indiceOfMonth = indice + "_" + month;
            List<Map<String, Object>> list;
            // Groups keep input order, so each index receives its records as they arrived.
            if (indiceMap.containsKey(indiceOfMonth)) {
                list = indiceMap.get(indiceOfMonth);
            } else {
                list = new ArrayList<Map<String, Object>>();
                indiceMap.put(indiceOfMonth, list);
            }
            list.add(esData);
        }

        indiceMap.forEach((indiceOfMonth, monthDatas) -> {
            Logs.commonLog.debug("FaceFeatureEsStoreHandler.indexToEsByMonth -> indice索引名称 = "
                    + indiceOfMonth + ",size = " + monthDatas.size());
            // A failure in one index's write is logged and the remaining groups still run.
            try {
                TransportClient client = (TransportClient) EAP.hotbigdata.getClient();
                EsStoreUtil.indexAll(client, indiceOfMonth, tableName, esDataKeys, monthDatas, pkFieldName);
            } catch (Exception e) {
                Logs.commonLog.error("FaceFeatureEsStoreHandler.indexToEsByMonth 数据写es失败", e);
            }
        });

    }

    public static void main(String[] args) {
        String feature = "EMxBvMl2Jb2nlqA9L9QcvuKavr1zbyw9Wa+7vPtc/b1c/5g9eduIPWF4DDs/XQq+aUAVvis+8b2u6Iq94XL1vdoQwL29FQg+/VEjPpmq8DyHz8u91xUxPT7hgr377nI96TSDvqWPyL0bjdY95HsSPeIZ8T24ko694k5lvSLJgb54xgW+4DI7PP29obucBMc9tCFVPSv5br2uu3a8zqznvU8w/L14cxI9h5bWPXRzkj0BJLg9Xo0vPSD1UjwdtUo8Xj8APhZ147ze5QW+12gPPDvHrz1adB6+2vlIPEyxAT6DkB69lFX+O/4mZby9Aga9g8fcvXoZlD2xtBm+E40/Pt6gCL4IoYW9UxONvc2Ztr3wFa670GB/PWa1y73+TvM8XC02PTXAlz34LOS8IsU4veMgPD1cm8g8cUutvAdlNT5c0As+vu3YuVye4r0UI0O8JauwvY+W6LxW9vO9c5mUPUKS2r23ACK+MIu6Ou0q4L2yzZ+997IZPlUY372m9nw7wZmNvAGbjL293fQ8yOpZvYQle71jowK+SmVIvv2jtr1tFwQ+kpKoPF1drj2VgBI+e1GCPdiyvb1bKmg9P+gjPQD/JrxO/Gw9/DolOxF5zbxITMC9DlVxPGv7Cb0xx4C9OaZAPJRfVDyaxLa8lzkaPEP1Lj0SIYa8UVHgvErJTTxW4AbDAACAPw==";
        long infoId = Long.parseLong("225302782420143744");
        // Appends the raw characters of the text, not its Base64 decoding; only the first 8 bytes
        // are read back, so the tail does not affect the output.
        byte[] featureBytes = Bytes.concat(Longs.toByteArray(infoId), feature.getBytes());
        ByteBuffer buffer = ByteBuffer.allocate(8);
        byte[] b = Arrays.copyOfRange(featureBytes, 0, 8);
        buffer.put(b, 0, b.length);
        // flip sets the position back to 0 so getLong reads the 8 copied bytes; ByteBuffer's
        // default big-endian order matches Longs.toByteArray and prints 225302782420143744.
        buffer.flip();
        System.out.println(buffer.getLong());
    }

}
