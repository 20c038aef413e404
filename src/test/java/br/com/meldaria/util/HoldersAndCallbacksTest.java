package br.com.meldaria.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import br.com.meldaria.util.concurrent.LazyConcurrentHashMap;
import br.com.meldaria.util.concurrent.LazyReference;
import br.com.meldaria.util.cube.DateGrouping;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.message.Message;
import com.meldaria.util.message.MessageBroadcaster;

import org.junit.jupiter.api.Test;

class HoldersAndCallbacksTest {

	@Test
	void lazyHoldersCreateOncePerKey() {
		LazyReference<ArrayList> ref = LazyReference.build(ArrayList.class);
		assertSame(ref.get(), ref.get());
		Object first = ref.get();
		ref.reset();
		assertNotSame(first, ref.get());
		LazyConcurrentHashMap<String, StringBuilder> map = LazyConcurrentHashMap.build(StringBuilder.class);
		assertSame(map.getOrCreate("a"), map.getOrCreate("a", () -> new StringBuilder("other")));
		assertEquals("b", map.getOrCreate("b", () -> new StringBuilder("b")).toString());
		assertEquals(2, map.size());
		assertEquals(DateGrouping.MES, DateGrouping.getDateGroupingByType("Mês"));
		assertEquals(" truncMonth", DateGrouping.MES.getGroupingFunction());
		assertEquals(6, DateGrouping.toArray().length);
	}

	@Test
	void troubleshootingCodesFollowTheCauseChainOfTheThread() {
		SKError.initContext();
		IllegalStateException cause = new IllegalStateException("x");
		SKError.registry(TSLevel.ERROR, "TS-01", cause);
		assertEquals("TS-01", SKError.getInfo(new RuntimeException(cause)).getCode());
		assertNull(SKError.getInfo(new RuntimeException("other")));
		SKError.release();
		assertNull(SKError.getInfo(cause));
	}

	@Test
	@SuppressWarnings("unchecked")
	void callbacksKeepOneProxyWhileTheDelegateChanges() throws Exception {
		List<Supplier<String>> added = new ArrayList<Supplier<String>>();
		List<Supplier<String>> removed = new ArrayList<Supplier<String>>();
		ReplaceableCallBack.addOrUpdate("id", "test.dom", () -> "v1", Supplier.class, added::add, removed::add);
		ReplaceableCallBack.addOrUpdate("id", "test.dom", () -> "v2", Supplier.class, added::add, removed::add);
		assertEquals(1, added.size());
		assertEquals("v2", added.get(0).get());
		ReplaceableCallBack.willUpdate("test.dom");
		ReplaceableCallBack.updated("test.dom");
		assertNull(added.get(0).get());
		MessageBroadcaster.getSingleton().sendMessage(new Message(ReplaceableCallBack.DOMAIN_REPLECEABLECALLBACK, "remove:test.dom", null, this));
		assertSame(added.get(0), removed.get(0));
	}

	@Test
	void loggersTakeTheirLevelAndSkipRepeatedErrors() {
		System.setProperty("meldaria.log.level.test.logger", "FINE");
		Logger logger = LogUtils.getLogger("test.logger");
		assertEquals(Level.FINE, logger.getLevel());
		List<String> logged = new ArrayList<String>();
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			public void publish(LogRecord r) {
				logged.add(r.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		ThreadLocal<Throwable> last = new ThreadLocal<Throwable>();
		LogUtils.logIfNew(last, new Exception("a"), logger);
		LogUtils.logIfNew(last, new Exception("a"), logger);
		LogUtils.logIfNew(last, new Exception("b"), logger);
		assertEquals("[a, b]", logged.toString());
	}
}
