package com.meldaria.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class UserAgentUtilsTest {

	@Test
	void browsersAndMobilesAreRecognised() {
		String chrome = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
		UserAgentUtils.BrowserInfo info = UserAgentUtils.getBrowserInfo(chrome);
		assertEquals("Chrome", info.getName());
		assertEquals("120.0.0.0", info.getVersion());
		assertTrue(info.isSupported());
		info = UserAgentUtils.getBrowserInfo("Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1)");
		assertEquals("Internet Explorer", info.getName());
		assertFalse(info.isSupported());
		assertEquals("Desconhecido", UserAgentUtils.getBrowserInfo("curl/8.0").getName());
		assertFalse(UserAgentUtils.isMobile(chrome));
		assertTrue(UserAgentUtils.isMobile("Mozilla/5.0 (Linux; Android 14) Mobile Safari/537.36"));
		assertTrue(UserAgentUtils.isMobile("Mozilla/5.0 (iPad; CPU OS 17_0 like Mac OS X)"));
	}
}
