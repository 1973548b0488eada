/*
 * Parses a JSON object string into a raw Map using fastjson's parseObject.
 */
package com.talromex.face.compare.sdk.common.util;

import com.alibaba.fastjson.JSON;

import java.util.Map;

public class JsonUtils {
    public static Map<String,Object> jsonStr2Map(String json){
       return JSON.parseObject(json,Map.class);
    }
}
