/*
 * Thin static wrappers that hand JSON serialization and typed parsing straight to fastjson's JSON
 * class.
 */
package com.dalroza.softsdk.control;

import com.alibaba.fastjson.JSON;

public class JSONUtil {
    public static String toJSONString(Object object){
        return JSON.toJSONString(object);
    }

    public static <T> T parseObject(String json, Class<T> clazz){
        return JSON.parseObject(json,clazz);
    }

}
