/*
 * Carries the outcome of one SDK call: an int code, a message and an untyped list of results. Both
 * factories copy code and message from a ReturnCodeEnum and leave the list null, so callers fill
 * it afterwards with setList. toJson serializes all three fields through fastjson's getter-based
 * output.
 */
package com.talromex.face.compare.sdk.model;

import com.alibaba.fastjson.JSON;
import com.talromex.face.compare.sdk.common.constant.ReturnCodeEnum;

import java.util.List;

/**
 * description: 人脸比对SDK返回结果，code为0时list中为比对结果<br>
 */
public class CollisionResult {

    private int code;

    private String message;

    /**
     * Raw List whose elements vary by operation; the tests read booleans and maps from it.
     */
    private List list;

    public static CollisionResult getResultFromEnum(ReturnCodeEnum returnCodeEnum) {
        CollisionResult result = new CollisionResult();
        result.setCode(returnCodeEnum.getCode());
        result.setMessage(returnCodeEnum.getMessage());
        return result;
    }

    /**
     * The detail is appended after a comma, as in FaceOperationSdkException.
     */
    public static CollisionResult getResultFromEnum(ReturnCodeEnum returnCodeEnum, String additionalMsg) {
        CollisionResult result = getResultFromEnum(returnCodeEnum);
        // String concatenation turns a null additionalMsg into the text null after the comma.
        result.setMessage(returnCodeEnum.getMessage() + "," + additionalMsg);
        return result;
    }

    public String toJson() {
        return JSON.toJSONString(this);
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List getList() {
        return list;
    }

    public void setList(List list) {
        this.list = list;
    }
}
