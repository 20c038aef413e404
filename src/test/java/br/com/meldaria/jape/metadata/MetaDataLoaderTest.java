package br.com.meldaria.jape.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.metadata.mbean.MetaDataLoader;
import br.com.meldaria.jape.metadata.xml.KeyMemberElement;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

class MetaDataLoaderTest {
   private final List<String> registered = new ArrayList<String>();

   @AfterEach
   void unregister() {
      for (String name : registered) {
         MetaDataProviderFactory.getInstance().unRegistryProvider(name);
      }
   }

   private MetaDataProvider load(String name, String body) throws Exception {
      registered.add(name);
      String xml = "<metadata-provider name=\"" + name + "\" data-source=\"java:/TestDS\" dialect=\"oracle\" schema=\"dbo\">"
            + body + "</metadata-provider>";
      return new MetaDataLoader().loadMetadataProvider(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null);
   }

   private static String entity(String atts, String body) {
      return "<entity " + atts + ">" + body + "</entity>";
   }

   @Test
   void loadsDescriptorAndRegistersProvider() throws Exception {
      MetaDataProvider provider = load("mdtest1",
            "<container-config entity-cache-max-idle=\"5\" entity-cache-max-size=\"1\" instance-cache-max-size=\"2\"/>"
                  + "<descriptor name=\"Pedido\" location=\"br/com/meldaria/jape/metadata/pedido.xml\"/>");
      assertSame(provider, MetaDataProviderFactory.getInstance().getMetaDataProvider("mdtest1"));

      EntityMetaData e = (EntityMetaData) provider.getEntities().get("Pedido");
      Iterator members = e.getEntityKey().getMembers().iterator();
      assertEquals("NUMPED", ((KeyMemberElement) members.next()).getName());
      assertEquals("SERIE", ((KeyMemberElement) members.next()).getName());
      assertEquals("[NUMPED->NUMPED, SERIE->SERIE]", e.getEntityReference("Itens").getMembers().toString());
   }

   @Test
   void inheritsProviderDefaultsAndCommitTypeB() throws Exception {
      MetaDataProvider provider = load("mdtest2", "<container-config entity-cache-max-idle=\"1\" entity-cache-max-size=\"1\" instance-cache-max-size=\"1\"/>"
            + entity("name=\"Cli\" main-object=\"CLI\" commit-type=\"A\"", ""));
      EntityMetaData e = (EntityMetaData) provider.getEntities().get("Cli");
      // Without jape.experimental.commit-type=X every entity is B.
      assertEquals(EntityMetaData.COMMIT_TYPE_B, e.getCommitType());
      assertEquals("dbo", e.getDatabaseSchema());
      assertEquals(300, e.getBatchFetchSize());
      assertEquals(60000, e.getContainerConfig().getCommitTypeDRefreshRate());
      assertNull(provider.getParentName());
   }

   @Test
   void refusesMissingRequiredAttributesAndBadValues() {
      String[] bad = {
            // a required attribute missing, an element under the wrong parent, a value out of its list, an unknown element
            entity("name=\"E\" main-object=\"T\"", ""),
            entity("name=\"E\" main-object=\"T\" commit-type=\"B\"", "<field name=\"C\" type=\"I\"/>"),
            entity("name=\"E\" main-object=\"T\" commit-type=\"B\" dialect=\"mysql\"", ""),
            "<unknown/>"
      };
      for (int i = 0; i < bad.length; i++) {
         String name = "mdbad" + i;
         String body = bad[i];
         Exception e = assertThrows(Exception.class, () -> load(name, body), body);
         assertTrue(e instanceof SAXException, body + " -> " + e);
         assertNull(MetaDataProviderFactory.getInstance().getMetaDataProvider(name));
      }
   }

   @Test
   void refusesMissingDescriptorFile() {
      assertThrows(PersistenceError.class, () -> load("mdtest3", "<descriptor name=\"X\" location=\"nao/existe.xml\"/>"));
      assertNull(MetaDataProviderFactory.getInstance().getMetaDataProvider("mdtest3"));
   }
}
