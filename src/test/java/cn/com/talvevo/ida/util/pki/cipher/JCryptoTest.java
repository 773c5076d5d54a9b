/*
 * Covers JCrypto's library registry: initializing JSOFT_LIB with a tag loads that section of the
 * ini file named by the PKIToolConfig system property, and sessions carry it as their config;
 * finalizing with the same tag drops it; and opening an unknown library raises a PKIException with
 * a fixed code. The property is restored in finally so later tests see its previous value.
 */
package cn.com.talvevo.ida.util.pki.cipher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.PKIToolConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** The library registry: settings from pkitool.ini by tag, and unknown library names. */
public class JCryptoTest {

    @Test
    public void initializeWithTagReadsThatSectionOfPkitoolIni() throws Exception {
        File ini = File.createTempFile("pkitool", ".ini");
        ini.deleteOnExit();
        Files.write(ini.toPath(), ("[PKITOOL]\nsupportStream=false\nVerifyP10Signature=true\nJNIUse=JNI2\n")
                .getBytes(StandardCharsets.UTF_8));
        String old = System.getProperty("PKIToolConfig");
        // The property must point at the temporary file before initialize reads the configuration.
        System.setProperty("PKIToolConfig", ini.getPath());
        try {
            JCrypto jcrypto = JCrypto.getInstance();
            jcrypto.initialize("JSOFT_LIB", "PKITOOL");
            Session session = jcrypto.openSession("JSOFT_LIB");
            PKIToolConfig cfg = session.getCfgTag();
            assertFalse(cfg.isSupportStream());
            assertTrue(cfg.isVerifyP10Signature());
            assertEquals("JNI2", cfg.getJniUse());

            assertTrue(jcrypto.finalize("JSOFT_LIB", "PKITOOL"));
            // A second finalize of the same library and tag returns false, and a session opened
            // afterwards has no config.
            assertFalse(jcrypto.finalize("JSOFT_LIB", "PKITOOL"));
            assertNull(jcrypto.openSession("JSOFT_LIB").getCfgTag());
        } finally {
            if (old == null) {
                System.clearProperty("PKIToolConfig");
            } else {
                System.setProperty("PKIToolConfig", old);
            }
        }
    }

    @Test
    public void unknownLibraryIsRefused() throws Exception {
        try {
            // The library was never initialized, and openSession refuses it with code "8100".
            JCrypto.getInstance().openSession("JSJY05B_LIB", "111111");
            fail();
        } catch (PKIException expected) {
            assertEquals("8100", expected.getErrCode());
        }
    }
}
