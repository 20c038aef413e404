package br.com.meldaria.ws.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.meldaria.jape.JapeTestDatabase;
import br.com.meldaria.ws.BrokerServer;

import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

/**
 * The example provider saves and lists Produto rows through jape, called over HTTP on the broker.
 */
class ExampleServiceTest {

    @Test
    void savesAndListsRowsThroughJape() throws Exception {
        JapeTestDatabase.prepare();
        BrokerServer.xml("/mge", "serviceName=example.saveProduto", "<produto DESCRPROD=\"Caneta\" VLRVENDA=\"2.50\"/>");
        BrokerServer.xml("/mge", "serviceName=example.saveProduto", "<produto DESCRPROD=\"Borracha\"/>");
        BrokerServer.Reply saved = BrokerServer.xml("/mge", "serviceName=example.saveProduto", "<produto CODPROD=\"2\" VLRVENDA=\"1.10\"/>");
        assertEquals("1", saved.status(), saved.text);
        List<?> rows = BrokerServer.xml("/mge", "serviceName=example.listProdutos", "").xml().getChild("responseBody").getChildren("produto");
        assertEquals(2, rows.size());
        Element second = (Element) rows.get(1);
        assertEquals("Borracha", second.getAttributeValue("DESCRPROD"));
        assertEquals("1.10", second.getAttributeValue("VLRVENDA"));
    }
}
