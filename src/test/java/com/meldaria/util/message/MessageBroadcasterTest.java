package com.meldaria.util.message;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MessageBroadcasterTest {

	@Test
	void messagesReachEveryReceiverOfTheirDomainAndId() {
		MessageBroadcaster mb = MessageBroadcaster.getSingleton();
		List<String> got = new ArrayList<String>();
		MessageReceiver first = msg -> got.add("1:" + msg.getData());
		MessageReceiver late = msg -> got.add("late:" + msg.getData());
		MessageReceiver second = msg -> {
			got.add("2:" + msg.getData());
			mb.addReceiver("test.domain", "evt", late);
		};
		mb.addReceiver("test.domain", "evt", first);
		mb.addReceiver("test.domain", "evt", second);
		assertTrue(mb.hasReceivers("test.domain", "evt"));
		assertFalse(mb.hasReceivers("test.domain", "other"));
		mb.sendMessage(new Message("test.domain", "evt", "x", this));
		mb.sendMessage(new Message("test.domain", "other", "y", this));
		assertEquals("[1:x, 2:x]", got.toString());
		mb.sendMessage(new Message("test.domain", "evt", "z", this));
		assertEquals("[1:x, 2:x, 1:z, 2:z, late:z]", got.toString());
	}
}
