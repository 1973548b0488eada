/*
 * Entry point for face operations. It validates the caller's map for the given operation, converts
 * it into engine request parameters, sends it to the engine URL the operation supplies, and turns
 * the engine reply into a CollisionResult. Invalid input returns a REQ_PARAM_ILLEGAL result. An
 * exception while resolving the URL, calling the engine or converting its reply returns an
 * SDK_PROCESS_EXCEPTION result.
 */
package com.talromex.face.compare.sdk.service.manage;

import com.alibaba.fastjson.JSON;
import com.talromex.face.compare.sdk.common.constant.ReturnCodeEnum;
import com.talromex.face.compare.sdk.common.constant.operation.FaceOperationEnum;
import com.talromex.face.compare.sdk.common.constant.operation.FaceOperationValidUtil;
import com.talromex.face.compare.sdk.common.log.Logs;
import com.talromex.face.compare.sdk.common.util.engine.EngineReqUtil;
import com.talromex.face.compare.sdk.common.util.engine.ReqEngParamTransUtil;
import com.talromex.face.compare.sdk.common.util.engine.RespWebParamTransUtil;
import com.talromex.face.compare.sdk.model.CollisionResult;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * description: 主操作处理<br>
 */
public class FaceOperationManager {

    //默认等待引擎返回的超时时间
    private static final int DEFAULT_TIMEOUT = 15;

    private static Logger log = Logs.sdkLog;

    /**
     * description: 人脸操作总入口，根据传入的枚举和参数请求引擎，返回处理结果<br>
     */
    public static CollisionResult runOperation(Map<String, Object> webReqMap, FaceOperationEnum optEnum, int timeOut) {
        log.debug("FaceOperationManager.runOperation收到请求，请求参数" + JSON.toJSONString(webReqMap));
        //接口参数校验
        if (!FaceOperationValidUtil.validParam(webReqMap, optEnum)) {
            log.warn("FaceOperationManager.runOperation参数不合法");
            // This returns before any engine address is resolved or any request is sent.
            return CollisionResult.getResultFromEnum(ReturnCodeEnum.REQ_PARAM_ILLEGAL);
        }
        //接口封装参数转换，用户传入参数转引擎请求参数
        Map<String, Object> engReqMap = ReqEngParamTransUtil.webReq2EngineReq(webReqMap, optEnum);
        // The engine request map is built before the try, so only the URL lookup, the engine call
        // and the reply conversion are caught here.
        try {
            //获取引擎的url地址
            String reqUrl = optEnum.getReqEngineUrl();
            //请求引擎接口，获取引擎返回信息
            Map<String, Object> engineRespMap = EngineReqUtil.reqEngine(reqUrl, engReqMap, timeOut);
            //引擎返回结果转sdk接口返回对象
            CollisionResult result = RespWebParamTransUtil.engineResp2WebResp(engineRespMap, optEnum);
            log.debug("FaceOperationManager.runOperation调用结果:" + result.toJson());
            return result;
        } catch (Exception e) {
            log.error("FaceOperationManager.runOperation引擎处理异常", e);
            return CollisionResult.getResultFromEnum(ReturnCodeEnum.SDK_PROCESS_EXCEPTION, "SDK处理异常，获取zk的配置失败");
        }
    }

    /**
     * Uses the default timeout of 15, whose unit is decided by EngineReqUtil.reqEngine.
     */
    public static CollisionResult runOperation(Map<String, Object> param, FaceOperationEnum operationEnum) {
        return runOperation(param, operationEnum, DEFAULT_TIMEOUT);
    }
}
