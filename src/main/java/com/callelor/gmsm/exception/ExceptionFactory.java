/*
 * Turns any exception into an unchecked one, keeping the original as cause and its message.
 */
package com.callelor.gmsm.exception;

/**
 * 把受检异常包装成运行时异常，已是运行时异常的原样返回
 */
public class ExceptionFactory {

    public static RuntimeException wrapException(Exception e) {
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        return new RuntimeException(e.getMessage(), e);
    }
}
