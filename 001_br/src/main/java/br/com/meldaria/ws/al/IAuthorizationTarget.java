package br.com.meldaria.ws.al;

import br.com.meldaria.ws.ServiceContext;

import java.util.List;

public interface IAuthorizationTarget {
	List<Resource> getResourceList(ServiceContext ctx) ;
}
