/*
 * Compiles JasperReports designs, and when a profile asks for it, first stamps a small grey text
 * watermark into the page background and grows the page footers. All the public compileReport
 * overloads end up in the three-argument form. That form decides on the watermark from the profile
 * and the page geometry, calls addWatermark, and then compiles with the given compiler or with one
 * chosen by getComp. A static JRJdtCompiler, built when the class loads, is shared by calls that
 * reach its branch in getComp. Separately, getHeightValidBands gathers every non-background band,
 * found by reflection and through the groups, and keys each one by subreport key or band type.
 */
package com.meldaria.util;

import java.awt.Color;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRGroup;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRCompiler;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignSubreport;
import net.sf.jasperreports.engine.design.JRJdtCompiler;
import net.sf.jasperreports.engine.design.JRVerifier;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.BandTypeEnum;
import net.sf.jasperreports.engine.type.HorizontalAlignEnum;
import net.sf.jasperreports.engine.type.VerticalAlignEnum;

public class JasperReportsUtils {

	/**
	 * Built once when the class is initialised; getComp hands it out only on its second branch.
	 */
	private static final JRJdtCompiler comp = getJRJdtCompiler();

	/**
	 * The compiler is constructed while the thread's context class loader is temporarily the
	 * loader of JRJdtCompiler. The finally block restores the caller's loader even if the
	 * constructor throws.
	 */
	public static JRJdtCompiler getJRJdtCompiler() {
		JRJdtCompiler comp = null;

		Thread currentThread = Thread.currentThread();
		ClassLoader currentClassLoader = currentThread.getContextClassLoader();

		try {
			currentThread.setContextClassLoader(JRJdtCompiler.class
					.getClassLoader());
			comp = new JRJdtCompiler();
		} finally {
			currentThread.setContextClassLoader(currentClassLoader);
		}

		return comp;
	}

	/**
	 * Compila sem levar em conta o environment.
	 * 
	 * @param design
	 * @throws JRException
	 */
	public static JasperReport compileReport(JasperDesign design)
			throws JRException {
		return compileReport(design, null);
	}

	/**
	 * Compila utilizando o environment definido.
	 * 
	 * @param design
	 * @param reportProfile
	 * @throws JRException
	 */
	public static JasperReport compileReport(JasperDesign design, JasperReportProfile reportProfile) throws JRException {
		// Passing a null compiler makes the three-argument form choose one through getComp.
		return compileReport(design, reportProfile, null);
	}

	/**
	 * Compila utilizando o environment e o compilador definidos.
	 * 
	 * @param design
	 * @param reportProfile
	 * @param comp
	 * @throws JRException
	 */
	public static JasperReport compileReport(JasperDesign design,
			JasperReportProfile reportProfile, JRCompiler comp) throws JRException {
		JasperReport jasperReport;
		System.out.println("compilando relat\u00c3\u00b3rio: " + design.getName() + "...");
		
		int designHeight = design.getPageHeight();
		
		if (reportProfile != null) {
			
			// The watermark is added only when the page is taller than the bands plus margins plus
			// the watermark strip, taller than 550, in the JIVA environment, and paginated.
			// Example: bands 700 with margins 20 and 20 give 700+20+20+10 = 750, so an 842-high
			// page passes both height tests.
			int totalHeight = reportProfile.totalHeightBands + design.getBottomMargin() 
				+ design.getTopMargin() + WATERMARK_HEIGHT;
			
			if (designHeight > totalHeight && designHeight > 550 
					&& reportProfile.environment == JasperReportProfile.Environment.JIVA
					&& design.isIgnorePagination() == false) {
				// addWatermark changes the design object in place and returns that same instance,
				// so the caller's design is modified as well.
				design = addWatermark(design, reportProfile);
			}
		}
		// A null compiler lets getComp choose by the thread's context class loader.
		if (comp == null) {
			jasperReport = getComp().compileReport(design);
		} else {
			jasperReport = comp.compileReport(design);
		}

		System.out.println("OK");
		return jasperReport;
	}

	/**
	 * Skips the background band. Every other band is keyed by the key of its first subreport, or
	 * else by its band type name. Bands that share a key overwrite each other, so the height of
	 * the later band in getAllBands order is kept.
	 */
	public static Map<String, Integer> getHeightValidBands(
			JasperDesign design) {
		List<JRDesignBand> bands = getAllBands(design);
		
		Map<String, Integer> validBands = new HashMap<String, Integer>();
		String childKey;
		for (JRDesignBand band : bands) {
			if (!band.getOrigin().getBandTypeValue().equals(
					BandTypeEnum.BACKGROUND)) {
				childKey = getDesignSubReportKey(band);
				
				if (childKey == null) {
					childKey = band.getOrigin().getBandTypeValue().getName();
				}
				validBands.put(childKey, band.getHeight());
			}
		}
		return validBands;
	}
	
	public static class Band {
		public int heigth;
		public String child;

		public Band(int heigth, String child) {
			this.heigth = heigth;
			this.child = child;
		}
	}

	@SuppressWarnings("unchecked")
	private static List<JRDesignBand> getAllBands(JasperDesign design) {
		List<JRDesignBand> bands = new ArrayList<JRDesignBand>();
		for (Method method : design.getClass().getMethods()) {
			if (method.getReturnType().equals(JRBand.class)) {
				JRDesignBand band = null;
				try {
					band = (JRDesignBand) method.invoke(design);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}

				if (band != null) {
					bands.add(band);
				}
			}

		}

		for (Object o : design.getGroupsList()) {
			JRGroup group = (JRGroup) o;
			for (JRBand band : group.getGroupFooterSection().getBands()) {
				bands.add((JRDesignBand) band);
			}
			for (JRBand band : group.getGroupHeaderSection().getBands()) {
				bands.add((JRDesignBand) band);
			}
		}

		return bands;
	}
	
	/**
	 * Returns the key of the band's first subreport child, or null when the band has no subreport
	 * child.
	 */
	private static String getDesignSubReportKey(JRDesignBand band){
		for (Object o : band.getChildren()) {
			if (o instanceof JRDesignSubreport) {
				JRDesignSubreport designSubreport = (JRDesignSubreport) o;
				return designSubreport.getKey();
			}
		}
		
		return null;
	}

	/**
	 * Chooses the compiler by the thread's context class loader. A convergent loader gets a fresh
	 * instance per call. The loader named by the second check gets the shared static compiler. Any
	 * other loader gets the instance ClasspathUtils keeps for it, and any failure there is wrapped
	 * in a JRException.
	 */
	private static JRJdtCompiler getComp() throws JRException {
		if(ClasspathUtils.isConvergentClassLoader(Thread.currentThread().getContextClassLoader())){
			return new JRJdtCompiler();
		} else if (ClasspathUtils.isCurrentClassLoaderFromSankhyaw()) {
			return comp;
		} else {
			try {
				return ClasspathUtils.singletonObjectPerClassLoader(JRJdtCompiler.class);
			} catch (Exception e) {
				throw new JRException(e);
			}
		}
	}
	
	
	/**
	 * Height of the watermark text and of the strip added to footers; compileReport's page-height
	 * test also counts it.
	 */
	public static final int WATERMARK_HEIGHT = 10;
	private static final int WATERMARK_WIDTH = 200;
	private static final int WATERMARK_FONT_SIZE = 7;
	private static final Color WATERMARK_COLOR = new Color(160, 160, 160);
			
	/**
	 * A parameter named no_watermark, in any letter case, leaves the design untouched. Footers are
	 * grown only in the JIVA environment and only when the design has no groups.
	 */
	private static JasperDesign addWatermark(JasperDesign design, JasperReportProfile reportProfile) {
	
		for(Object key : design.getParametersMap().keySet()){
			if (((String)key).equalsIgnoreCase("no_watermark")){
				return design;
			}
		}
		
		boolean addFooter = false;
		String waterMarkLabel;
		if (reportProfile.environment == JasperReportProfile.Environment.JIVA) {
			addFooter = design.getGroupsList().size() == 0;
			waterMarkLabel = "gerado por portal-a.example";
		} else {
			waterMarkLabel = "gerado por portal-b.example";
		}

		JRDesignBand footerBand = (JRDesignBand) design.getPageFooter();
		JRDesignBand lastFooterBand = (JRDesignBand) design.getLastPageFooter();
		
		if (addFooter) {
			// The page footer grows by WATERMARK_HEIGHT, or is created at that height if absent,
			// and an existing last-page footer grows too. The stored grown heights let the undo
			// below subtract back to the originals.
			int lastFooterBandHeight = 0, footerBandHeight = 0;

			boolean hasBandFooter = footerBand != null;
			boolean hasLastFooterBand = lastFooterBand != null;

			if (hasBandFooter) {
				footerBandHeight = footerBand.getHeight() + WATERMARK_HEIGHT;
				footerBand.setHeight(footerBandHeight);
			} else {
				footerBand = new JRDesignBand();
				footerBand.setHeight(WATERMARK_HEIGHT);
				design.setPageFooter(footerBand);
			}
			
			if (hasLastFooterBand) {
				lastFooterBandHeight = lastFooterBand.getHeight() + WATERMARK_HEIGHT;
				lastFooterBand.setHeight(lastFooterBandHeight);
			} 

			// Desfaz o aumento dos rodapés caso o design deixe de ser válido
			if (JRVerifier.verifyDesign(design).size() > 0) {
				// Subtracting from the stored grown height restores the original; for example, a
				// footer of 30 grown to 40 goes back to 30.
				if (hasBandFooter) {
					footerBand.setHeight(footerBandHeight - WATERMARK_HEIGHT);
				} else {
					design.setPageFooter(null);
				}

				if (hasLastFooterBand) {
					lastFooterBand.setHeight(lastFooterBandHeight - WATERMARK_HEIGHT);
				}
			}
		}

		// An existing background band is reused, so its elements stay. It is then sized to the
		// printable page height; for example, a page of 842 with margins 20 and 20 gives 802.
		JRDesignBand backgroundBand = (JRDesignBand) design.getBackground();
		if (backgroundBand == null) {
			backgroundBand = new JRDesignBand();
		}

		backgroundBand.setHeight(design.getPageHeight() - design.getBottomMargin() - design.getTopMargin());

		JRDesignStaticText textElement = new JRDesignStaticText();
		backgroundBand.addElement(textElement);

		textElement.setForecolor(WATERMARK_COLOR);
		textElement.setHeight(WATERMARK_HEIGHT);
		textElement.setWidth(WATERMARK_WIDTH);
		textElement.setFontSize(WATERMARK_FONT_SIZE);
		textElement.setText(waterMarkLabel);

		// Places the 200-wide box against the right margin and at the bottom of the band. A page
		// width of 595 with margins 20 and 20 gives x = 595-20-20-200 = 355, and an 802 band gives
		// y = 802-10 = 792.
		textElement.setX(design.getPageWidth() - design.getLeftMargin()	- design.getRightMargin() - textElement.getWidth());
		textElement.setY(backgroundBand.getHeight() - textElement.getHeight());

		textElement.setVerticalAlignment(VerticalAlignEnum.BOTTOM);
		textElement.setHorizontalAlignment(HorizontalAlignEnum.RIGHT);

		// Needed for a band created above; for an existing band it sets the same band back.
		design.setBackground(backgroundBand);
		
		return design;
	}
	
	/**
	 * environment decides watermark eligibility and the label, and totalHeightBands is the band
	 * height compared with the page height. With the default of 0, the test only weighs page
	 * height against margins plus WATERMARK_HEIGHT.
	 */
	public static class JasperReportProfile {
		public static enum Environment {JIVA, MELDARIA};
		public Environment environment;
		public int totalHeightBands = 0;
	}
}
