package cn.com.valrevia.SKFService.util;

/**
 * Status-word helpers of the SKF tasks (isEndOf9000, delEndOf9000, getStatusCode, bytesToAscii).
 * The app already carries the same methods in com.velnenix.gxq.ca.common.BytesUtil; this name
 * reaches that one copy, so the two never drift apart.
 */
public class BytesUtil extends com.velnenix.gxq.ca.common.BytesUtil {
}
