/*
 * Posts a map as a UTF-8 JSON body to a URL and parses the JSON reply back into a map. Each call
 * builds its own request config and a fresh default HttpClient and sends one request. It reads the
 * whole response entity as a UTF-8 string, then closes both the response and the client before
 * returning. Timeouts and protocol errors are logged as engine communication failures and other
 * I/O errors as send failures; either way the original exception is rethrown unchanged.
 */
package com.talromex.face.compare.sdk.common.util;

import com.alibaba.fastjson.JSON;
import com.talromex.face.compare.sdk.common.log.Logs;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * HttpClient工具类
 */
public class HttpClientUtil {
    /** 基本参数，连接超时时间和从连接池获取连接的超时时间均为10s */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int CONNECT_REQUEST_TIMEOUT = 10000;
    private static Logger log = Logs.sdkLog;

    /**
     * 发送HTTP/HTTPS POST
     * 请求消息头：Content-Type=application/json，默认UTF-8字符集
     */
    public static Map<String, Object> sendHttpPost(String url,Map<String, Object> reqMap,int reqTimeOut) throws Exception {
        //构建请求配置信息，设置请求的连接超时时间、请求超时时间、socket读取超时时间
        RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT)
                .setConnectionRequestTimeout(CONNECT_REQUEST_TIMEOUT).setSocketTimeout(reqTimeOut * 1000).build();
        // The body is the fastjson serialization of reqMap. The socket read timeout set above is
        // reqTimeOut seconds times 1000, so 30 gives 30000 ms and 0 gives HttpClient's infinite
        // read wait.
        StringEntity stringEntity = new StringEntity(JSON.toJSONString(reqMap), "UTF-8");

        //设置请求参数编码
        stringEntity.setContentEncoding("UTF-8");
        //发送Json格式的数据请求
        stringEntity.setContentType("application/json");
        HttpPost httppost = new HttpPost(url);
        httppost.setConfig(requestConfig);
        httppost.setEntity(stringEntity);
        //创建httpClient对象
        CloseableHttpClient httpclient = HttpClients.createDefault();
        log.debug("HttpClientUtil->执行请求," + httppost.getURI() + " reqJson= " + JSON.toJSONString(reqMap));
        // try-with-resources closes the response first, and the finally block then closes the
        // client, including when an exception is rethrown.
        try (CloseableHttpResponse response = httpclient.execute(httppost)) {
            HttpEntity entity = response.getEntity();
            // The whole body is read into memory and the HTTP status is not inspected, so whatever
            // text returns goes straight to the JSON parser.
            String respStr = EntityUtils.toString(entity, "UTF-8");
            log.debug("HttpClientUtil->收到请求返回的结果" + respStr);
            return JsonUtils.jsonStr2Map(respStr);
        } catch (ConnectTimeoutException | SocketTimeoutException | ClientProtocolException e) {
            log.error("HttpClientUtil->连接服务端超时，与引擎通信异常", e);
            throw e;
        } catch (IOException e) {
            log.error("HttpClientUtil->SDK发送http请求异常", e);
            throw e;
        } finally {
            //释放资源
            httpclient.close();
        }
    }
}
