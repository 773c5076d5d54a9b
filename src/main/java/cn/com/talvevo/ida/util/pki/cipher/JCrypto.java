package cn.com.talvevo.ida.util.pki.cipher;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.PKIToolConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * The registry of crypto libraries. initialize(name, tag) makes a library ready; with a tag, its
 * settings are read from that section of pkitool.ini (PKIToolConfig.LoadOpt). openSession(name)
 * gives a Session of the library (a library not yet initialized is initialized without a tag);
 * finalize(name, tag) releases it.
 * Library names: "JSOFT_LIB" (the soft engine JSoftLib), "JSOFTJNI_LIB" (JSoftJNILib), "JSDF_LIB"
 * (JSDFLib) and "JHARD_ANDROID" (the Android card library JExtCardLib). The classes are loaded by
 * name, so a library whose class is not in the build is reported as unsupported.
 */
public class JCrypto {

    public static final String JSOFT_LIB = "JSOFT_LIB";
    public static final String JSOFTJNI_LIB = "JSOFTJNI_LIB";
    public static final String JSDF_LIB = "JSDF_LIB";
    public static final String JHARD_ANDROID = "JHARD_ANDROID";

    private static final Map<String, String> LIBRARIES = new HashMap<String, String>();

    static {
        LIBRARIES.put(JSOFT_LIB, "cn.com.talvevo.ida.util.pki.cipher.lib.JSoftLib");
        LIBRARIES.put(JSOFTJNI_LIB, "cn.com.talvevo.ida.util.pki.cipher.lib.JSoftJNILib");
        LIBRARIES.put(JSDF_LIB, "cn.com.talvevo.ida.util.pki.cipher.lib.JSDFLib");
        LIBRARIES.put(JHARD_ANDROID, "cn.com.talvevo.android.ida.util.pki.cipher.lib.JExtCardLib");
    }

    private static JCrypto instance;

    /** Libraries initialized, with the settings read for them (null when no tag was given). */
    private final Map<String, PKIToolConfig> initialized = new HashMap<String, PKIToolConfig>();

    private JCrypto() {
    }

    public static synchronized JCrypto getInstance() {
        if (instance == null) {
            instance = new JCrypto();
        }
        return instance;
    }

    /**
     * Makes the library ready. A second call for a library already initialized keeps the first
     * settings unless a tag is given.
     */
    public synchronized boolean initialize(String libName, String tag) throws PKIException {
        libraryClass(libName);
        if (initialized.containsKey(libName) && tag == null) {
            return true;
        }
        PKIToolConfig config = null;
        if (tag != null) {
            config = new PKIToolConfig();
            config.LoadOpt(tag);
        }
        initialized.put(libName, config);
        return true;
    }

    public Session openSession(String libName) throws PKIException {
        return openSession(libName, null);
    }

    /** A new Session of the library, carrying the settings of its initialize (or of tag when given). */
    public synchronized Session openSession(String libName, String tag) throws PKIException {
        Class<?> cls = libraryClass(libName);
        if (!initialized.containsKey(libName) || tag != null) {
            initialize(libName, tag);
        }
        Session session;
        try {
            session = (Session) cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new PKIException("8100", "Failed to open a session of " + libName, e);
        }
        session.setCfgTag(initialized.get(libName));
        return session;
    }

    /** Releases the library; false when it was not initialized. */
    public synchronized boolean finalize(String libName, String tag) {
        if (!initialized.containsKey(libName)) {
            return false;
        }
        initialized.remove(libName);
        return true;
    }

    private static Class<?> libraryClass(String libName) throws PKIException {
        String className = libName == null ? null : LIBRARIES.get(libName);
        if (className == null) {
            throw new PKIException("8100", "Unsupported crypto library " + libName);
        }
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException | LinkageError e) {
            throw new PKIException("8100", "Crypto library " + libName + " is not available", e);
        }
    }
}
