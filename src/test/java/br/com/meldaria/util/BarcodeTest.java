package br.com.meldaria.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.jupiter.api.Test;

class BarcodeTest {

	/** Read as printed on a page: the trimmed image gets a white border as its quiet zone. */
	private static String read(BufferedImage bars) throws Exception {
		BufferedImage img = new BufferedImage(bars.getWidth() + 200, bars.getHeight(), BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.drawImage(bars, 100, 0, null);
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(img)))).getText();
	}

	private static String readPng(InputStream png) throws Exception {
		return read(ImageIO.read(png));
	}

	@Test
	void barcodesAreWrittenAsPngAndReadBack() throws Exception {
		assertEquals("123", readPng(BarcodeUtil.buildCode128("123", null, BarcodeUtil.DPI_120)));
		assertEquals("PEDIDO-0012345", readPng(BarcodeUtil.buildCode128("PEDIDO-0012345", null, BarcodeUtil.DPI_120)));
		assertEquals("ABC-123", readPng(BarcodeUtil.buildCode128("ABC-123", "Pedido 123")));
		assertEquals("7891234567895", readPng(BarcodeUtil.buildEan13("7891234567895", null, BarcodeUtil.DPI_120)));
		assertEquals("96385074", readPng(BarcodeUtil.buildEan8("96385074")));
		assertEquals("CODE39", read(new BarcodeUtil(BarcodeUtil.DPI_300, "CODE39", "Code39", false, null).generate()));
		assertThrows(IllegalArgumentException.class, () -> BarcodeUtil.buildCode128(" "));
	}

	@Test
	void qrCodesCarryTheirText() throws Exception {
		BufferedImage img = QRcodeUtil.generate("http://nfce.example/qr?p=1", 200, 200);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		assertEquals("http://nfce.example/qr?p=1", readPng(new ByteArrayInputStream(png.toByteArray())));
		assertThrows(Exception.class, () -> QRcodeUtil.generate(new String(new char[2954]), 10, 10));
	}
}
