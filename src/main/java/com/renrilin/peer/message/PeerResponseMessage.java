package com.renrilin.peer.message;

import com.renrilin.logging.Logger;
import com.renrilin.messaging.message.ResponseMessage;
import com.renrilin.peer.RemotePeer;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.PeerMessages;
import com.renrilin.protos.ProtoException;
import com.renrilin.utils.LangUtils;
import com.google.protobuf.Message;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This is the base class for peer response messages. It carries a set of errors
 * that can be used in the course of their processing. The errors are sent as strings
 * so that they can be reconstituted on the other side of the wire.
 */
public abstract class PeerResponseMessage extends ResponseMessage implements IPeerMessage, IProtobufSerializable {

	private static final long serialVersionUID = 1687245234235646141L;

	private static final Logger log = Logger.getLogger(PeerResponseMessage.class.getName());
	
	/**
	 * The strings are what get serialized. The transient enum set is rebuilt from them in
	 * fromObject and fromProtobuf, and every add updates both sets.
	 */
	private Set<String> msgErrors = new HashSet<String>();
	
    private transient Set<Enum> errors = new HashSet<Enum>();

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        errors = new HashSet<Enum>();
        for (String str : msgErrors) {
            errors.add(str2enum(str));
        }
    }

    /**
     * {@inheritDoc}
     */ 
    public RemotePeer getRemotePeer() {
        return PeerMessageUtil.getRemotePeer(this);
    }

    /**
     * {@inheritDoc}
     */ 
    public long getRemoteGuid() {
        return PeerMessageUtil.getRemoteGuid(getRemotePeer());
    }
	
    /* (non-Javadoc)
     * @see com.renrilin.messaging.message.ResponseMessage#fromObject(java.lang.Object)
     */
    @Override
	public void fromObject(Object o) {
    	PeerResponseMessage msg = (PeerResponseMessage) o;
    	// After this, both messages hold the same string set, so later adds on either show in
    	// both.
    	msgErrors = msg.msgErrors;
    	errors.clear();
    	for (Iterator<String> iter = msgErrors.iterator(); iter.hasNext();) {
			String str = iter.next();
			// Strings that do not resolve become UNKNOWN_ERROR. Several unknown strings then
			// collapse into one enum entry while all their strings are kept.
			Enum e = str2enum(str);
			errors.add(e);
		}
    }

	/**
	 * Returns true if there were no errors.
	 */
	public boolean isSuccess() {
        // Success is judged on the enum set, so an unresolved error still counts as a failure.
        return !LangUtils.hasElements(errors);
    }
    
	/**
	 * Returns the set of known errors.
	 * @return the set of known errors.
	 */
	public Set<Enum> errorSet() {
        return errors;
    }
    
	/**
	 * Adds an error to the set.
	 * @param error The error to add to the set.
	 */
	public void addError(Enum error) {
		String str = enum2Str(error);
		msgErrors.add(str);
        errors.add(error);
    }

	/**
	 * Adds an error to the set.
	 * @param error The error to add to the set.
	 */
	public void addError(String error) {
		msgErrors.add(error);
		errors.add(str2enum(error));
    }

	/**
	 * Returns the set of messages for the known errors.
	 * @return the set of messages for the known errors.
	 */
	public Set<String> errorMessageSet() {
		return msgErrors;
	}
	  /**
	 * Returns the first error in the set.
	 * @return The first error in the set.
	 */
	public Enum firstError() {
        // HashSet order is unspecified, so this is an arbitrary error, not the first one added.
        // Returns null when there are none.
        Enum result = null;
        for (Iterator<Enum> iter = errors.iterator(); iter.hasNext();) {
            result = iter.next();
            break;
        }
        return result;
    }
	
	/**
	 * Returns true if the specified error is found in the set.
	 * 
 	 * @param error The error to search for.
	 * @return True if the specified error is found in the set.
	 */
	public boolean contains(Enum error) {
		return errors.contains(error);
	}
    
	private String enum2Str(Enum error) {
		// Format is the enum's class name, a pipe, and the constant name. For example, a constant
		// TIMEOUT of com.example.Err gives "com.example.Err|TIMEOUT".
		String str = error.getClass().getName()+"|"+error.name();
		return str;
	}
	
	private Enum str2enum(String str) {
		Enum e;
		try {
			// The pipe is wrapped in a character class because split takes a regex. A string
			// without a pipe fails at split[1] and falls to UNKNOWN_ERROR.
			String[] split = str.split("[|]");
				
			Class<?> cls = Class.forName(split[0], false, PeerResponseMessage.class.getClassLoader());
			if (!Enum.class.isAssignableFrom(cls)) {
				throw new IllegalArgumentException(str);
			}
			Method method = cls.getMethod("valueOf", String.class);
			// valueOf is static, so it is invoked with no target. An unknown constant name throws
			// and is caught below.
			Object oo = method.invoke(null, new Object[] {split[1]});
			
			e = (Enum)oo;
		}
		catch (Throwable t) {
			// anything that cannot be resolved to an enum value becomes UNKNOWN_ERROR
			log.warn(PeerError.UNKNOWN_ERROR.name()+" is " + str);
			e = PeerError.UNKNOWN_ERROR;
		}
		
		return e;
	}
	  
    /**
     * {@inheritDoc}
     */ 
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[");
        buffer.append("remoteId=").append(getRemoteId());
        if(getSession()!=null) {
            buffer.append(", session=").append(getSession().getSessionId());  
	    // The remote peer is looked up only when a session is present.
	    if(getRemotePeer()!=null) {
		buffer.append(", remoteGuid=").append(getRemoteGuid());
	    }
        }
        if(!isSuccess()) {
            buffer.append(", errors=").append(errors);
        }
        buffer.append("] ");
        return buffer.toString();
    } 

    /* (non-Javadoc)
	 * @see com.renrilin.protos.IProtobufSerializable#toProtobuf()
	 */
	@Override
	public Message toProtobuf() {
		PeerMessages.PeerResponseMessage.Builder builder = PeerMessages.PeerResponseMessage.newBuilder();

		if (errorMessageSet() != null) {
			// Strings are sent exactly as stored, including ones that did not resolve to an enum
			// here.
			for (Object s : errorMessageSet().toArray()) {
				builder.addErrors((String) s);
			}
		}
		assert builder.isInitialized();
		return builder.build();
	}

	/* (non-Javadoc)
	 * @see com.renrilin.protos.IProtobufSerializable#fromProtobuf(com.google.protobuf.Message)
	 */
	@Override
	public void fromProtobuf(Message message) throws ProtoException {
		if (message == null || !(message instanceof PeerMessages.PeerResponseMessage))
			throw new ProtoException("Could not deserialize "+getClass().getCanonicalName()+". The incoming protobuf message is invalid.");
		PeerMessages.PeerResponseMessage msg = (PeerMessages.PeerResponseMessage) message;
		// Errors are added to any already held rather than replacing them. Duplicates collapse
		// because both collections are sets.
		if (msg.getErrorsCount() > 0) {
			for (String string : msg.getErrorsList()) {
				addError(string);
			}
		}
	}
	
}
