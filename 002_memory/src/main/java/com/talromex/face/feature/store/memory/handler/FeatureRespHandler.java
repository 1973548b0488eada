/*
 * Consumes Kafka messages carrying feature-extraction responses and forwards qualifying ones to
 * FaceFeatureRespHandler as parsed JSON. filterDataToString keeps only messages whose key is
 * ObjName=resp_feature_extract. handle then parses the body and checks for UUID and non-empty
 * USER_DATA. It passes the JSON on when the third underscore-separated UUID part is 1. Errors are
 * logged and never rethrown, so the consumer moves on.
 */
package com.talromex.face.feature.store.memory.handler;

import com.talromex.eap.kafka.MessageHandler;
import com.talromex.eap.util.StringUtil;
import com.talromex.face.feature.store.memory.comon.log.Logs;
import com.talromex.face.feature.store.memory.handler.kafka.FaceFeatureRespHandler;
import com.talromex.vplus.collect.core.constant.VplusModuleName;
import com.talromex.vplus.collect.core.log.BrokenLogger;
import com.talromex.vplus.collect.core.util.CommonUtil;

import java.io.UnsupportedEncodingException;

import kafka.message.MessageAndMetadata;

import net.sf.json.JSONObject;

public class FeatureRespHandler implements MessageHandler {

    private static final String FACE_DATA = "1";

    IHandler handler = new FaceFeatureRespHandler();

    @Override
    public void handle(MessageAndMetadata<byte[], byte[]> data) throws Exception {
        try {
            String content = filterDataToString(data);
            if (!StringUtil.isEmpty(content)) {
                JSONObject contentJson = JSONObject.fromObject(content);
                if (hasUuidAndExtendInfo(contentJson)) {
                    String uuid = contentJson.getString("UUID");
                    String[] uuidArray = uuid.split("_");
                    // A UUID of a_b_1 splits into three parts and is handed off; a_b has two parts
                    // and is skipped.
                    if (uuidArray.length > 2) {
                        Logs.commonLog.debug("feature extract response json = " + CommonUtil.generLogByMap(contentJson));
                        if (FACE_DATA.equals(uuidArray[2])) {
                            handler.handle(contentJson);
                        }
                    }
                }
                // 记录失败消息
                BrokenLogger.loggerEngineError(VplusModuleName.FEATURE_EXTRACE, contentJson);
            }
        } catch (Exception e) {
            // Invalid JSON and exceptions from the downstream handler both end here and are only
            // logged.
            Logs.errorLog.error("特征提取返回解析失败", e);
        }
    }

    /**
     * @Description:判断业务是否存在UUID和业务字段
     */
    private boolean hasUuidAndExtendInfo(JSONObject contentJson) {
        return contentJson.containsKey("UUID") && contentJson.containsKey("USER_DATA")
                && !StringUtil.isEmpty(contentJson.getString("USER_DATA"));
    }

    private String filterDataToString(MessageAndMetadata<byte[], byte[]> data) {
        // Stays empty for any other key, which handle treats as nothing to do.
        String content = "";
        String dataInfo = " topic:" + data.topic() + " , partition:" + data.partition() + " , offset:"
                + data.offset();
        try {
            // A null key throws here outside the encoding catch and is logged by handle instead.
            String key = new String(data.key(), "UTF-8");
            if ("ObjName=resp_feature_extract".equals(key)) {
                content = new String(data.message(), "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            Logs.errorLog.error("RegisterResultHandler.handle 消息转换异常" + dataInfo + " , error : "
                    + e.getMessage(),
                    e);
        }
        return content;
    }

}
