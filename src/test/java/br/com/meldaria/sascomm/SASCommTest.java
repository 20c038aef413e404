package br.com.meldaria.sascomm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.sasserver.RefusingSasServerComm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** SASComm as a caller uses it, over the licence-server stand-in that always refuses. */
class SASCommTest {

	/** The refusing stand-in, noting the calls handed on to it after registration. */
	static class Recorder extends RefusingSasServerComm {
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		final CountDownLatch replayed = new CountDownLatch(3);

		private void note(String call) {
			calls.add(call);
			replayed.countDown();
		}

		@Override
		public void resourceClosed(String resourceId, String sessionId) {
			note("resourceClosed " + resourceId + " " + sessionId);
		}

		@Override
		public void sessionTerminated(String sessionId) {
			note("sessionTerminated " + sessionId);
		}

		@Override
		public void setSkwVersion(String skwVersion) {
			note("setSkwVersion " + skwVersion);
		}
	}

	@AfterEach
	void unregister() {
		SASComm.unRegisterInstance();
	}

	@Test
	void initWithResolverPutsTheV3ClientOnTheServer() throws Exception {
		SASComm.init(() -> Collections.singletonList(new SASComm.SASAddress("127.0.0.1", 0)));

		assertTrue(SASComm.isInitiated());
		assertFalse(SASComm.isV4());
		assertEquals("127.0.0.1:0", SASComm.getCurrentAddress());
		assertTrue(SASComm.isBlocked());
		assertFalse(SASComm.checkValidity("10", "Financeiro"));
	}

	@Test
	void everyGateRefuses() throws Exception {
		SASComm.registerInstance(new RefusingSasServerComm());

		assertFalse(SASComm.checkValidity("10", "Financeiro"));
		assertFalse(SASComm.isOperational());
		assertThrows(SASCommGeneralException.class,
				() -> SASComm.resourceOpened("10", "s1", "Financeiro", "db", "4.1", "digest"));
		assertThrows(SASCommGeneralException.class, SASComm::checkInitialization);
		SASComm.resourceClosed("10", "s1");
		SASComm.sessionTerminated("s1", true);
	}

	@Test
	void withoutServerOpeningThrowsAndCallsWaitForRegistration() throws Exception {
		assertFalse(SASComm.isInitiated());
		assertThrows(SASCommGeneralException.class,
				() -> SASComm.resourceOpened("20", "s2", "Estoque", "db", "4.1", "digest"));
		SASComm.resourceClosed("20", "s2");
		SASComm.sessionTerminated("s2");
		SASComm.setSkwVersion("4.1");

		Recorder server = new Recorder();
		SASComm.registerInstance(server);

		assertTrue(server.replayed.await(5, TimeUnit.SECONDS));
		assertEquals(Arrays.asList("resourceClosed 20 s2", "sessionTerminated s2", "setSkwVersion 4.1"), server.calls);
		assertFalse(SASComm.checkValidity("20", "Estoque"));
	}

	/** Answers are cached under hidden (blank) keys; none of them outlives the server. */
	@Test
	void checksStillRefuseOnceTheServerIsUnregistered() throws Exception {
		SASComm.registerInstance(new RefusingSasServerComm());
		assertTrue(SASComm.isBlocked());
		SASComm.unRegisterInstance();

		assertFalse(SASComm.isOperational() || SASComm.isActive() || SASComm.isConnectionOK() || SASComm.validaLicencaEmpresa());
		assertFalse(SASComm.checkValidity("10", "Financeiro"));
		assertNull(SASComm.getId());
	}
}
