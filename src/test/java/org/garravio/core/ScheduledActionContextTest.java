package org.garravio.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class ScheduledActionContextTest {

	@Test
	void jobSeesItsContextOnItsThreadOnly() throws Exception {
		ScheduledActionContext ctx = new ScheduledActionContext(new SchedulerRuntime(), new JobMetadata("nightly close"));
		ctx.registry();
		try {
			assertSame(ctx, ScheduledActionContext.getCurrent());
			AtomicReference<Object> other = new AtomicReference<>("unset");
			Thread t = new Thread(() -> other.set(ScheduledActionContext.getCurrent()));
			t.start();
			t.join();
			assertNull(other.get());

			assertNull(ctx.getInfo());
			ScheduledActionContext.getCurrent().info("10 rows; ");
			ScheduledActionContext.getCurrent().info("done");
			assertEquals("10 rows; done", ctx.getInfo());

			PrintStream out = System.out;
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			System.setOut(new PrintStream(buf, true));
			try {
				ctx.log("started");
			} finally {
				System.setOut(out);
			}
			assertEquals("[job: nightly close] started", buf.toString().trim());
		} finally {
			ctx.unregistry();
		}
		assertNull(ScheduledActionContext.getCurrent());
	}
}
