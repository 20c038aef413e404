/*
 * Wraps bytes that were already produced and copies them unchanged to the output stream. It
 * ignores the encoding and declaration arguments, so the bytes are sent exactly as buffered.
 */
package br.com.meldaria.ws;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class StreamedServiceResult implements ServiceResult {
    private ByteArrayOutputStream streamedData;

    public StreamedServiceResult(ByteArrayOutputStream streamedData) {
        this.streamedData = streamedData;
    }

    public void writeXMLTo(OutputStream out, String encoding, boolean omitDeclaration) throws IOException {
        streamedData.writeTo(out);
    }
}
