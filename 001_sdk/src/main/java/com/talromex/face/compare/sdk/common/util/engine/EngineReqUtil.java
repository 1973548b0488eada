/*
 * Sends a request map to the comparison engine over HTTP POST and returns the reply map. reqEngine
 * first adds a fresh UUID entry and then delegates to HttpClientUtil.sendHttpPost. Any failure is
 * logged with the URL and the JSON form of the map, then rethrown unchanged. Connect timeouts,
 * socket timeouts and protocol errors get their own "engine did not respond" log text.
 */
package com.talromex.face.compare.sdk.common.util.engine;

import com.alibaba.fastjson.JSON;
import com.talromex.eap.EAP;
import com.talromex.face.compare.sdk.common.log.Logs;
import com.talromex.face.compare.sdk.common.util.HttpClientUtil;

import java.net.SocketTimeoutException;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.log4j.Logger;

public class EngineReqUtil {
    private static Logger log = Logs.sdkLog;

    public static Map<String, Object> reqEngine(String url, Map<String, Object> reqMap, int reqTimeOut) throws Exception {
        // 引擎处理业务一些参数的修改
        reqMap = reqMap2EngineMap(reqMap);

        try {
            return HttpClientUtil.sendHttpPost(url, reqMap, reqTimeOut);

        } catch (ConnectTimeoutException | SocketTimeoutException | ClientProtocolException e) {
            log.error("EngineReqUtil.reqEngine发送http请求失败，引擎没有响应，url = " + url + " , reqMap=" + JSON.toJSONString(reqMap), e);
            throw e;

        } catch (Exception e) {
            log.error("EngineReqUtil.reqEngine发送http请求失败，url = " + url + " , reqMap=" + JSON.toJSONString(reqMap), e);
            throw e;
        }
    }

    /**
     * Writes into the caller's own map and returns that same map. After the call, the caller's map
     * holds the new UUID, replacing any UUID it already had.
     */
    private static Map<String, Object> reqMap2EngineMap(Map<String, Object> reqMap) {
        reqMap.put("UUID", EAP.keyTool.getUUID());
        return reqMap;
    }
}
