/*
 * Thin static wrappers over fastjson that serialize objects to JSON and parse JSON into a given
 * class.
 */
package com.velnenix.gxq.ca.util;

import com.alibaba.fastjson.JSON;

public class JSONUtil {

    public static String toJSONString(Object object) {
        return JSON.toJSONString(object);
    }

    public static <T> T parseObject(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
