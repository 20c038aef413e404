/*
 * Builds the Stamper for an incoming HTTP request. The initial app key is chosen from the "appkey"
 * header, the session's external-app flag, and whether the context path belongs to an external
 * module. The chosen key is pushed as the only stack entry, and the flag is copied into the
 * Stamper.
 */
package br.com.meldaria.ws.gateway;

import br.com.meldaria.util.LogUtils;
import br.com.meldaria.ws.modules.ExternalModules;

import com.meldaria.util.StringUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class StamperFactory {
	private static Logger LOGGER = LogUtils.getLogger("Carimbador", StamperFactory.class.getName());

	public static Stamper create(final HttpServletRequest httpRequest) {
		final String appKeyHeader = httpRequest.getHeader("appkey");
		final boolean externalApp = checkIfExternalApp(httpRequest);
		String appKey = "";
		// If the header is set and the app is not external, the key is the header. If the app is
		// external with no header, or with a header equal to the default key, the key is the
		// external-app marker. With neither an external flag nor a header, the key is the default.
		if (externalApp || !StringUtils.isEmpty(appKeyHeader)) {
			if (StringUtils.isEmpty(appKeyHeader)) {
				appKey = "stamper.external.app";
			} else if ("app.key.meldaria.com.br".equals(appKeyHeader) && externalApp) {
				appKey = "stamper.external.app";
			} else {
				appKey = appKeyHeader;
				LOGGER.log(Level.FINEST, () -> String.format("Appkey Gateway Context: %s Appkey: %s ", httpRequest.getContextPath(),
						appKeyHeader));
			}
		} else {
			appKey = "app.key.meldaria.com.br";
		}

		// For an external-module context path with no header, this replaces the choice above. For
		// example, context path "/mod" looks up "mod" with the leading slash removed. When no key
		// is registered, the extension marker is used.
		if (ExternalModules.isExternalModule(httpRequest.getContextPath()) && StringUtils.isEmpty(appKeyHeader)) {
			final String appKeyAddon = ExternalModules.getAppkey(httpRequest.getContextPath().substring(1));
			LOGGER.log(Level.FINEST, () -> String.format("Appkey Addon Context: %s Appkey: %s ", httpRequest.getContextPath(), appKeyAddon));
			appKey = appKeyAddon != null ? appKeyAddon : "stamper.extensao.app";
		}
		Stamper stamper = new Stamper();
		stamper.pushAppkey(appKey);
		stamper.setExternalApp(externalApp);
		return stamper;
	}

	private static boolean checkIfExternalApp(final HttpServletRequest httpRequest) {
		// getSession() creates a session if none exists. Only an attribute equal to Boolean.TRUE
		// counts as external.
		return Boolean.TRUE.equals(httpRequest.getSession().getAttribute(StamperUtil.EXTERNAL_APP));
	}

}
