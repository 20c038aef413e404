package br.com.meldaria.jape.metadata.mbean;

import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.MetaDataProvider;
import br.com.meldaria.jape.metadata.MetaDataProviderFactory;
import br.com.meldaria.jape.metadata.xml.ContainerConfigElement;
import br.com.meldaria.jape.metadata.xml.DescriptorElement;
import br.com.meldaria.jape.metadata.xml.EntityCriteriaElement;
import br.com.meldaria.jape.metadata.xml.EntityElement;
import br.com.meldaria.jape.metadata.xml.EntityKeyElement;
import br.com.meldaria.jape.metadata.xml.EventListenerElement;
import br.com.meldaria.jape.metadata.xml.FieldElement;
import br.com.meldaria.jape.metadata.xml.InterfaceElement;
import br.com.meldaria.jape.metadata.xml.KeyGeneratorElement;
import br.com.meldaria.jape.metadata.xml.KeyMemberElement;
import br.com.meldaria.jape.metadata.xml.MetaDataProviderElement;
import br.com.meldaria.jape.metadata.xml.ObjectElement;
import br.com.meldaria.jape.metadata.xml.ObjectLinkElement;
import br.com.meldaria.jape.metadata.xml.ReferenceElement;
import br.com.meldaria.jape.metadata.xml.ReferenceLinkElement;
import br.com.meldaria.jape.metadata.xml.RuntimeElement;
import br.com.meldaria.jape.metadata.xml.ValueObjectElement;

import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.xml.SimpleSAXParser;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads a provider file and the entity files its <descriptor>s name (classpath resources), and
 * registers the provider in MetaDataProviderFactory.
 */
public class MetaDataLoader {
   private SimpleSAXParser parser = new SimpleSAXParser();

   public MetaDataLoader() {
      parser.registryXMLElementClass("metadata-provider", MetaDataProviderElement.class);
      parser.registryXMLElementClass("descriptor", DescriptorElement.class);
      parser.registryXMLElementClass("container-config", ContainerConfigElement.class);
      parser.registryXMLElementClass("entity", EntityElement.class);
      parser.registryXMLElementClass("entity-criteria", EntityCriteriaElement.class);
      parser.registryXMLElementClass("entity-key", EntityKeyElement.class);
      parser.registryXMLElementClass("key-member", KeyMemberElement.class);
      parser.registryXMLElementClass("key-generator", KeyGeneratorElement.class);
      parser.registryXMLElementClass("object", ObjectElement.class);
      parser.registryXMLElementClass("field", FieldElement.class);
      parser.registryXMLElementClass("reference", ReferenceElement.class);
      parser.registryXMLElementClass("link", ReferenceLinkElement.class);
      parser.registryXMLElementClass("object-link", ObjectLinkElement.class);
      parser.registryXMLElementClass("value-object", ValueObjectElement.class);
      parser.registryXMLElementClass("event-listener", EventListenerElement.class);
      parser.registryXMLElementClass("interface", InterfaceElement.class);
      parser.registryXMLElementClass("runtime", RuntimeElement.class);
   }

   /**
    * beans holds the EJB metadata of a JBoss deployment by bean name; entities are read from the
    * descriptors alone, so it may be empty. The stream is closed here.
    */
   public MetaDataProvider loadMetadataProvider(InputStream in, Map beans) throws Exception {
      try {
         parser.parse(in);
      } finally {
         in.close();
      }

      if (!(parser.getRoot() instanceof MetaDataProviderElement)) {
         throw new PersistenceError("Arquivo de provider sem <metadata-provider>.");
      }
      MetaDataProviderElement provider = (MetaDataProviderElement) parser.getRoot();

      for (Iterator ite = provider.getChildByName("descriptor").iterator(); ite.hasNext(); ) {
         DescriptorElement descriptor = (DescriptorElement) ite.next();
         InputStream entityIn = ClasspathUtils.getFirtResourceInputStream(descriptor.getLocation());
         if (entityIn == null) {
            throw new PersistenceError("Descritor de entidade '" + descriptor.getName() + "' não encontrado: "
                  + descriptor.getLocation());
         }
         try {
            // The entity file's root gets the provider as parent and is added to its children.
            parser.parse(entityIn, provider);
         } finally {
            entityIn.close();
         }
      }

      for (Iterator ite = provider.getChildByName("entity").iterator(); ite.hasNext(); ) {
         provider.addEntity((EntityMetaData) ite.next());
      }

      MetaDataProviderFactory.getInstance().registryProvider(provider.getName(), provider);
      return provider;
   }
}
