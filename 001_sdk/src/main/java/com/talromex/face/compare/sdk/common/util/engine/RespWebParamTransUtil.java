/*
 * Turns an engine reply map into the CollisionResult returned to web callers. engineResp2WebResp
 * first copies STATUS_CODE and STATUS_DESC into the result's code and message. Only when the code
 * equals the success code does it switch on the operation and let one private helper fill the
 * result list. Helpers that read RESULT_INFO serialize it to JSON and parse it back, so it can be
 * walked as a JSONArray whatever list type the map held. Each SCORE fraction read is turned into
 * an integer percentage.
 */
package com.talromex.face.compare.sdk.common.util.engine;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.talromex.eap.util.StringUtil;
import com.talromex.face.compare.sdk.common.constant.ReturnCodeEnum;
import com.talromex.face.compare.sdk.common.constant.operation.FaceOperationEnum;
import com.talromex.face.compare.sdk.common.util.JsonUtils;
import com.talromex.face.compare.sdk.model.CollisionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @desc    返回页面的对象转换类
 */
public class RespWebParamTransUtil {

    /**
     * @desc    发送请求的返回结果对象转换  (通用: 人脸比对服务参数 -> HTTP请求参数)
     */
    public static CollisionResult engineResp2WebResp(Map<String, Object> engRespMap, FaceOperationEnum optEnum) {
        // STATUS_CODE must be a decimal integer string, or parseInt throws NumberFormatException
        // before any result is built.
        int code = Integer.parseInt(StringUtil.toString(engRespMap.get("STATUS_CODE")));
        CollisionResult collisionResult = new CollisionResult() {{
            String message = StringUtil.toString(engRespMap.get("STATUS_DESC"));
            this.setCode(code);
            this.setMessage(message);
        }};

        // Failed replies carry only code and message, with the list left unset. Successful replies
        // for operations outside the switch, such as FACEDB_CREATE or FACEDB_REGISTER, also come
        // back with no list.
        if (code != ReturnCodeEnum.SUCCESS.getCode()) return collisionResult;

        switch (optEnum) {
            case FACEDB_ISEXIST:
                collisionResult = addRespWebGroupIsExistInfo(engRespMap, collisionResult);
                break;
            case FACE_URL_ONE2ONE:
            case FACE_FEA_ONE2ONE:
                collisionResult = addRespWebFaceSimilarity(engRespMap, collisionResult);
                break;
            case FACEDB_STATIC_N2N:
                collisionResult = addRespWebFaceN2N(engRespMap, collisionResult);
                break;

            case FACEDB_STATIC_ONE2N:
                collisionResult = addRespWebFaceOne2N(engRespMap, collisionResult);
                break;

            case FACEDB_STATIC_M2N:
                collisionResult = addRespWebFaceM2N(engRespMap, collisionResult);
                break;
        }

       return collisionResult;
    }

    /**
    * @desc   查询人脸库是否存在 web页面请求返回值的对象转换
    */
    private static CollisionResult addRespWebGroupIsExistInfo(Map<String, Object> engRespMap, CollisionResult collisionResult) {
        // Only the exact string "1" counts as existing; any other value gives false. The answer is
        // wrapped in a one-element list.
        boolean isExist = "1".equals(StringUtil.toString(engRespMap.get("IS_EXIST")));

        List<Boolean> booleanList = new ArrayList<Boolean>() {{ add(isExist); }};
        collisionResult.setList(booleanList);
        return collisionResult;
    }

    /**
    * @desc   人脸比对 1:1 的返回结果转换 (1:1 人脸比对和 1:1 特征比对)
    */
    private static CollisionResult addRespWebFaceSimilarity(Map<String, Object> engRespMap, CollisionResult collisionResult) {
        float score = Float.parseFloat(StringUtil.toString(engRespMap.get("SCORE")));
        // The cast truncates rather than rounds: SCORE "0.923" gives 92.3, so similarity is 92.
        // The result list holds one map with SIMILARITY.
        int similarity =  (int)(score * 100);

        collisionResult.setList(new ArrayList<Map<String, Object>>() {{
            add(new HashMap<String, Object>() {{
                put("SIMILARITY", similarity);
            }});
        }});
        return collisionResult;
    }

    /**
      * @desc   人脸比对 N:N 返回结果的对象转换
    */
    private static CollisionResult addRespWebFaceN2N(Map<String, Object> engRespMap, CollisionResult collisionResult) {

        // RESULT_INFO is a list of groups, each a list of faces. For example,
        // [[{FACE_ID:"3"},{FACE_ID:"8"}],[{FACE_ID:"5"}]] becomes [[3,8],[5]]. Each FACE_ID must
        // parse as a long, or parseLong throws.
        JSONArray resultInfo = JSONArray.parseArray(JSONArray.toJSONString(engRespMap.get("RESULT_INFO")));
        List<List<Long>> allPersonIds = new ArrayList<>();
        resultInfo.forEach(faceArray -> {
            List<Long> onePersonIds = new ArrayList<>();
            JSONArray faceJsonArray = JSONArray.parseArray(JSONArray.toJSONString(faceArray));
            faceJsonArray.forEach(face -> {
                Map<String, Object> faceMap = JsonUtils.jsonStr2Map(StringUtil.toString(face));
                String faceId = StringUtil.toString(faceMap.get("FACE_ID"));
                onePersonIds.add(Long.parseLong(faceId));
            });
            allPersonIds.add(onePersonIds);
        });

        // All groups go into one map under PERSON_IDS, so the list has exactly one element.
        collisionResult.setList(new ArrayList<Map<String, Object>>() {{
            add(new HashMap<String, Object>() {{
                put("PERSON_IDS", allPersonIds);
            }});
        }});

        return collisionResult;
    }

    /**
      * @desc   人脸比对 1:N 返回结果的对象转换
    */
    private static CollisionResult addRespWebFaceOne2N(Map<String, Object> engRespMap, CollisionResult collisionResult) {
        // Each RESULT_INFO entry becomes {ID, SIMILARITY}, keeping engine order. ID keeps the
        // engine's FACE_ID value as it is, with no conversion.
        JSONArray resultInfo = JSONArray.parseArray(JSONArray.toJSONString(engRespMap.get("RESULT_INFO")));
        List<Map<String, Object>> listInCollision = new ArrayList<>();

        resultInfo.forEach(oneResult -> {
            Map<String, Object> resultMap = JsonUtils.jsonStr2Map(JSON.toJSONString(oneResult));
            float score = Float.parseFloat(StringUtil.toString(resultMap.get("SCORE")));
            int similarity =  (int)(score * 100);

            listInCollision.add(new HashMap<String, Object>() {{
                put("ID", resultMap.get("FACE_ID")); // FACE_ID 换ID, 原IMAGE_URL不要
                put("SIMILARITY", similarity);
            }});
        });

        collisionResult.setList(listInCollision);
        return collisionResult;
    }

    /**
     * @desc   人脸比对 M:N 返回结果的对象转换
    */
    private static CollisionResult addRespWebFaceM2N(Map<String, Object> engRespMap, CollisionResult collisionResult) {
        List<Map<String, Object>> collisionList = new ArrayList<>();

        // Each RESULT_INFO entry has a FACE_ID and a FACES array, and becomes {ID, LIST} with one
        // {ID, SIMILARITY} map per face. For example, FACES [{FACE_ID:4,SCORE:"0.905"}] gives LIST
        // [{ID:"4",SIMILARITY:90}].
        JSONArray resultInfo = JSONArray.parseArray(JSONArray.toJSONString(engRespMap.get("RESULT_INFO")));
        resultInfo.forEach(oneResult -> {
           Map<String, Object> resultMap = JsonUtils.jsonStr2Map(JSON.toJSONString(oneResult));
           List<Map<String, Object>> compMapList = new ArrayList<>();
           JSONArray faceJsonArray = JSONArray.parseArray(JSONArray.toJSONString(resultMap.get("FACES")));
           faceJsonArray.forEach(face -> {
               Map<String, Object> faceMap = JsonUtils.jsonStr2Map(StringUtil.toString(face));
               float score = Float.parseFloat(StringUtil.toString(faceMap.get("SCORE")));
               compMapList.add(new HashMap<String, Object>() {{
                   // Inner IDs are converted to strings, while the outer ID set below keeps the
                   // engine's value type.
                   put("ID", StringUtil.toString(faceMap.get("FACE_ID")));
                   put("SIMILARITY", (int)(score*100));
               }});
           });
            Map<String, Object> collisionListMap = new HashMap<>();
            collisionListMap.put("ID", resultMap.get("FACE_ID"));
            collisionListMap.put("LIST", compMapList);
            collisionList.add(collisionListMap);
        });

        collisionResult.setList(collisionList);
        return collisionResult;
    }
}
