package cn.com.talvevo.ida.util.pki.jce;

import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Picks the JCA provider for the Jit* factories. "BC" means the full BouncyCastle provider: the
 * registered one on a plain JVM, or a private instance when none is registered or when running on
 * Android (isAndroid), whose built-in "BC" lacks most algorithms.
 */
public class JitJCEInterface {

    public static boolean isAndroid = false;

    private static Provider bc;

    static synchronized Provider provider(String name) throws NoSuchProviderException {
        if (name == null || BouncyCastleProvider.PROVIDER_NAME.equals(name)) {
            Provider registered = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
            if (!isAndroid && registered instanceof BouncyCastleProvider) {
                return registered;
            }
            if (bc == null) {
                bc = new BouncyCastleProvider();
            }
            return bc;
        }
        Provider p = Security.getProvider(name);
        if (p == null) {
            throw new NoSuchProviderException("no such provider: " + name);
        }
        return p;
    }
}
