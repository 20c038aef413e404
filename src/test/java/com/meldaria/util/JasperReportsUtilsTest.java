package com.meldaria.util;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.junit.jupiter.api.Test;

class JasperReportsUtilsTest {

	@Test
	void reportWithABigDecimalFieldCompilesAndFillsWithTheWatermark() throws Exception {
		JasperDesign design = new JasperDesign();
		design.setName("teste");
		JRDesignParameter p = new JRDesignParameter();
		p.setName("NOME");
		p.setValueClass(String.class);
		design.addParameter(p);
		JRDesignField valor = new JRDesignField();
		valor.setName("VALOR");
		valor.setValueClass(BigDecimal.class);
		design.addField(valor);
		JRDesignBand title = new JRDesignBand();
		title.setHeight(20);
		JRDesignTextField field = new JRDesignTextField();
		field.setWidth(200);
		field.setHeight(20);
		field.setExpression(new JRDesignExpression("\"Olá \" + $P{NOME}.toUpperCase() + \" \" + $F{VALOR}.setScale(2)"));
		title.addElement(field);
		design.setTitle(title);

		JasperReportsUtils.JasperReportProfile profile = new JasperReportsUtils.JasperReportProfile();
		profile.environment = JasperReportsUtils.JasperReportProfile.Environment.JIVA;
		profile.totalHeightBands = 20;
		JasperReport report = JasperReportsUtils.compileReport(design, profile);
		assertTrue(design.getBackground().getChildren().get(0) instanceof JRDesignStaticText);
		assertEquals(20, JasperReportsUtils.getHeightValidBands(design).get("title"));

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("NOME", "ana");
		JasperPrint print = JasperFillManager.fillReport(report, params,
				new JRMapCollectionDataSource(Collections.<Map<String, ?>>singletonList(Collections.singletonMap("VALOR", new BigDecimal("12.5")))));
		StringBuilder texts = new StringBuilder();
		print.getPages().get(0).getElements().forEach(e -> texts.append(e instanceof JRPrintText ? ((JRPrintText) e).getFullText() + "|" : ""));
		assertTrue(texts.toString().contains("Olá ANA 12.50|"), texts.toString());
	}
}
