/*
 * Pairs each SDK result with a numeric code and a Chinese message: 0 for success, 11xx codes for
 * SDK-side failures, and 101 to 108 for library, resource, algorithm, picture and parameter
 * conditions.
 */
package com.talromex.face.compare.sdk.common.constant;

public enum ReturnCodeEnum {
    SUCCESS(0,"处理成功"),
    REQ_PARAM_ILLEGAL(1102,"请求参数不合法"),
    SDK_PROCESS_EXCEPTION(1105,"人脸比对SDK处理异常"),
    CONNECT_ENGINE_EXCEPTION(1108,"与引擎通信异常"),
    RESP_FACE_LIB_NOT_EXIST(101, "指定的静态库不存在"),
    RESP_NO_RESOURCE(102, "系统资源不足"),
    RESP_ALGO_ERROR(103, "算法内部异常"),
    RESP_FACE_LIB_DELETING(104, "静态库正在删除，查询中止"),
    RESP_FACE_LIB_CREATING(105, "静态库正在创建，查询中止"),
    RESP_PIC_URL_INVALID(106, "请求的图片不可访问"),
    RESP_FACE_LIB_IN_USING(107, "人脸库正在使用中，当前修改操作不允许执行，稍后再试"),
    RESP_PARAM_ERROR(108, "参数错误");
    /**
     * The code becomes FaceOperationSdkException's error code, and the message becomes its base
     * error text.
     */
    private int code;
    private String message;

    private ReturnCodeEnum(int code, String message){
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }

}
