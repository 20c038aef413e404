/*
 * Classifies a User-Agent string. isMobile looks for phone and tablet keywords. getBrowserInfo
 * takes the first browser pattern that matches, extracts its version and compares the leading
 * number with a per-browser minimum to set supported. A null string, or one that matches no
 * pattern, yields "Desconhecido" with version "0" and supported false.
 */
package com.meldaria.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utilitário para verificação de versão do browser
 */
public class UserAgentUtils {
	/**
	 * Takes the leading major or major.minor number from a version string: "45.0.2454.85" gives
	 * "45.0", and "10" gives "10".
	 */
	private static Pattern regexNroVersion = Pattern.compile("[0-9]+(\\.[0-9]+)?");
	private static Pattern regexChrome = Pattern.compile("Chrome\\/([0-9\\.]*)");
	/**
	 * The Firefox, IE and Opera patterns accept any single char after the name, so "Firefox 3.25"
	 * matches as well as "Firefox/3.25".
	 */
	private static Pattern regexFirefox = Pattern.compile("Firefox.([0-9\\.]*)");
	private static Pattern regexSafari = Pattern.compile("Safari\\/([0-9\\.]*)");
	private static Pattern regexIE = Pattern.compile("MSIE.([0-9\\.]*)");
	private static Pattern regexOpera = Pattern.compile("Opera.([0-9\\.]*)");
	private static Pattern regexMozilla = Pattern.compile("Mozilla\\/([0-9\\.]*)");
	private static Pattern regexEdge = Pattern.compile("Edge\\/([0-9\\.]*)");

	/**
	 * Lower-cases the string so matching ignores case; any occurrence of iphone, ipod, ipad,
	 * android or mobile counts as mobile. A null argument throws NullPointerException.
	 */
	public static boolean isMobile(String userAgent) {
		String ua = userAgent.toLowerCase().trim();
		if (ua.indexOf("iphone") != -1 || ua.indexOf("ipod") != -1) {
			return true;
		} else if (ua.indexOf("ipad") != -1) {
			return true;
		} else if (ua.indexOf("android") != -1 || ua.indexOf("mobile") != -1) {
			return true;
		}
		return false;
	}

	/**
	 * Prints "Firefox" for the sample string; its version 3.25 is below 11, so supported is false.
	 */
	public static void main(String[] strings) {
		BrowserInfo info = UserAgentUtils.getBrowserInfo("Firefox 3.25");
		System.out.println(info.name);
	}

	public static BrowserInfo getBrowserInfo(String ua) {
		BrowserInfo browser = null;
		Matcher matVersao = null;
		Matcher matNroVersao = null;
		double version;

		if (ua != null) {
			// Order matters: Edge strings also contain "Chrome/" and "Safari/", Chrome strings
			// contain "Safari/", and most strings start with "Mozilla/", so each more specific
			// pattern is tried before the ones after it.
			if (regexIE.matcher(ua).find()) {
				matVersao = regexIE.matcher(ua);
				matVersao.find();
				browser = new BrowserInfo();
				browser.name = "Internet Explorer";
				browser.version = matVersao.group(1);
				// If the captured version has no digits, as in "Chrome/ ", find fails and group(0)
				// throws IllegalStateException.
				matNroVersao = regexNroVersion.matcher(browser.version);
				matNroVersao.find();
				version = Double.parseDouble(matNroVersao.group(0));
				// "MSIE 8.0" gives 8.0, which is below the minimum of 9, so it is unsupported.
				browser.supported = version >= 9;
			} else if (regexEdge.matcher(ua).find()) {
				matVersao = regexEdge.matcher(ua);
				matVersao.find();
				browser = new BrowserInfo();
				browser.name = "Edge";
				browser.version = matVersao.group(1);
				matNroVersao = regexNroVersion.matcher(browser.version);
				matNroVersao.find();
				version = Double.parseDouble(matNroVersao.group(0));
				browser.supported = version >= 10;
			} else if (regexChrome.matcher(ua).find()) {
				matVersao = regexChrome.matcher(ua);
				matVersao.find();
				browser = new BrowserInfo();
				browser.name = "Chrome";
				browser.version = matVersao.group(1);
				matNroVersao = regexNroVersion.matcher(browser.version);
				matNroVersao.find();
				// "Chrome/45.0.2454.85" gives 45.0, which meets the minimum of 18.
				version = Double.parseDouble(matNroVersao.group(0));
				browser.supported = version >= 18;
			} else if (regexFirefox.matcher(ua).find()) {
				matVersao = regexFirefox.matcher(ua);
				matVersao.find();
				browser = new BrowserInfo();
				browser.name = "Firefox";
				browser.version = matVersao.group(1);
				matNroVersao = regexNroVersion.matcher(browser.version);
				matNroVersao.find();
				version = Double.parseDouble(matNroVersao.group(0));
				browser.supported = version >= 11;
			} else if (regexSafari.matcher(ua).find()) {
				matVersao = regexSafari.matcher(ua);
				matVersao.find();
				browser = new BrowserInfo();
				browser.name = "Safari";
				browser.version = matVersao.group(1);
				matNroVersao = regexNroVersion.matcher(browser.version);
				matNroVersao.find();
				version = Double.parseDouble(matNroVersao.group(0));
				browser.supported = version >= 5;

			} else if (regexOpera.matcher(ua).find()) {
				matVersao = regexOpera.matcher(ua);
				matVersao.find();
				browser = new BrowserInfo();
				browser.name = "Opera";
				browser.version = matVersao.group(1);
				matNroVersao = regexNroVersion.matcher(browser.version);
				matNroVersao.find();
				version = Double.parseDouble(matNroVersao.group(0));
				browser.supported = version >= 11;
			} else if (regexMozilla.matcher(ua).find()) {
				matVersao = regexMozilla.matcher(ua);
				matVersao.find();
				browser = new BrowserInfo();
				browser.name = "Mozilla";
				browser.version = matVersao.group(1);
				matNroVersao = regexNroVersion.matcher(browser.version);
				matNroVersao.find();
				version = Double.parseDouble(matNroVersao.group(0));
				browser.supported = version >= 5;
			}
		}
		if (browser == null) {
			browser = new BrowserInfo();
			browser.name = "Desconhecido";
			browser.version = "0";
			browser.supported = false;
		}
		return browser;
	}

	/**
	 * Result holder whose fields are package-private, so getBrowserInfo sets them directly while
	 * other callers use the accessors.
	 */
	public static class BrowserInfo {
		String name;
		String version;
		boolean supported;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}

		public boolean isSupported() {
			return supported;
		}

		public void setSupported(boolean supported) {
			this.supported = supported;
		}
	}

}
