/*
 * Checks JSON Web Tokens against an RSA public key read from a classpath resource, and reads their
 * headers. verifyToken, fetchTokenHeader and getUserCodeFromIntermediaryJwt all go through
 * parseJwt. parseJwt turns a bad signature or an expired token into a GatewayJwtParseError. Before
 * throwing, it marks the current ServiceContext, when there is one, with STATUS_ERROR and the
 * matching message. The key is read and decoded again on every parse.
 */
package br.com.meldaria.ws.gateway;

import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.ws.gateway.exception.GatewayJwtParseError;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Header;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.JwtHandlerAdapter;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.io.Decoders;
import io.jsonwebtoken.security.SignatureException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.Map;

public class GatewayHelper {

	private static final String TOKEN_NOT_BUILT_BY_AUTHENTICATOR = "O Token Informado não foi gerado pelo Gateway.";
	private static final String TOKEN_EXPIRED = "O Token Informado está expirado.";
	private static final String TOKEN_NULL = "O Header 'token' deve conter um Bearer Token gerado pelo Autenticador em chamadas externas ao Meldaria.";

	/**
	 * Returns normally only when the token parses. A null token marks the context and throws
	 * before any parsing. The body is fetched and discarded, so the call serves only to validate
	 * the token.
	 */
	public void verifyToken(String token) {
		ServiceContext context = ServiceContext.getCurrent();

		if (token == null) {
			if (context != null) {
				context.setStatus(ServiceContext.STATUS_ERROR);
				context.setStatusMessage(TOKEN_NULL);
			}
			throw new GatewayJwtParseError(TOKEN_NULL);
		}
		parseJwt(token).getBody();
	}

	@SuppressWarnings("unchecked")
	public Map<String, String> fetchTokenHeader(String token) {
		if (token == null) {
			return null;
		}
		Jwt jwt = parseJwt(token);
		Header header = jwt.getHeader();
		return Collections.unmodifiableMap(header);
	}

	public Integer getUserCodeFromIntermediaryJwt(String intermediaryJwt) {
		// Reads codUsu from the header, not from the claims. A missing entry gives null, and a
		// value that is not an Integer throws ClassCastException.
		return (Integer) parseJwt(intermediaryJwt).getHeader().get("codUsu");
	}

	private Jwt parseJwt(String token) {
		ServiceContext context = ServiceContext.getCurrent();
		return parseJwt(token, context);
	}

	private Jwt parseJwt(String token, ServiceContext context) {
		try {
			// The handler overrides only the two signed cases, onClaimsJws and onPlaintextJws.
			// Both return the token unchanged, so either signed shape comes back as a Jwt.
			return Jwts.parserBuilder().setSigningKey(getPublicKey()).build().parse(token, new JwtHandlerAdapter<Jwt>() {
				@Override
				public Jwt onClaimsJws(Jws<Claims> jws) {
					return jws;
				}

				@Override
				public Jwt onPlaintextJws(Jws<String> jws) {
					return jws;
				}
			});
		} catch (SignatureException missigned) {
			if (context != null) {
				context.setStatus(ServiceContext.STATUS_ERROR);
				context.setStatusMessage(GatewayHelper.TOKEN_NOT_BUILT_BY_AUTHENTICATOR);
			}
			throw new GatewayJwtParseError(TOKEN_NOT_BUILT_BY_AUTHENTICATOR);
		} catch (ExpiredJwtException expired) {
			if (context != null) {
				context.setStatus(ServiceContext.STATUS_ERROR);
				context.setStatusMessage(TOKEN_EXPIRED);
			}
			throw new GatewayJwtParseError(TOKEN_EXPIRED);
		}
	}

	private PublicKey getPublicKey() {
		// The resource is read fully in 8192-byte chunks. Its text is then Base64-decoded into
		// X.509-encoded key bytes and handed to an RSA KeyFactory.
		byte[] buffer = new byte[8192];

		PublicKey publicKey = null;
		try (InputStream input = getClass().getResourceAsStream("public_key.pem")) {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			int bytesRead;
			while ((bytesRead = input.read(buffer)) != -1) {
				output.write(buffer, 0, bytesRead);
			}

			// The bytes become text using the platform default charset before decoding.
			byte[] byteKey = Decoders.BASE64.decode(new String(output.toByteArray()));

			X509EncodedKeySpec X509publicKey = new X509EncodedKeySpec(byteKey);
			KeyFactory kf = null;

			kf = KeyFactory.getInstance("RSA");
			publicKey = kf.generatePublic(X509publicKey);
		} catch (Exception e) {
		}

		return publicKey;
	}
}
