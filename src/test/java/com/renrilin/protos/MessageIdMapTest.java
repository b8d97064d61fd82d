package com.renrilin.protos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.google.protobuf.ByteString;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.RequestProtoWrapper;
import com.renrilin.protomover.ProtomoverMessageOptionsHelper;
import com.renrilin.protos.core.CommandMessages;

public class MessageIdMapTest {

	/**
	 * The given descriptors link to the generated files, and every mapped class carries the id the
	 * map gives it in its own message options (the id the sender puts in the header).
	 */
	@Test
	public void everyMappedMessageCarriesItsMapIdInItsOptions() {
		assertNotNull(DesktopMessages.getDescriptor());
		assertNotNull(ServiceMessages.getDescriptor());
		for (Map.Entry<Class<?>, Short> e : MessageIdMap.idsForClassNames.entrySet()) {
			short id = e.getValue().shortValue();
			com.google.protobuf.Message m = MessageIdMap.CreateMessage(id);
			assertEquals(e.getKey(), m.getClass());
			assertEquals(e.getKey().getName(), id, ProtomoverMessageOptionsHelper.getMessageOptions(m).getMessageUid());
		}
	}

	/** A request is wrapped with its map id and a fresh request id, and reads back from its bytes. */
	@Test
	public void requestGoesThroughProtoFactoryAndBack() {
		CommandMessages.FindChildrenRequest req = CommandMessages.FindChildrenRequest.newBuilder().setSourceGuid(42L)
				.setOriginationGuid(7L).setFileId(ByteString.copyFromUtf8("abc")).build();
		ProtoWrapper sent = ProtoFactory.WrapMessage(req);
		assertTrue(sent instanceof RequestProtoWrapper);
		short id = sent.getMessageHeader().getMessageId();
		assertEquals(MessageIdMap.getIdForClass(CommandMessages.FindChildrenRequest.class), id);
		assertTrue(sent.getRequestId() != 0);

		ProtoWrapper received = ProtoFactory.WrapMessage(MessageIdMap.CreateMessage(id));
		received.fromBytes(sent.toBytes());
		assertEquals(sent.getMessage(), received.getMessage());
		assertEquals(sent.getRequestId(), received.getRequestId());
	}
}
