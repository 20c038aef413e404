package com.meldaria.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.Collection;

import org.junit.jupiter.api.Test;

class BeanMetaDataTest {

	@Test
	void beanFieldsAreReadFromTheSharedFile() throws Exception {
		String xml = "<beans><bean name='Parceiro'><field name='CODPARC' label='Código' type='I' mask='#'/>"
				+ "<field name='NOMEPARC' label='Nome' type='S'/></bean><bean name='Vazio'/></beans>";
		BeanMetaData.initShared(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		Collection<?> fields = BeanMetaData.getSharedInstance().getFields("Parceiro");
		assertEquals(2, fields.size());
		assertTrue(fields.iterator().next().toString().contains("name=CODPARC, label=Código"));
		assertTrue(BeanMetaData.getSharedInstance().getFields("Vazio").isEmpty());
		assertNull(BeanMetaData.getSharedInstance().getFields("Outro"));
	}
}
