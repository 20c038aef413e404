package br.com.meldaria.ws.al;

import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;

import org.jdom.Document;
import org.jdom.Element;

public final class AuthorizationLayer {

	private static final String ANY = "any";

	private DataDomainModel dataDomainModel;

	private AuthorizationModel authorizationModel;

	private IAuthorizationProvider authorizationProvider;

	private Map<String, IAuthorizationTarget> iAuthByClassName = new HashMap<>();

	public AuthorizationLayer(IAuthorizationProvider authProvider) {
		dataDomainModel = DataDomainModel.getInstance();

		authorizationModel = new AuthorizationModel();

		authorizationProvider = authProvider;
	}

	public void addAuthorizarion(InputStream xmlInput) throws Exception {

		try {
			Document doc = XMLUtils.buildDocumentFromStream(xmlInput);
			Element authElem = doc.getRootElement();
			List groupList = authElem.getChildren("group");
			
            Iterator groupIterator = groupList.iterator();
			while (groupIterator.hasNext()) {

				
				Element groupElem = ((Element) groupIterator.next());
				Group group = new Group();
				group.setName(groupElem.getAttributeValue("name"));
				List childList = groupElem.getChildren();
				Iterator childIterator = childList.iterator();
				while (childIterator.hasNext()) {
					Element elem = (Element) childIterator.next();
					if (elem.getName().equals("resource")) {
						String rs = elem.getTextTrim();
						String grequire = elem.getAttributeValue("requires");

						group.addResource(new Resource(rs, grequire, null));
					} else if (elem.getName().equals("domain")) {
						group.addDomain(elem.getTextTrim());
					}
				}
				authorizationModel.addGroup(group);
			}

			List modList = authElem.getChildren("module");

            Iterator moduleIterator = modList.iterator();
			while (moduleIterator.hasNext()) {
				Element modElem = (Element) moduleIterator.next();
				Module mod = new Module();
				mod.setName(modElem.getAttributeValue("name"));

				String productList = modElem.getAttributeValue("product-list");
				if(!StringUtils.isEmpty(productList)) {
					String[] prods = productList.split(",");
					for(int i=0; i < prods.length; i++) {
						mod.addProduct(prods[i]);
					}
				}				
				
				mod.setGroup(modElem.getAttributeValue("group"));
				mod.setTargetProviderClass(XMLUtils.SimpleXPath.getNodeText(modElem, ".//target-provider"));
				List services = modElem.getChildren("service");
				Iterator serviceIterator = services.iterator();
				while (serviceIterator.hasNext()) {
					Element e = (Element) serviceIterator.next();
					Service service = new Service();
					service.setName(e.getAttributeValue("name"));
					service.setRequireAccess(e.getAttributeValue("requires"));
					service.setDomainName(e.getAttributeValue("domain"));
					service.setDomainKeyXpath(e.getAttributeValue("domain-key-xpath"));
					service.setDomainKeyJsonPath(e.getAttributeValue("domain-key-json"));
					service.setDomainResourceUri(e.getAttributeValue("domain-resource-uri"));
					service.setGroup(e.getAttributeValue("group"));

					if(!StringUtils.isEmpty(e.getAttributeValue("resource"))){
						service.addResourceId(new Resource(e.getAttributeValue("resource"), null, e.getAttributeValue("requires")));
					}
					
					String srvProductList = e.getAttributeValue("product-list");
					if(!StringUtils.isEmpty(srvProductList)) {
						String[] prods = srvProductList.split(",");
						for(int i=0; i < prods.length; i++) {
							service.addProduct(prods[i]);
						}
					}					
					
					List idsElem = e.getChildren("resource");
					Iterator resourceIterator = idsElem.iterator();
					while (resourceIterator.hasNext()) {
						Element idElem = (Element) resourceIterator.next();
						String resName = idElem.getTextTrim();

						service.addResourceId(new Resource(resName, idElem.getAttributeValue("requires"), service.getRequireAccess()));
					}
					
					List domainsElem = e.getChildren("domain");
                    Iterator domainIterator = domainsElem.iterator();
					while (domainIterator.hasNext()) {
					    Element domainElem = (Element) domainIterator.next();
					    String domainName = domainElem.getTextTrim();
					    service.setDomainName(domainName);
					}
					
					mod.addService(service);
				}

				authorizationModel.addModule(mod);
				System.out.println(mod);
			}
		} finally {
			if (xmlInput != null) {
				try {
					xmlInput.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public void addDataDomain(InputStream xmlInput) throws Exception {
		try {
			Document doc = XMLUtils.buildDocumentFromStream(xmlInput);
			Element dataDomainElem = doc.getRootElement();
			List domains = dataDomainElem.getChildren("domain");
			Iterator domainIterator = domains.iterator();
			while (domainIterator.hasNext()) {
				Element elem = (Element) domainIterator.next();
				Domain domain = new Domain();
				domain.setName(elem.getAttributeValue("name"));

				Element tablesElem = elem.getChild("tables");
				if (tablesElem != null) {
					List tables = tablesElem.getChildren("table");
					Iterator tableIterator = tables.iterator();
					while (tableIterator.hasNext()) {
						Element kElem = (Element) tableIterator.next();
						domain.addTable(kElem.getTextTrim());
					}
				}

				Element resourcesElem = elem.getChild("resources");
				if (resourcesElem != null) {
					List resources = resourcesElem.getChildren("resource");
					Iterator resourceIterator = resources.iterator();
					while (resourceIterator.hasNext()) {
						Element e = (Element) resourceIterator.next();
						domain.addResource(new Resource(e.getTextTrim(), e.getAttributeValue("requires"), null));
					}
				}

				dataDomainModel.addDomain(domain);
				System.out.println(domain);
			}
		} finally {
			if (xmlInput != null) {
				try {
					xmlInput.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	// DatasetSP calls that name a worker class skip the authorization check
	private boolean checkWhiteList(String serviceName, ServiceContext ctx){
		if("DatasetSP".equals(serviceName)) {
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonElement key = requestBody.get("workerClass");
			String worker = (key == null) ? null : StringUtils.getEmptyAsNull(key.getAsString());
			
			if(worker != null) {
				 return true;
			}
		}
		return false;
	} 
	
	public void check(String serviceName, ServiceContext ctx) throws Exception {
		String provider = null;
		String serviceProviderName = null;
		String[] parts = serviceName.split("\\.");
		if (parts.length < 2) {
			return;
		}

		provider = parts[0];
		serviceProviderName = parts[1];
		
		if(checkWhiteList(provider, ctx)) {
			return;
		}
		
		Module module = authorizationModel.getModule(provider);

		if (module == null) {
			return;
		}

		Service service = module.getService(serviceProviderName);
		if (service == null) {
			if(StringUtils.isEmpty(module.getGroup())) return;
			
			service = new Service();
			service.setName(serviceProviderName);
			service.setGroup(module.getGroup());
			
			if(StringUtils.isEmpty(module.getTargetProviderClass())) {
				service.addResourceId(getResourcesFromGroup(service));
			}
			
			module.addService(service);
		}
		
		
		Collection<Resource> resources = null;
		ValidateType valType = buildValidateType(module, service);
		
		switch (valType) {
		case RESOURCE:
			resources  = getResourcesFromResource(service);
			break;
		case DOMAIN_RESOURCE_URI:
		case DOMAIN_KEY_JSON:
		case DOMAIN_KEY_XPATH:
			resources = getResourcesFromPath(service,valType, ctx);
			break;
		case GROUP:
			resources = getResourcesFromGroup(service);
			break;
		case DOMAIN:
			resources = getResourcesFromDomain(service);
			break;
		case TARGET_PROVIDER:
			resources = getResourcesFromTargetProvider(module.getTargetProviderClass());
			if(resources.isEmpty() && !StringUtils.isEmpty(module.getGroup()))
				resources =  getResourcesFromGroup(service);
			break;
		case UNDEFINED:
			return;
		default:
			break;
		}
		
		
		validateProduct(module, service);
		
		if (!authorizationProvider.isAuthorized(resources)) {
			throw new SlAuthException("N\u00e3o autorizado");
		}
		
		
	}

	private void validateProduct(Module module, Service service) {
		Collection<String> productList = getProductList(module,service);
		
		if(productList != null && !productList.isEmpty()) {
			if(!productList.contains(ANY)) {
				if(!authorizationProvider.isLicensedProduct(productList)) {
					throw new SlAuthException("Produto(s) n\u00e3o licenciado(s): " + productList.toString());
				}
			}			
		}
	}

	private Collection<String> getProductList(Module module, Service service) {
		Collection<String> productList = new ArrayList<>();
		
		if(service.getProductList() != null && !service.getProductList().isEmpty()) {
			productList.addAll(service.getProductList());
		}else if(module.getProductList() != null && !module.getProductList().isEmpty()) {
			productList.addAll(module.getProductList());
		}
		
		return productList;
	}
	
	private Collection<Resource> getResourcesFromResource(Service service) {
		putRequireService(service, service.getResources());
		return service.getResources();
	}
	
	private Collection<Resource> getResourcesFromPath(Service service, ValidateType valType, ServiceContext ctx)
			throws Exception {

		Collection<Resource> resources = new ArrayList<>();
		String entityName = null;

		if (valType == ValidateType.DOMAIN_KEY_JSON) {
			
			entityName = getJsonElementFromPath(ctx.getJsonRequestBody(), service.getDomainKeyJsonPath());
			
		} else if (valType == ValidateType.DOMAIN_RESOURCE_URI) {
			
			entityName = getEntityNameFromResourceURI( ctx.getJsonRequestBody(), service.getDomainResourceUri() );
			
		} else if(service.getDomainKeyXpath().contains("@")) {
			
			// key in the form "xpath@attribute"
			String[] domainKeyXpath = service.getDomainKeyXpath().split("@");

			String xPathElem = domainKeyXpath[0];
			String attName = domainKeyXpath[1];

			Element elem = XMLUtils.SimpleXPath.selectSingleNode(ctx.getRequestBody(), xPathElem);
			if (elem != null) {
				entityName = elem.getAttributeValue(attName);
			}
		} else {
			entityName = XMLUtils.SimpleXPath.getNodeText(ctx.getRequestBody(), service.getDomainKeyXpath());
		}

		if (entityName != null) {
			
			resources = getResourceListFromEntity(entityName);
			
			putRequireService(service, resources);
		}

		return resources;
	}

	private String getEntityNameFromResourceURI(JsonObject jsonRequestBody, String path) throws URISyntaxException {
		String resourceURI = getJsonElementFromPath(jsonRequestBody, path);
		return new URI(resourceURI).getAuthority();
	}

	private Collection<Resource> getResourceListFromEntity(String entityName) throws Exception{
		
		Collection<Resource> resources = new ArrayList<>();

		try {
			String tableName = authorizationProvider.translateToTable(entityName);
			if (tableName != null) {
				Domain domain = dataDomainModel.getDomainByTableName(tableName);
				
				if (domain != null) {
					resources = domain.getResources();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return resources;
	}

	private void putRequireService(Service service, Collection<Resource> resources) {
		if(resources != null) {
			for (Resource resource : resources) {
				if(StringUtils.isEmpty(resource.getRequire())) {
					resource.setRequireService(service.getRequireAccess());
				}
			}
		}
	}

	private Collection<Resource> getResourcesFromGroup(Service service) {

		Collection<Resource> resources = new ArrayList<>();
		
		Group group = authorizationModel.getGroup(service.getGroup());
		if (group != null) {
			if(!group.getDomains().isEmpty()) {
				for (String domainName : group.getDomains()) {
					resources = searchResourcesByDomain(resources, domainName);
				}
			}else {
				resources = group.getResources();
			}
		}
		
		if(!StringUtils.isEmpty(service.getRequireAccess())) {
			for (Resource resource : resources) {
				resource.setRequireService(service.getRequireAccess());
			}
		}

		return resources;
	}

	private Collection<Resource> searchResourcesByDomain(Collection<Resource> resources, String domainName) {
		Domain domain = dataDomainModel.getDomainByName(domainName);
		if (domain != null) {
			resources = domain.getResources();
		}else {
			resources = new ArrayList<Resource>();
		}
		return resources;
	}

	private Collection<Resource> getResourcesFromDomain(Service service) {

		Collection<Resource> resources = new ArrayList<>();
		String domainName = service.getDomainName();
		if(!StringUtils.isEmpty(domainName)) {
			resources = searchResourcesByDomain(resources, domainName);
			
			putRequireService(service, resources);
		}
		
		return resources;
	}

	private List<Resource> getResourcesFromTargetProvider(String targetProviderClass) throws Exception{
		
		List<Resource> resources = new ArrayList<>();

		ServiceContext ctx = ServiceContext.getCurrent();

		IAuthorizationTarget instance;

		try {
			
			// provider instances are cached per class name
			if (iAuthByClassName.containsKey(targetProviderClass)) {
				  instance = iAuthByClassName.get(targetProviderClass);
			} else {
				instance = (IAuthorizationTarget) Class.forName(targetProviderClass).newInstance();
				iAuthByClassName.put(targetProviderClass, instance);
			}

			resources = instance.getResourceList(ctx);
			
		} catch (Exception e) {
			throw e;
		}

		return resources;
	}

	private String getJsonElementFromPath(JsonObject jo, String path) {
		
		String[] paths = path.split("\\.");

		for (int i = 0; i < paths.length; i++) {
			
			// "requestBody" refers to the root object itself
			if ("requestBody".equals(paths[i])) {
				continue;
			}
	
			JsonElement je =  jo.get(paths[i]);
			
			if (!je.isJsonObject()) {
				return je.getAsString();
			}
			
			jo = je.getAsJsonObject();
		}
		
		return null;
	}

	ValidateType buildValidateType(Module module, Service service) {
					  
		if(!getResourcesFromResource(service).isEmpty())
			return ValidateType.RESOURCE;
		
		
		String jsonPath = service.getDomainKeyJsonPath();
		String xPathKey = service.getDomainKeyXpath();
		String resourceUri = service.getDomainResourceUri();
		
		if(StringUtils.isEmpty(jsonPath) && StringUtils.isEmpty(xPathKey) && StringUtils.isEmpty(resourceUri)) {
			
			if(!StringUtils.isEmpty(service.getGroup()))
				return ValidateType.GROUP;
			
			if(!StringUtils.isEmpty(service.getDomainName()))
				return ValidateType.DOMAIN;
			
			if(!StringUtils.isEmpty(module.getTargetProviderClass()))
				return ValidateType.TARGET_PROVIDER;
			
			return ValidateType.UNDEFINED;
		}

		if(!StringUtils.isEmpty(jsonPath)) {
			return ValidateType.DOMAIN_KEY_JSON;
		}else if (!StringUtils.isEmpty(resourceUri)){
			return ValidateType.DOMAIN_RESOURCE_URI;
		}else{
			return ValidateType.DOMAIN_KEY_XPATH;
		}
	}

	enum ValidateType { RESOURCE, DOMAIN_KEY_XPATH, DOMAIN_KEY_JSON, GROUP, DOMAIN, TARGET_PROVIDER, EXT, UNDEFINED, DOMAIN_RESOURCE_URI };
	

	public void initialize(ServletConfig config) throws Exception {
		InputStream authInput = config.getServletContext().getResourceAsStream("/WEB-INF/resources/authorization-meta.xml");
		InputStream domainInput = config.getServletContext().getResourceAsStream("/WEB-INF/resources/data-domains.xml");

		if (authInput != null) {
			addAuthorizarion(authInput);
			authInput.close();
		}
		if (domainInput != null) {
			addDataDomain(domainInput);
			domainInput.close();
		}
		
	}

}
