/*
 * Runtime exception that carries a numeric error code and a message, usually taken from a
 * ReturnCodeEnum. Every constructor ends in one of two base constructors, which store both fields
 * and log at error level, with the cause when one is given. The logging happens at creation, so an
 * instance is logged even if it is never thrown. The enum-based constructors append any extra
 * message after a comma.
 */
package com.talromex.face.compare.sdk.common.exception;

import com.talromex.face.compare.sdk.common.constant.ReturnCodeEnum;
import com.talromex.face.compare.sdk.common.log.Logs;

import org.apache.log4j.Logger;

/**
 * @Description 人脸比对SDK操作异常，创建时记录错误日志
 */
public class FaceOperationSdkException extends RuntimeException{
    private Integer errorCode;
    private String errorMessage;
    /**
     * This instance field initializer runs before the constructor bodies, so the log calls in them
     * can already use the logger.
     */
    private Logger log = Logs.sdkLog;

    public  FaceOperationSdkException(Integer errorCode, String errorMessage){
        super(errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        // toString here calls the overridden method below, which reads the two fields set just
        // above.
        log.error("SurveilSdkException->" + toString());
    }

    public  FaceOperationSdkException(ReturnCodeEnum returnCodeEnum){
        this(returnCodeEnum.getCode(),returnCodeEnum.getMessage());
    }
    public  FaceOperationSdkException(ReturnCodeEnum returnCodeEnum, String additionalMsg){
        // For example, REQ_PARAM_ILLEGAL with "libraryId" gives code 1102 and the message
        // "请求参数不合法,libraryId".
        this(returnCodeEnum.getCode(),returnCodeEnum.getMessage()+","+additionalMsg);
    }

    public  FaceOperationSdkException(Integer errorCode, String errorMessage, Throwable cause){
        super(errorMessage,cause);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        log.error("SurveilSdkException->" + toString(), cause);
    }

    public  FaceOperationSdkException(ReturnCodeEnum returnCodeEnum, Throwable cause){
        this(returnCodeEnum.getCode(),returnCodeEnum.getMessage(),cause);
    }
    public  FaceOperationSdkException(ReturnCodeEnum returnCodeEnum, String additionalMsg,Throwable cause){
        this(returnCodeEnum.getCode(),returnCodeEnum.getMessage()+","+additionalMsg,cause);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "FaceOperationSdkException{" +
                "errorCode=" + errorCode +
                ", errorMessage='" + errorMessage + '\'' +
                '}';
    }
}
