/*
 * Maps each face operation to a relative request path and builds a full engine URL from an engine
 * address, a slash and that path. The address comes from the FaceNodeZkCache singleton. Library
 * create, delete, register and unregister use the master engine address, and every other operation
 * uses the general engine address.
 */
package com.talromex.face.compare.sdk.common.constant.operation;

import com.talromex.face.compare.sdk.common.util.zookeeper.FaceNodeZkCache;

public enum FaceOperationEnum {
    //人脸库操作相关

    FACEDB_CREATE( "v2/face/createLib"),
    FACEDB_DELETE("v2/face/deleteLib"),
    FACEDB_REGISTER("v2/face/registerFace"),
    FACEDB_LOGOUT("v2/face/unregisterFace"),
    FACEDB_STATIC_ONE2N("v2/face/staticLibIdentify"),
    FACEDB_STATIC_M2N("v2/face/staticLibM2N"),
    FACEDB_STATIC_N2N("v2/face/staticLibN2N"),
    FACEDB_ISEXIST("v2/face/testLibExist"),

    //人脸1:1比对操作
    FACE_URL_ONE2ONE("v2/face/picIdentify121"),
    FACE_FEA_ONE2ONE("v2/face/feaIdentify121");

    FaceOperationEnum(String reqPath){
        this.reqPath = reqPath;
    }
    String reqPath;

    /**
     * The address is looked up on every call, so it follows whatever the cache holds at that
     * moment; for example, FACEDB_REGISTER yields the master address plus "/v2/face/registerFace".
     */
    public String getReqEngineUrl(){
        FaceNodeZkCache faceNodeZkCache = FaceNodeZkCache.getInstance();
        if(isManageLibOpt()){
            return faceNodeZkCache.getMasterEngineAddress()+"/"+reqPath;
        }
        return faceNodeZkCache.getEngineAddress()+"/"+reqPath;
    }

    /**
     * FACEDB_ISEXIST and the static-library queries are not listed here, so they go to the
     * non-master address.
     */
    private boolean isManageLibOpt(){
        return (this==FACEDB_CREATE)||
                (this==FACEDB_DELETE)||
                (this==FACEDB_REGISTER)||
                (this==FACEDB_LOGOUT);
    }
}
