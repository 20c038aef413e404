package br.com.meldaria.http;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ServerUtilTest {

	@Test
	void contentTypeFollowsTheExtension() {
		assertEquals("text/html", ServerUtil.getContentType("/a/b.html"));
		assertEquals("text/html", ServerUtil.getContentType("b.htm"));
		assertEquals("text/xml", ServerUtil.getContentType("d.v1/b.xml"));
		assertEquals("image/x-ico", ServerUtil.getContentType("favicon.ico"));
		assertEquals("text/html", ServerUtil.getContentType("semextensao"));
		assertNull(ServerUtil.getContentType("b.png"));
		assertEquals("/a.html", ServerUtil.getTargetUri("/a.html?x=1?y"));
	}

	@Test
	void errorTemplateGetsTheFileName() throws Exception {
		File dir = new File("erros");
		assumeFalse(dir.exists());
		File template = new File(dir, ServerUtil.NOME_ARQUIVO_ERRO_ARQUIVO_NAO_EXISTE);
		try {
			dir.mkdir();
			Files.write(template.toPath(), "<p>_{MARK}_ sumiu</p>".getBytes());
			assertEquals("<p>x.html sumiu</p>", ServerUtil.getErrorTemplate("ERRO_ARQ_NAO_EXISTE", "x.html"));
			Files.write(template.toPath(), new byte[ServerUtil.TAMANHO_MAX_ARQUIVO_ERRO + 1]);
			assertNull(ServerUtil.getErrorTemplate("ERRO_ARQ_NAO_EXISTE", "x.html"));
		} finally {
			template.delete();
			dir.delete();
		}
	}
}
