/*
 * Checks that a parameter map holds the fields an operation needs and reports the result as a
 * boolean instead of throwing. For each FaceOperationEnum value, the switch picks which keys must
 * be non-empty Strings, which must be Integers, and which only need to be non-null, and hands each
 * check to ValidParamUtil. Any exception from those checks is logged at debug level and turned
 * into false, whether it is a missing key, an empty string or a failed cast. Callers therefore get
 * no detail on which field failed beyond the debug log.
 */
package com.talromex.face.compare.sdk.common.constant.operation;

import com.talromex.face.compare.sdk.common.log.Logs;
import com.talromex.face.compare.sdk.common.util.ValidParamUtil;

import java.util.Map;

import org.apache.log4j.Logger;

public class FaceOperationValidUtil {
    private static Logger log = Logs.sdkLog;
    /**
     * A null param map or a null optEnum throws NullPointerException inside the try, so both
     * simply return false.
     */
    public  static boolean validParam(Map<String, Object> param, FaceOperationEnum optEnum){
        try {
            switch (optEnum){
                case FACEDB_CREATE:
                case FACEDB_DELETE:
                    ValidParamUtil.assertMapContainString(new String[]{"libraryId"}, param);
                    break;
                case FACEDB_ISEXIST:
                    ValidParamUtil.assertMapContainString(new String[]{"libraryId"}, param);
                    break;
                case FACEDB_REGISTER:
                    ValidParamUtil.assertMapContainString(new String[]{"libraryId"}, param);
                    // features only has to be non-null; its type is never checked.
                    ValidParamUtil.assertMapKeyExist(new String[]{"features"}, param);
                    break;
                case FACEDB_LOGOUT:
                    // ids must be a single non-empty String, not a collection, or the String cast
                    // fails.
                    ValidParamUtil.assertMapContainString(new String[]{"libraryId", "ids"}, param);
                    break;
                case FACE_URL_ONE2ONE:
                    ValidParamUtil.assertMapContainString(new String[]{"urlFrom", "urlTo"}, param);
                    break;
                case FACE_FEA_ONE2ONE:
                    ValidParamUtil.assertMapContainString(new String[]{"featureFrom", "featureTo"}, param);
                    break;
                case FACEDB_STATIC_N2N:
                    ValidParamUtil.assertMapContainString(new String[]{"libraryId"}, param);
                    ValidParamUtil.assertMapContainInt(new String[]{"similarity"}, param);
                    break;
                case FACEDB_STATIC_ONE2N:
                    ValidParamUtil.assertMapContainString(new String[]{"libraryId", "feature"}, param);
                    ValidParamUtil.assertMapContainInt(new String[]{"similarity", "topN"}, param);
                    break;
                case FACEDB_STATIC_M2N:
                    // libraryIds is checked as one non-empty String; similarity, topN and eachTopN
                    // must all be Integer instances, so a Long 80 or the text "80" fails the cast
                    // and yields false.
                    ValidParamUtil.assertMapContainString(new String[]{"libraryIds"}, param);
                    ValidParamUtil.assertMapContainInt(new String[]{"similarity", "topN", "eachTopN"}, param);
                    break;
            }
            // Every enum value has a case above, so reaching this line means all checks for that
            // operation passed.
            return true;
        } catch (Exception e) {
            log.debug("FaceOperationValidUtil.validParam参数校验不通过", e);
            return false;
        }
    }
}
