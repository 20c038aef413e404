package br.com.meldaria.jape.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.metadata.mbean.MetaDataLoader;
import br.com.meldaria.jape.metadata.xml.KeyMemberElement;
import br.com.meldaria.jape.metadata.xml.ObjectElement;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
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
      System.clearProperty("jape.experimental.commit-type");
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
      System.setProperty("jape.experimental.commit-type", "X");
      MetaDataProvider provider = load("mdtest1",
            "<container-config entity-cache-max-idle=\"5\" entity-cache-max-size=\"1\" instance-cache-max-size=\"2\" commit-type-d-refresh-rate=\"3\"/>"
                  + "<descriptor name=\"Pedido\" location=\"br/com/meldaria/jape/metadata/pedido.xml\"/>");
      assertSame(provider, MetaDataProviderFactory.getInstance().getMetaDataProvider("mdtest1"));

      EntityMetaData e = (EntityMetaData) provider.getEntities().get("Pedido");
      assertSame(provider, e.getMetaDataProvider());
      assertEquals("mdtest1@Pedido", e.getFullName());
      assertEquals("PEDIDO", e.getMainObject());
      assertEquals(EntityMetaData.COMMIT_TYPE_D, e.getCommitType());
      assertEquals(30, e.getCacheTimeout());
      // Inherited from the provider, or the entity's own.
      assertEquals("java:/TestDS", e.getDataSource());
      assertEquals(EntityMetaData.ORACLE_DIALECT, e.getDialect());
      assertEquals("vendas", e.getDatabaseSchema());
      assertEquals(50, e.getBatchFetchSize());
      assertEquals(10000, e.getContainerConfig().getEntityCacheMaxIdle());
      assertEquals(3000, provider.getContainerConfig().getCommitTypeDRefreshRate());
      assertEquals("ATIVO = 'S'", e.getEntityCriteria().getExpression());
      assertEquals("teste", e.getAllProperties().get("origem"));

      Iterator members = e.getEntityKey().getMembers().iterator();
      assertEquals("NUMPED", ((KeyMemberElement) members.next()).getName());
      assertEquals("SERIE", ((KeyMemberElement) members.next()).getName());
      assertEquals("max", e.getEntityKey().getKeyGenerator().getType());

      ObjectElement obj = (ObjectElement) e.getEntityObject("PEDIDO");
      assertEquals("[NUMPED, SERIE, CODCLI]", obj.getFields().keySet().toString());

      EntityReference ref = e.getEntityReference("Itens");
      assertEquals(EntityReference.ONE_TO_MANY_RELATION, ref.getRelationType());
      assertEquals(EntityReference.DELETE_CASCADE | EntityReference.INSERT_CASCADE, ref.getCascade());
      assertEquals(EntityReference.LOAD_PERIODICALY, ref.getLoadPolicy());
      assertEquals("[NUMPED->NUMPED, SERIE->SERIE]", ref.getMembers().toString());
      assertEquals("Itens", ref.getElementName());

      EventListener listener = (EventListener) e.getEventListeners().iterator().next();
      assertTrue(listener.getIncludeMethods().containsKey("afterUpdate"));
      assertNull(listener.getExcludeMethods());

      // A second provider of the same name is refused.
      assertThrows(PersistenceError.class, () -> new MetaDataLoader().loadMetadataProvider(
            new ByteArrayInputStream("<metadata-provider name=\"mdtest1\"/>".getBytes(StandardCharsets.UTF_8)), null));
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
            entity("name=\"E\" main-object=\"T\"", ""),
            entity("name=\"E\" commit-type=\"B\"", ""),
            entity("main-object=\"T\" commit-type=\"B\"", ""),
            entity("name=\"E\" main-object=\"T\" commit-type=\"B\" dialect=\"mysql\"", ""),
            entity("name=\"E\" main-object=\"T\" commit-type=\"B\"", "<entity-criteria/>"),
            entity("name=\"E\" main-object=\"T\" commit-type=\"B\"", "<object name=\"T\"><field name=\"C\"/></object>"),
            entity("name=\"E\" main-object=\"T\" commit-type=\"B\"", "<field name=\"C\" type=\"I\"/>"),
            entity("name=\"E\" main-object=\"T\" commit-type=\"B\"", "<event-listener/>"),
            entity("name=\"E\" main-object=\"T\" commit-type=\"B\"", "<reference name=\"R\" target-entity=\"X\" relation-type=\"1:1\"/>"),
            entity("name=\"E\" main-object=\"T\" commit-type=\"B\"", "<entity-key><key-member/></entity-key>"),
            "<descriptor name=\"D\"/>",
            "<container-config entity-cache-max-idle=\"1\"/>",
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
