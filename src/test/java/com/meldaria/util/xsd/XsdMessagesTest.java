package com.meldaria.util.xsd;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XsdMessagesTest {

	private static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
			+ "<xs:element name='nota'><xs:annotation><xs:documentation>Nota</xs:documentation></xs:annotation>"
			+ "<xs:complexType><xs:sequence><xs:element name='emitente'><xs:complexType><xs:sequence>"
			+ "<xs:element name='cpf'><xs:annotation><xs:documentation>CPF do emitente</xs:documentation></xs:annotation>"
			+ "<xs:simpleType><xs:restriction base='xs:string'><xs:pattern value='[0-9]{11}'/></xs:restriction></xs:simpleType></xs:element>"
			+ "<xs:element name='nome' type='xs:string'><xs:annotation><xs:documentation>Nome</xs:documentation></xs:annotation></xs:element>"
			+ "</xs:sequence></xs:complexType></xs:element></xs:sequence></xs:complexType></xs:element></xs:schema>";

	@Test
	void validatorLinesBecomeFieldMessages(@TempDir File dir) throws Exception {
		File xsd = new File(dir, "nota.xsd");
		Files.write(xsd.toPath(), XSD.getBytes("UTF-8"));
		XsdUtils utils = new XsdUtils();
		Element tree = utils.convertXsdToXml(utils.parse(xsd.getPath()));
		StringBuilder errors = new StringBuilder()
				.append("cvc-pattern-valid: Value '12' is not facet-valid with respect to pattern '[0-9]{11}' for type '#AnonType_cpfemitentenota'.\n")
				.append("cvc-type.3.1.3: The value '12' of element 'cpf' is not valid.\n")
				.append("cvc-complex-type.2.4.b: The content of element 'emitente' is not complete. One of '{nome}' is expected.\n")
				.append("some other line\n");
		String msg = new MessageFormatterXsd().formatMessage(tree, errors);
		assertEquals("O valor do campo cpf (CPF do emitente) informado não é valido.\n"
				+ "O valor do campo emitente () informado não é valido.\n", msg);
		assertThrows(FileNotFoundException.class, () -> utils.parse(new File(dir, "none.xsd").getPath()));
	}
}
