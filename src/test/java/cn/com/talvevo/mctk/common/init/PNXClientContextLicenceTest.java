package cn.com.talvevo.mctk.common.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.talvevo.mctk.common.exception.PNXClientException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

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

	@Test
	public void initKeyStoreStopsAtTheLicenceCheck() throws Exception {
		server = new LicenceServer(0);
		System.setProperty("mctk.lic.host", "localhost");
		System.setProperty("mctk.lic.port", String.valueOf(server.getPort()));
		final PNXClientContext pnx = PNXClientContext.getInstance(RuntimeEnvironment.getApplication(), "");
		ExecutorService worker = Executors.newSingleThreadExecutor(); // the licence is never fetched on the main thread
		Future<PNXClientException> refused = worker.submit(new Callable<PNXClientException>() {
			@Override
			public PNXClientException call() {
				try {
					pnx.initKeyStore("SDKEY", "JITMODEL");
					return null;
				} catch (PNXClientException e) {
					return e;
				}
			}
		});
		PNXClientException e = refused.get();
		worker.shutdown();
		if (e == null) {
			fail("the key store opened without a licence");
		}
		assertEquals("C0400004", e.getErrorCode());
		assertTrue(e.getErrorDesc(), e.getErrorDesc().startsWith("no licence for device"));
		assertEquals(1, server.getRequests().size());
		assertTrue(server.getRequests().get(0).startsWith("/mctkService\n"));
		try {
			pnx.getHandlerType();
			fail("a key store handler was set");
		} catch (PNXClientException none) {
			assertEquals("C0000203", none.getErrorCode());
		}
	}
}
