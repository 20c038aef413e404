/*
 * Stand-in for the API gateway that signs the tokens GatewayHelper.verifyToken checks; the gateway
 * itself is an outside host. It signs RS256 JWTs with a key pair made for this stand-in: the
 * private key in private_key.pem beside this file, the public key in public_key.pem (the classpath
 * resource br/com/meldaria/ws/gateway/public_key.pem that GatewayHelper reads), both Base64 DER
 * without PEM armour. Prints a token for runs:
 *   mvn -q compile exec:java -Dexec.mainClass=br.com.meldaria.ws.gateway.GatewayTokenSigner [-Dexec.args="subject seconds"]
 */
package br.com.meldaria.ws.gateway;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;

import org.apache.commons.io.IOUtils;

public class GatewayTokenSigner {

	/** A token for the subject that expires validSeconds from now (in the past when negative). */
	public static String sign(String subject, long validSeconds) throws Exception {
		byte[] der;
		try (InputStream in = GatewayTokenSigner.class.getResourceAsStream("private_key.pem")) {
			der = Base64.getMimeDecoder().decode(IOUtils.toByteArray(in));
		}
		PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
		return Jwts.builder().setSubject(subject)
				.setExpiration(new Date(System.currentTimeMillis() + validSeconds * 1000))
				.signWith(key, SignatureAlgorithm.RS256).compact();
	}

	public static void main(String[] args) throws Exception {
		System.out.println(sign(args.length > 0 ? args[0] : "gateway", args.length > 1 ? Long.parseLong(args[1]) : 3600));
	}
}
