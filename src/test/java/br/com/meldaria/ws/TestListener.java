package br.com.meldaria.ws;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Records the listener calls it gets, as "event:serviceName". */
public class TestListener implements ServiceInvocationListener {
	public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	public void beforeExecute(ServiceContext ctx) {
		events.add("before:" + ctx.getServiceName());
	}

	public void afterExecute(ServiceContext ctx) {
		events.add("after:" + ctx.getServiceName());
	}

	public void clean(ServiceContext ctx) {
		events.add("clean:" + ctx.getServiceName());
	}
}
