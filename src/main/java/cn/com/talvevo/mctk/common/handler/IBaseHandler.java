package cn.com.talvevo.mctk.common.handler;

/**
 * A handler the client context can release on reset().
 */
public interface IBaseHandler {
	void finalizes();
}
