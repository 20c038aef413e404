package br.com.meldaria.ws;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.conversation.ConversationHandler;
import br.com.meldaria.ws.conversation.ConversationSignal;

import java.util.concurrent.atomic.AtomicInteger;

/** Test provider: one method per broker path under test. */
public class TestServices {
	static final AtomicInteger counter = new AtomicInteger();
	static final AtomicInteger attempts = new AtomicInteger();

	public void counter(ServiceContext ctx) {
		ctx.getBodyElement().setAttribute("count", String.valueOf(counter.incrementAndGet()));
	}

	public void stamp(ServiceContext ctx) {
		ctx.getBodyElement().setAttribute("appkey", br.com.meldaria.ws.gateway.StamperUtil.getCurrentStamper().getAppkey());
	}

	public void slow(ServiceContext ctx) throws Exception {
		Thread.sleep(700);
		counter(ctx);
	}

	public void retry(ServiceContext ctx) {
		if (attempts.incrementAndGet() % 2 == 1) {
			ctx.setRetryOnError(true);
			ctx.setSleepBetweenRetries(10);
			throw new IllegalStateException("primeira tentativa");
		}
	}

	public void autoRetry(ServiceContext ctx) {
		if (attempts.incrementAndGet() % 2 == 1) {
			throw new IllegalStateException("auto-retry-me");
		}
	}

	public void business(ServiceContext ctx) throws Exception {
		throw new BusinessException("Regra violada");
	}

	public void traced(ServiceContext ctx) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "TS-1", new Exception("falha rastreada"));
	}

	public void handled(ServiceContext ctx) throws Exception {
		throw new Exception("MSG_TRATADA_INI{\"CODIGO\":\"-20210\",\"OBJETO\":\"TGFCAB\",\"MENSAGEM\":\"ORA-20210: estoque insuficiente\"}MSG_TRATADA_FIM");
	}

	public void cancel(ServiceContext ctx) {
		throw new ServiceCanceledException();
	}

	public void clientEvent(ServiceContext ctx) {
		ctx.addClientEvent("confirm.me", null);
		throw new ServiceCanceledException(true);
	}

	public void conversation(ServiceContext ctx) {
		ConversationHandler hnd = ctx.getConversationHandler();
		ConversationHandler.StateData state = hnd.getStateData();
		state.set("step", "waiting");
		state.save();
		ConversationSignal go = hnd.aceptSignalFromClient("go", 20000);
		ConversationSignal done = new ConversationSignal("done");
		done.putData("answer", go.getAllData().get("value"));
		hnd.sendClientSignal(done);
		hnd.aceptSignalFromClient("bye", 20000);
		ctx.getBodyElement().setAttribute("value", String.valueOf(go.getAllData().get("value")));
	}
}
