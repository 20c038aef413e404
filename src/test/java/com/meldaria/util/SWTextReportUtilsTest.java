package com.meldaria.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Font;

import org.junit.jupiter.api.Test;

class SWTextReportUtilsTest {

	private final SWTextReportUtils printer = new SWTextReportUtils();

	@Test
	void printerCommandsCarryTheQrCodeAndItsLength() throws Exception {
		String url = "http://nfce.example/qrcode?p=123";
		String daruma = printer.qrCodeDaruma("<![CDATA[" + url + "]]>");
		assertEquals("\u001bj1\u001b\u0081" + (char) (url.length() + 2) + "\u0000\u0003M" + url, daruma);
		String elgin = printer.qrCodeElgin(url);
		assertTrue(elgin.startsWith("\u001d(k" + (char) (url.length() + 3) + "\u0000\u0031\u0050\u0030"), elgin);
		assertTrue(elgin.endsWith(url));
		assertEquals("\n\n\n\u001dV\u0000", printer.guilhotinaElgin());
		assertEquals("  a\n  b\n", printer.moverLinhas("a\r\nb", 2));
		// The printer set-up command arrays are blank in this copy, so these send nothing.
		assertEquals("", printer.confDefaultElgin());
		assertEquals("\u0002", printer.confDefaultBematech());
	}

	@Test
	void textWidthGrowsWithTheText() {
		Font font = new Font(Font.MONOSPACED, Font.PLAIN, 12);
		int one = TextMeasurer.getTextLenght("a", font);
		assertTrue(one > 0);
		assertEquals(10 * one, TextMeasurer.getTextLenght("aaaaaaaaaa", font));
	}
}
