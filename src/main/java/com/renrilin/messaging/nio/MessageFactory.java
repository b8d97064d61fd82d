package com.renrilin.messaging.nio;

import com.renrilin.logging.Logger;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageFactory;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.protos.MessageIdMap;

import java.util.HashMap;

/**
 * It works as follows: 1.) If object exists in MessageIdMap, it uses ProtoFactory to wrap it 2.) If the object is in the
 * hashmap (by id) it directly instantiates an object from the class 3.) Else, return null
 */
class MessageFactory implements IMessageFactory {
	private static final Logger log = Logger.getLogger(MessageFactory.class.getName());
	private final HashMap<Object, Class<?>> typeMap = new HashMap<Object, Class<?>>();

	public MessageFactory() { }

	@Override
	public void addType(long typeId, Class<?> type) {
		final Short key = new Short((short) typeId);

		if (typeMap.containsKey(key) || (MessageIdMap.getClassForId(key) != null)) {
			if (log.isDebugEnabled()) {
				log.debug("Skipping type - already exists : " + key);
			}
			return;
		}

		if (log.isDebugEnabled()) {
			log.debug("Adding type: " + (short) typeId + " with class " + type);
		}

		synchronized (typeMap) {
			Class<?> currentType = typeMap.get(key);
			if (currentType == null || currentType.equals(type)) {
				typeMap.put(key, type);
				typeMap.put(type.getName(), type);
			}
			else {
				throw new RuntimeException("Unable to add, type mismatch  - typeId=" + typeId + ", message=" + type
						+ ", existingMessage=" + currentType);
			}
		}
	}

	@Override
	public IMessage newInstance(long typeId) {
		final Short key = new Short((short) typeId);

		IMessage message;

		// Use MessageIdMap if there's a known class with this id
		if (MessageIdMap.getClassForId(key) != null) {
			message = ProtoFactory.WrapMessage(MessageIdMap.CreateMessage((short) typeId));
		}
		else {
			message = null;
			Class<?> type = null;
			synchronized (typeMap) {
				type = typeMap.get(key);
			}
			if (type != null) {
				try {
					message = (IMessage) type.newInstance();
				}
				catch (Exception e) {
					log.error("Unable to instantiate new instance! Missing default constructor? - typeId=" + typeId
							+ ", type=" + type);
					message = null;
				}
			}
		}
		return message;
	}

	@Override
	public boolean hasType(long typeId) {
		final Short key = new Short((short) typeId);

		return typeMap.containsKey(key) || (MessageIdMap.getClassForId(key) != null);
	}

	void clear() {
		typeMap.clear();
	}
}
