package cn.com.talvevo.android.ida.util.pki.keystore;

/**
 * Common type of the key stores a handler works on: the soft KeyStoreManager and the
 * HardCardManager over a card session.
 */
public abstract class StorageManager {
}
