/*
 * A JDOM document that is itself a ServiceResult and serializes itself through XMLOutter with raw
 * formatting, newline line ends and the caller's encoding and declaration setting.
 */
package br.com.meldaria.ws;

import java.io.IOException;
import java.io.OutputStream;

import org.jdom.Document;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class DOMServiceResult extends Document implements ServiceResult{

    public void writeXMLTo(OutputStream out, String encoding, boolean omitDeclaration) throws IOException {
        XMLOutputter outter = new XMLOutter();
        Format format = Format.getRawFormat();
        format.setLineSeparator("\n");
        format.setEncoding(encoding);
        format.setOmitDeclaration(omitDeclaration);        
        outter.setFormat(format);
        outter.output(this, out);
	}

}
