/*
 * Checks that PNXClientContext.initKeyStore("SDKEY", "JITMODEL") refuses to open the key store in
 * three situations, each with its own error code. These are a call on the main thread, a locally
 * written licence file, and a licence server that has no licence to give. The worker helper runs
 * initKeyStore on another thread and hands back the exception instead of throwing it, so the test
 * can inspect the code. tearDown stops any server and clears the host and port properties so later
 * tests do not reach it.
 */
package cn.com.talvevo.mctk.common.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import cn.com.talvevo.android.ida.util.pki.util.DevUtil;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.lincense.bean.Lic;
import cn.com.talvevo.mctk.lincense.util.AsniUtil;
import cn.com.talvevo.mctk.lincense.util.LicUtil;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import example.licence.LicenceServer;

/**
 * The app's soft certificate path opens the key store with initKeyStore("SDKEY", "JITMODEL");
 * the licence check in front of it refuses (there is no licence and the licence server refuses).
 */
@RunWith(RobolectricTestRunner.class)
public class PNXClientContextLicenceTest {
	private LicenceServer server;

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
		System.clearProperty("mctk.lic.host");
		System.clearProperty("mctk.lic.port");
	}

	/**
	 * Blocks on get() until the worker finishes. A PNXClientException comes back as the return
	 * value, and null means the key store opened; any other failure surfaces from get() as
	 * ExecutionException.
	 */
	private static PNXClientException initOnWorker(final PNXClientContext pnx) throws Exception {
		ExecutorService worker = Executors.newSingleThreadExecutor();
		try {
			return worker.submit(new Callable<PNXClientException>() {
				@Override
				public PNXClientException call() {
					try {
						pnx.initKeyStore("SDKEY", "JITMODEL");
						return null;
					} catch (PNXClientException e) {
						return e;
					}
				}
			}).get();
		} finally {
			// Shut down in finally so the executor's thread ends even when get() throws.
			worker.shutdown();
		}
	}

	@Test
	public void onTheMainThreadTheLicenceIsNotFetchedAndTheKeyStoreStaysShut() {
		PNXClientContext pnx = PNXClientContext.getInstance(RuntimeEnvironment.getApplication(), "");
		try {
			pnx.initKeyStore("SDKEY", "JITMODEL");
			fail("the key store opened without a licence");
		} catch (PNXClientException e) {
			// The code expected when initKeyStore is called directly on the test's main thread.
			assertEquals("C0400015", e.getErrorCode());
		}
	}

	@Test
	public void aLicenceFileCannotBeCheckedWithoutTheIssuersCertificate() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Lic lic = new Lic();
		lic.setHardId(DevUtil.getDevIDFilter(ctx));
		lic.setSignature("c2lnbmF0dXJl");
		// Writes a licence file bound to this device's filtered id and carrying the signature
		// string set above.
		AsniUtil.createAsniFile(lic, ctx);
		try {
			PNXClientException e = initOnWorker(PNXClientContext.getInstance(ctx, ""));
			if (e == null) {
				fail("the key store opened with a licence file nobody signed");
			}
			assertEquals("C0400008", e.getErrorCode());
		} finally {
			// Deleted in finally so the file cannot reach a later test's licence check.
			LicUtil.licFile(ctx).delete();
		}
	}

	@Test
	public void initKeyStoreStopsAtTheLicenceCheck() throws Exception {
		// Port 0 lets the server pick a free port, and the two properties tell the licence check
		// where to connect.
		server = new LicenceServer(0);
		System.setProperty("mctk.lic.host", "localhost");
		System.setProperty("mctk.lic.port", String.valueOf(server.getPort()));
		PNXClientContext pnx = PNXClientContext.getInstance(RuntimeEnvironment.getApplication(), "");
		PNXClientException e = initOnWorker(pnx); // the licence is never fetched on the main thread
		if (e == null) {
			fail("the key store opened without a licence");
		}
		assertEquals("C0400004", e.getErrorCode());
		assertTrue(e.getErrorDesc(), e.getErrorDesc().startsWith("no licence for device"));
		// Exactly one request reached the server, and its text begins with the path line
		// "/mctkService".
		assertEquals(1, server.getRequests().size());
		assertTrue(server.getRequests().get(0).startsWith("/mctkService\n"));
		try {
			// After the refusal no handler type is set, so asking for it throws with C0000203.
			pnx.getHandlerType();
			fail("a key store handler was set");
		} catch (PNXClientException none) {
			assertEquals("C0000203", none.getErrorCode());
		}
	}
}
