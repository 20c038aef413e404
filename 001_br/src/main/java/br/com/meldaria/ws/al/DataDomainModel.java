package br.com.meldaria.ws.al;

import java.util.HashMap;
import java.util.Map;

public final class DataDomainModel {
	Map<String, Domain> domainByName;
	Map<String, Domain> domainByTableName;

	static DataDomainModel dataDomainModel = null;

	DataDomainModel() {
		domainByName = new HashMap<>();
		domainByTableName = new HashMap<String, Domain>();
	}

	public static DataDomainModel getInstance() {
		if (dataDomainModel == null) {
			dataDomainModel = new DataDomainModel();
		}
		return dataDomainModel;
	}

	public void addDomain(Domain d) {
		domainByName.put(d.getName(), d);

		for (String tableName : d.getTables()) {
			
			// a table already mapped keeps its domain and receives the missing resources
			if ( domainByTableName.containsKey(tableName) ) {
				
				for (Resource resource : d.getResources()) {
					
					if (!domainByTableName.get(tableName).getResources().contains(resource)) {
					    domainByTableName.get(tableName).addResource(resource);
					}

				}

			} else {
				domainByTableName.put(tableName, d);
			}

		}
	}

	Domain getDomainByTableName(String tableName) {
		return domainByTableName.get(tableName);
	}

	Domain getDomainByName(String domainName) {
		return domainByName.get(domainName);
	}
}
