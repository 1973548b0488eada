/*
 * Command-line entry: args[0] names a FaceOperationEnum constant, and the optional args[1] is a
 * JSON parameter object (default {}). It runs the operation through FaceOperationManager and
 * prints the result as JSON.
 */
package com.talromex.face.examples;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talromex.face.compare.sdk.common.constant.operation.FaceOperationEnum;
import com.talromex.face.compare.sdk.model.CollisionResult;
import com.talromex.face.compare.sdk.service.manage.FaceOperationManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SDK调用示例：FaceSdkExample 操作名 参数JSON，打印返回结果JSON
 */
public class FaceSdkExample {

    public static void main(String[] args) {
        FaceOperationEnum operation = FaceOperationEnum.valueOf(args[0]);
        JSONObject params = JSON.parseObject(args.length > 1 ? args[1] : "{}");
        // 注册人脸时features的key为Long类型的人脸id
        if (params.get("features") instanceof Map) {
            Map<Long, String> features = new LinkedHashMap<>();
            // LinkedHashMap keeps the ids in input order. Long.valueOf throws
            // NumberFormatException on an id that is not numeric.
            params.getJSONObject("features").forEach((id, feature) -> features.put(Long.valueOf(id), (String) feature));
            params.put("features", features);
        }
        CollisionResult result = FaceOperationManager.runOperation(params, operation);
        System.out.println(result.toJson());
        System.exit(0);
    }
}
