package br.com.meldaria.ws;

/**
 * Test authenticator: header "user" authenticates, "expression: deny" fails the expression check,
 * "external: gateway" marks a gateway call (token checked), "external: app" an external app call.
 */
public class TestAuthenticator implements ServiceAuthenticator {

	private static String header(ServiceContext ctx, String name) {
		return ctx.getHttpRequest().getHeader(name);
	}

	public boolean isAuthenticated(ServiceContext ctx) {
		return header(ctx, "user") != null;
	}

	public void setupContext(ServiceContext ctx) {
		ctx.setAutentication(header(ctx, "user"));
	}

	public void clearContext() {
	}

	public boolean checkValidity(String token, String expression) {
		return false;
	}

	public boolean isExternalRequest(ServiceContext ctx) {
		return header(ctx, "external") != null;
	}

	public boolean hasGatewayFlag() {
		return true;
	}

	public boolean validateGenericServicesSecurity(ServiceContext ctx) {
		return false;
	}

	public boolean validateExpression(ServiceContext ctx) {
		return !"deny".equals(header(ctx, "expression"));
	}

	public boolean isAppMeldaria(ServiceContext ctx) {
		return "app".equals(header(ctx, "external"));
	}
}
