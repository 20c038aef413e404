/*
 * Anything that writes itself to an output stream as XML, given an encoding and a declaration
 * flag.
 */
package br.com.meldaria.ws;

import java.io.IOException;
import java.io.OutputStream;

public interface ServiceResult {
    public abstract void writeXMLTo(OutputStream out, String encoding, boolean omitDeclaration) throws IOException;
}
