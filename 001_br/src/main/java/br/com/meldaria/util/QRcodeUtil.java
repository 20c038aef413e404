/*
 * Encodes a string as a QR code image of the requested size with ZXing, rejecting strings longer
 * than 2953 Java chars first.
 */
package br.com.meldaria.util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;

public class QRcodeUtil {

	static BarcodeFormat QRCodeFormat = BarcodeFormat.QR_CODE;

	private static int MAX_CHAR = 2953;

	public static BufferedImage generate(String data, int width, int height) throws Exception {

		if (data.length() > MAX_CHAR)
			throw new Exception("O tamanho dos dados é maior que o permitido para codificação");

		BitMatrix matrix = null;
		QRCodeWriter writer = new QRCodeWriter();

		try {
			matrix = writer.encode(data, QRCodeFormat, width, height);
		} catch (WriterException e) {
			// The ZXing error is replaced by a plain Exception without its cause, so only this
			// message reaches callers.
			throw new Exception("Não foi possível codificar a string em formato QRcode.");
		}

		return MatrixToImageWriter.toBufferedImage(matrix);
	}
}
