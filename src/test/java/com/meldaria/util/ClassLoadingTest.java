package com.meldaria.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClassLoadingTest {

	@Test
	void moduleLoadersAreRegisteredAndUsedAsContext(@TempDir File dir) throws Exception {
		new File(dir, "modulo").mkdirs();
		Files.write(new File(dir, "modulo/x.txt").toPath(), "conteúdo\n".getBytes("UTF-8"));
		Files.write(new File(dir, "modulo/y.sql").toPath(), "-- nota\nSELECT 1\n".getBytes("UTF-8"));
		URLClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL() }, null);
		ClasspathUtils.registryLoockupClassloader("mod", loader);
		try {
			assertThrows(Exception.class, () -> ClasspathUtils.getResourceAsString("modulo/x.txt"));
			assertEquals("conteúdo", ClasspathUtils.executeAndReturnOnModuleClassloader("mod",
					() -> ClasspathUtils.getResourceAsString("modulo/x.txt")));
			assertEquals("conteúdo", ClasspathUtils.executeAndReturnOnConvergentClassloader(
					() -> ClasspathUtils.getResourceAsString("modulo/x.txt")));
			assertEquals("-- nota\nSELECT 1", ClasspathUtils.executeAndReturnOnModuleClassloader("mod",
					() -> ClasspathUtils.getResourceAsString("modulo/y.sql")));
			assertSame(Thread.currentThread().getContextClassLoader(),
					ClasspathUtils.executeAndReturnOnModuleClassloader("none", () -> Thread.currentThread().getContextClassLoader()));
			assertSame(ClasspathUtils.singletonObjectPerClassLoader(loader, ArrayList.class),
					ClasspathUtils.singletonObjectPerClassLoader(loader, ArrayList.class));
			assertEquals(String.class, ClasspathUtils.getClassFromContextClassLoader("java.lang.String"));
		} finally {
			ClasspathUtils.unregistryLoockupClassloader("mod");
		}
		assertThrows(Exception.class, () -> ClasspathUtils.getLoockupClassloader("mod"));
	}

	@Test
	void threadPropertiesAndCheckpointClosing() throws Exception {
		ThreadLocalProperty.setProperty(ThreadLocalProperty.MODULE_DOMAIN, ThreadLocalProperty.MODULE_CONTEXT, "mge");
		Object[] seen = new Object[1];
		Thread child = new Thread(() -> seen[0] = ThreadLocalProperty.getProperty("module", "module.context"));
		child.start();
		child.join();
		assertEquals("mge", seen[0]);
		ThreadLocalProperty.removeProperty("module", "module.context");
		assertNull(ThreadLocalProperty.getProperty("module", "module.context"));

		List<String> closed = new ArrayList<String>();
		ResourceCloser.add((AutoCloseable) () -> closed.add("untracked"));
		ResourceCloser.startCheckpoint();
		ResourceCloser.add((AutoCloseable) () -> closed.add("outer"));
		ResourceCloser.startCheckpoint();
		ResourceCloser.add((ResourceCloser.Closeable) () -> closed.add("inner"));
		ResourceCloser.endCheckpoint();
		assertEquals("[inner]", closed.toString());
		ResourceCloser.endCheckpoint();
		assertEquals("[inner, outer]", closed.toString());
	}
}
