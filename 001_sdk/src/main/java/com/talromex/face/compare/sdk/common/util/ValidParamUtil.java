/*
 * Assertion helpers that signal failure only by throwing. A missing or null key gives
 * NullPointerException from Preconditions, and an empty string gives IllegalArgumentException. A
 * wrong type gives ClassCastException, or NumberFormatException for floats. Each typed check first
 * runs the key-existence check over all keys.
 */
package com.talromex.face.compare.sdk.common.util;

import com.google.common.base.Preconditions;
import com.talromex.eap.util.StringUtil;

import java.util.Map;

/**
 * 参数校验方法
 */
public class ValidParamUtil {
    /**
     * 验证参数是否为 Int类型
     * @param keys
     * @param paramMap Integer类型的Key,才能是非空且正确的数据类型
     */
    public static void assertMapContainInt(String[] keys, Map<String, Object> paramMap){
        assertMapKeyExist(keys,paramMap);
        for (String key : keys) {
            // The unboxing cast is the check itself; a Long or String value throws
            // ClassCastException.
            int i = (Integer) paramMap.get(key);
        }
    }

    /**
     * 验证参数是否为 Float类型
     * @param keys
     * @param paramMap Float类型的Key,才能是非空且正确的数据类型
     */
    public static void assertMapContainFloat(String[] keys, Map<String, Object> paramMap){
        assertMapKeyExist(keys,paramMap);
        for (String key : keys) {
            String floatStr =StringUtil.toString(paramMap.get(key));
            // The parsed value is discarded; only a parse failure matters.
            Float.parseFloat(floatStr);
        }
    }


    /**
     * 验证参数是否为非空字符串
     * @param keys
     * @param paramMap String类型的Key,才能是非空
     */
    public static void assertMapContainString(String[] keys, Map<String, Object> paramMap){
        assertMapKeyExist(keys,paramMap);
        for (String key : keys) {
            String value = (String)paramMap.get(key);
            // A non-String value has already failed at the cast above, before this emptiness check
            // runs.
            Preconditions.checkArgument(!StringUtil.isEmpty(value));
        }
    }

    /**
     * 验证参数的Key值是否存在
     * @param keys
     * @param paramMap
     */
    public static void assertMapKeyExist(String[] keys, Map<String, Object> paramMap) {
        for (String key : keys) {
            // The loop stops at the first missing key, so the message names only that one.
            Preconditions.checkNotNull(paramMap.get(key),",字段名："+key+"字段参数缺失");
        }
    }

}
