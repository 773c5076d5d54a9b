package cn.com.talvevo.mctk.common.init;

/**
 * Told by PNXClientContext when the key store is reset.
 */
public interface IObserver {
	void reset();

	void clearHandler();

	void clearSupport();
}
