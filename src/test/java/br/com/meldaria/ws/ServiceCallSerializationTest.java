package br.com.meldaria.ws;

import static br.com.meldaria.ws.BrokerServer.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import br.com.meldaria.ws.BrokerServer.Reply;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class ServiceCallSerializationTest {

	@Test
	void sameCallIdReplaysTheFirstResult() throws Exception {
		Reply first = xml("/test", "serviceName=test.counter&callID=pedido-1", "");
		Reply second = xml("/test", "serviceName=test.counter&callID=pedido-1", "");
		assertEquals(first.xml().getAttributeValue("transactionId"), second.xml().getAttributeValue("transactionId"));
		assertEquals(first.body().getAttributeValue("count"), second.body().getAttributeValue("count"));
	}

	@Test
	void simultaneousIdenticalCallsAreRefusedUnlessAllowed() throws Exception {
		xml("/test", "serviceName=HttpServiceBroker.getDate", ""); // one session for both calls
		assertEquals(Arrays.asList("1", "4"), twice("serviceName=test.slow"));
		assertEquals(Arrays.asList("1", "1"), twice("serviceName=test.slow&allowConcurrentCalls=true"));
	}

	@Test
	void aWaitingCallRunsWhenTheUncachedOneEnds() throws Exception {
		final ServiceCallSerialization serialization = new ServiceCallSerialization();
		final CountDownLatch running = new CountDownLatch(1);
		ExecutorService pool = Executors.newSingleThreadExecutor();
		pool.submit(() -> serialization.call("id-1", () -> {
			running.countDown();
			Thread.sleep(300);
			return null;
		}, false));
		running.await();
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> serialization.call("id-1", () -> null, true));
		pool.shutdown();
	}

	private static List<String> twice(final String query) throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(2);
		Callable<String> call = new Callable<String>() {
			public String call() throws Exception {
				return xml("/test", query, "<same/>").status();
			}
		};
		List<String> statuses = new ArrayList<String>();
		for (Future<String> f : pool.invokeAll(Arrays.asList(call, call))) {
			statuses.add(f.get());
		}
		pool.shutdown();
		Collections.sort(statuses);
		return statuses;
	}
}
