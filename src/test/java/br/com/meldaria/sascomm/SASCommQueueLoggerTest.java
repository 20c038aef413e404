package br.com.meldaria.sascomm;

import static org.junit.jupiter.api.Assertions.assertTrue;

import console.ClientReferenceInfo;
import console.LicenseInfo;
import console.ModuleInfo;
import console.ServerInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import license.LicenseResumeInfo;

import org.junit.jupiter.api.Test;

/** The licence-session log the queue writes when a resource is refused. */
class SASCommQueueLoggerTest {

	@Test
	void buildsTheJsonLogButCannotWriteItWithBlankHiddenValues() {
		LicenseInfo licence = new LicenseInfo();
		licence.setProductDesc("Financeiro");
		LicenseResumeInfo licences = new LicenseResumeInfo();
		licences.setEmpresas(new ArrayList<>());
		licences.setLicenses(Collections.singletonList(licence));
		ModuleInfo module = new ModuleInfo();
		module.setProductDesc("Financeiro");
		ClientReferenceInfo client = new ClientReferenceInfo();
		client.setHostName("estacao1");
		client.setModules(Collections.singletonList(module));
		ServerInfo serverInfo = new ServerInfo();
		serverInfo.setClients(Collections.singletonList(client));
		serverInfo.setLicenses(licences);
		SessionEntry session = new SessionEntry();
		session.modules.put("Financeiro", new ModuleEntry("10", "s1", "ana", "estacao1", "Financeiro"));
		Map<String, SessionEntry> sessions = new HashMap<String, SessionEntry>();
		sessions.put("s1", session);
		QueueItem item = new SASCommQueueLogger(new SASCommGeneralException("refused"), "10", "Financeiro", "s1", "ana",
				"127.0.0.5", "estacao1", serverInfo, sessions);

		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		try {
			item.execute();
		} finally {
			System.setErr(err);
		}
		// the JSON is built from the data; the folder's property name is hidden and blank, so
		// System.getProperty("") fails and nothing is written
		assertTrue(printed.toString().contains("IllegalArgumentException: key can't be empty"), printed.toString());
	}
}
