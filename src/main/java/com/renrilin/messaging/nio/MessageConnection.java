package com.renrilin.messaging.nio;

import com.renrilin.crypto.HashUtility;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageFactory;
import com.renrilin.messaging.IMessageSender;
import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.ISharedMemoryMessage;
import com.renrilin.messaging.MessageDiscardedException;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.ClassMessage;
import com.renrilin.messaging.message.IDiscardableMessage;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.messaging.security.ISecurityProvider;
import com.renrilin.nio.DataBuffer;
import com.renrilin.nio.DataBufferList;
import com.renrilin.nio.net.Connection;
import com.renrilin.nio.net.DisconnectedException;
import com.renrilin.nio.net.SendBufferQueue;
import com.renrilin.nio.shared.SharedMemoryBuffer;
import com.renrilin.protomover.MessageHeader;
import com.renrilin.protomover.MessageHeaderOptions;
import com.renrilin.protos.MessageIdMap;
import com.renrilin.protos.MessagingMessages;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * This implementations of the
 * <code>Connection</code> class provides support for the Messaging
 * library. This allows an application to send application-level messages (and
 * have them received by the other end of the connection).
 * 
 * In addition to sending messages, this implementation of the connection acts
 * as a receiver of those messages as well, assembling them and handing them
 * to the message queue.
 */

public class MessageConnection extends Connection implements IMessageSender {
	private static final byte[] EMPTY = new byte[0];
	private static short SECURITY_PROVIDER_FINISHED_MSG_ID = MessageIdMap.getIdForClass(MessagingMessages.SecurityProviderFinished.class);
    private static int LARGE_MESSAGE_SIZE = 2 * 1024 * 1024;    // 2MB

	/**
     * Returns true when this connection has messages pending handling from the
     * queue. Since messages are processed by the queue,
     * <code>isActive()</code> returns true when this connection has messages
     * pending a handling from the queue.
     * @return true if messages are enqueued
     */
    public boolean isActive() {
        return this.enqueued;
    }
    
    public int getNumberPendingMessages() {
        return this.messageList.size();
    }

	private int maxMessageSize = 20 * 1024 * 1024;	// 20MB

	final ArrayList<MessageListItem> messageList = new ArrayList<MessageListItem>(75);
	private int maxBufferSize = 64 * 1024; // save room for at least 64K 
	private int currentSize;
	private final Object[] readMonitor = new Object[0];
	private MessageQueue messageQueue;
	private boolean discardMessages = false;

	private boolean enqueued;

    private ISecurityProvider securityProvider;

    void setDiscardMessages(boolean b) {
    	this.discardMessages = b;
    }
    
	private final MessageBuffer readBuffer = new MessageBuffer();

	// packet used to hand messages to the queue
	private MessageQueuePacket packet = new MessageQueuePacket(this);

	final static class MessageListItem {
		final MessageHeader messageHeader;
		final ByteBuffer dataBuffer;

		MessageListItem(MessageHeader header, ByteBuffer dataBuffer) {
			this.messageHeader = header;
			this.dataBuffer = dataBuffer;
		}
	}

    /**
     * This internal method is called whenever a complete message packet has been
     * assembled. These messages are then added to the message queue for handling.
     * @param messageHeader
     * @param dataBuffer
     */
	private final void addMessage(MessageHeader messageHeader, ByteBuffer dataBuffer) {
		if (log.isDebugEnabled()) log.debug("MessageConnection addingMessage: " + messageHeader.getMessageId());
        // -32669 is the message id of a ClassMessage
        if(messageHeader.getMessageId() == -32669) {
        	addClassMessage(messageHeader, dataBuffer);
        } else {
        	// create an object that tracks the messages until the have been handled
    		MessageListItem item = new MessageListItem(messageHeader, dataBuffer);
    		messageList.add(item);
    		currentSize += item.dataBuffer.remaining();
    		enqueueMessages();
        }
	}
	
	private final void enqueueMessages() {
        if (!enqueued) {
        	packet.messages.clear();

        	int numMessages =messageList.size();
        	if(numMessages > 0) {
            	// convert messages for handle queue
	        	for (int i = 0; i < numMessages; i++) {
	        		MessageListItem item = messageList.get(i);
	        		IMessage message = buildMessage(item.messageHeader, item.dataBuffer);
	        		assert !(message instanceof ClassMessage);
	        		packet.messages.add(message);
	        	}
	        	messageList.clear();
	        	currentSize = 0;
            	
            	// enqueue messages
                packet.enqueuedTime = System.currentTimeMillis();
                messageQueue.add(packet);
                this.enqueued = true;

                if(log.isTraceEnabled()) log.trace("enqueueMessages() enqueing/handling messages " + packet.messages);
            }
        }
	}
	/**
	 * Adds a new dynamic type to the message factory.
	 * @param dataBuffer
	 */
    private final void addClassMessage(MessageHeader header, ByteBuffer dataBuffer) {
        ClassMessage classMessage = (ClassMessage) buildMessage(header, dataBuffer);
        Session session = classMessage.getSession();
		IMessageFactory messageFactory = session.getMessageFactory();
        long remoteId = classMessage.getTypeId();
        Class<?> type = classMessage.getType();
        if(type==null) {
        	log.warn("SessionId: " + session.getSessionId() + " Unable to load dynamic class for typeId " + remoteId);
        } else if(!IMessage.class.isAssignableFrom(type)) {
        	log.warn("SessionId: " + session.getSessionId() + " Dynamic class for typeId " + remoteId + " is not a message type: " + type.getName());
        } else {
        	messageFactory.addType(remoteId, type);
        }
    }

    
	/**
	 * This internal method builds a new message of the indicated type.
	 * @param messageHeader
	 * @param dataBuffer
	 */
	private final IMessage buildMessage(MessageHeader messageHeader, ByteBuffer dataBuffer) {
		try {
			byte[] messageData = dataBuffer.array();
			IMessage message = session.getMessageFactory().newInstance(messageHeader.getMessageId());
			if(log.isDebugEnabled()) log.debug("MessageConnection.buildMessage : " + messageHeader.toString());
			
			if (message == null) {
				throw new DebugRuntimeException("buildMessage(): Disconnect! Unknown messageId=" + messageHeader.getMessageId() + ", session=" + session + ", dataBuffer=" + dataBuffer);
			}

			if(message instanceof ProtoWrapper)
                ((ProtoWrapper)message).setMessageHeader(messageHeader);
			
			message.setSession(session);
            
            if (!messageHeader.isUsingOldHeaderFormat()) {
                // Validate nonce before processing message
                if (messageHeader.getNonceOption()) {
                	if(!session.getReceivingNonceManager().isValid(messageHeader.getNonce()))
                		throw new DebugRuntimeException("buildMessage(): Disconnect! Message contained an invalid nonce.");
                    session.getReceivingNonceManager().setNonce(messageHeader.getNonce());
                }
                
                // Validate MAC, decrypt message data before parsing
                if (messageHeader.getMACOption()) {
                	if (!HashUtility.validateMAC(session.getServerWriteMacSecret(), messageData, messageHeader.getMAC()))
                		throw new DebugRuntimeException("buildMessage(): Disconnect! The MAC was not valid for the message sent.");
                }
            }

            if(isMessageSecure(message))
                messageData = securityProvider.decrypt(session, messageData);
			
			message.fromBytes(messageData);
            
			if(log.isTraceEnabled()) log.trace("buildMessage() message built - messageId="+messageHeader.getMessageId()+", sessionId="+(session!=null?""+session.getSessionId():"NA")+", message="+message);
			return message;
		} catch (Exception e) {
			log.warn("Error building message: " + e.getMessage());
			throw new DebugRuntimeException("buildMessage(): Disconnect! Exception! messageId=" + messageHeader.getMessageId() + ", session=" + session + ", dataBuffer=" + dataBuffer, e);
		}
	}

	private final void notifyMessageType(IMessage message, boolean discardable) throws MessagingClosed, MessageException {
		//Now we add a layer of information that will allow us to deliver messages across the transport layer
		//dynamically without the need to have all the types defined statically on each side and for the factory id's to be the same
		IMessageFactory messageFactory = session.getMessageFactory();
		long remoteId = message.getRemoteId();
		if(!messageFactory.hasType(remoteId)) {
			Class<?> type = message.getClass();
			sendMessage(new ClassMessage(remoteId, type), discardable);
			messageFactory.addType(remoteId, type);
		}
	}
	
	private final boolean isMessageSecure(IMessage message) {
        return securityProvider == null ? false : (message instanceof ProtoWrapper ? ((ProtoWrapper)message).getMessageHeader().getEncryptionOption() : (message instanceof ISecureMessage));
    }
	
	private final static int readIntoBuffer(ReadableByteChannel in, ByteBuffer buffer) throws IOException {
		int bytesRead = in.read(buffer);

		if (bytesRead == -1) {
			throw new IOException("End-of-stream - in=" + in);
		}

		return bytesRead;
	}

	private final boolean hasRoom(){
		// can always add if no messages
		return messageList.isEmpty() || currentSize < maxBufferSize;
	}

	void  messagesHandled(){
		// flag that messages hve been handled
		synchronized(readMonitor){			
			this.enqueued = false;
			enqueueMessages();
			getContext().addReadInterest();
		}
	}

	final void setMessageQueue(MessageQueue messageQueue) {
		this.messageQueue = messageQueue;
	}
	
	public void setMaxMessageSize(int maxMessageSize) {
		this.maxMessageSize = maxMessageSize;
	}
	
	void setInboundMessageBufferSize(int sizeInBytes) {
		this.maxBufferSize = sizeInBytes;
	}
	
	private Session session;
	public final Session getSession(){
		return this.session;
	}

	/* This method is called by the application in order to send a message over
	 * the Connection to the remote server. In this implementation, the message
	 * will be converted into a series of bytes, and written to the connection.
	 */
	public void sendMessage(IMessage message) throws MessagingClosed, MessageException, MessageDiscardedException {
        sendMessage(message, this.discardMessages || (message instanceof IDiscardableMessage));
    }
	
	private void sendMessage(IMessage message, boolean discardable) throws MessagingClosed, MessageException, MessageDiscardedException {
		if( !(message instanceof ProtoWrapper) && !(message instanceof ClassMessage) ){
			notifyMessageType(message, discardable);
		}

		// Data to send
        DataBuffer messageData;
        try {
            if( message instanceof ISharedMemoryMessage ){
                assert isMessageSecure(message) == false : "shared memory messages may not be set to secure mode";
                ISharedMemoryMessage sharedMemoryMessage = (ISharedMemoryMessage)message;
                sharedMemoryMessage.prepare();
                
                SharedMemoryBuffer buffer = sharedMemoryMessage.getSharedMemoryBuffer();
                // Ensure position the same across all segments (for update segments too) 
                buffer.reset();
                messageData = buffer;
            } else {
                // No wrapper, pure message
            	byte[] bytes = isMessageSecure(message) ? securityProvider.encrypt(session, message.toBytes()) : message.toBytes();
                if(bytes == null) bytes = EMPTY;
                messageData = new DataBuffer(ByteBuffer.wrap(bytes));
            }
        
			// Determine if priority
			boolean priority;
			if (message instanceof ProtoWrapper) {
				priority = ((ProtoWrapper) message).getHighPriority();
			} else {
				priority = message instanceof IPriorityMessage;
			}
	
			// Init partially initialized messageheader; the remaining fields
            // are set when the full header is completed.
            // @see completeHeaderBuffer.
			MessageHeader header = initMessageHeader(message, messageData, isMessageSecure(message));
            
	
			// Create a new DataBufferList and write it to the connection
			DataBufferList dataList = prepareDataBuffer(message, header, messageData, priority, discardable);

			try {
				super.write(dataList);
                
                // Once the 'SecurityProviderFinished' message has been handed
                // off for writing, the following messages in the stream must
                // use encrypted headers, so the flag is set right away.
				if (header.getMessageId() == SECURITY_PROVIDER_FINISHED_MSG_ID && session.getMessageProvider().isSecurityEnabled()) {
                    session.setHasEncryptedHeaders(true);
                }
			} catch (SendBufferQueue.DiscardedException e) {
				throw new MessageDiscardedException((int) messageData.getBuffer().remaining());
			}
			
			if(log.isTraceEnabled()) log.trace("sendMessage() message=" + message + ", messageId="+message.getRemoteId() + ", dataLength=" + messageData.getBuffer().remaining() + ", priority=" + priority + ", dataList=" + dataList);
		} catch (DisconnectedException e) {
			log.warn("MessageConnection caught " + e);
			throw new MessagingClosed();
		} catch (MessageDiscardedException e) {
			throw e;
		} catch (Exception e) {
			throw new MessageException("Exception writing message=" + message + ", e=" + e + ", " + this, e);
		}
	}

    /**
     * Extracts the message header from the message.
     * @param message
     * @param messageData
     * @param messageSecure
     */
    private MessageHeader initMessageHeader(IMessage message, DataBuffer messageData, boolean messageSecure) {
        MessageHeader header;
        
        if (message instanceof ProtoWrapper) {
            ProtoWrapper protoWrapperMessage = ((ProtoWrapper) message);
            header = protoWrapperMessage.getMessageHeader();
            header.setEncryptionOption(messageSecure);
        } else {
        	header = MessageHeader.headerForOutgoingMessage(!session.isUsingProtoMoverHeaders());
        	header.setMessageId((short)message.getRemoteId());
        }

        header.setEncryptHeader(session.hasEncryptedHeaders());
        header.setLength(messageData.getBuffer().remaining());
    	if(log.isDebugEnabled()) log.debug("Initialized Prelim Header: " + header.toString());

        return header;
    }

    /**
     * Prepares an IMessage for sending. Returns a data buffer list that represents
     * both the header and the data that is to be sent.
     * 
     * @param message
     * @param header
     * @param messageData
     * @param priority
     * @return A properly formated data buffer list containing the headers/data that is to be sent.
     */
    private DataBufferList prepareDataBuffer(IMessage message, MessageHeader header, DataBuffer messageData, boolean priority, boolean discardable) {
        int headerLength;
        if( header.isUsingOldHeaderFormat() ){
        	headerLength = 6;
        } else {
        	headerLength = 16;
        }
        
        DataBuffer[] data = new DataBuffer[] {new DataBuffer(ByteBuffer.allocate(headerLength)), messageData} ; 
        
        DataBufferList dataList = new MessageDataBufferList(data, header, priority, discardable);
        
        return dataList;
    }
    
    /**
     * Finish building the header buffer by setting up all required fields.  It
     * is assumed that at this point the entire payload has been fully written
     * and buffered, so if the MessageHeader requires a hashed signature of the
     * payload, it will succeed.
     *
     * This method will flip the headerBuffer, and put the read offset at the top
     * of the buffer.
     * 
     * @param bufferList the bufferList to complete the header for
     */
    private void completeHeaderBuffer(MessageDataBufferList bufferList) {
        MessageHeader header = bufferList.getHeader();
        
        if (bufferList.isHeaderBufferComplete() == true) {
            // Nothing to do, just return
            return;
        }
        
        DataBuffer headerBuffer = bufferList.array()[0];
        DataBuffer msgBuffer    = bufferList.array()[1];
        
        if (header.isInitialized() == false) {
        	if( header.isUsingOldHeaderFormat() ){
        		throw new DebugRuntimeException("Unexpected state of headerbuffer, using legacy format, should have been initialized at this point" + header);
        	}
                
            if(header.getNonceOption()) 
                header.setNonce(session.getSendingNonceManager().next());
            
            if(header.getMACOption() ){
            	byte[] msgBytes = new byte[(int)msgBuffer.getBuffer().remaining()];
                msgBuffer.getBuffer().mark();
            	msgBuffer.getBuffer().get(msgBytes);
            	msgBuffer.getBuffer().reset();
	
	            header.setMAC(HashUtility.generateMAC(session.getClientWriteMacSecret(), msgBytes));
            }

        }
        
        try {
            byte[] headerBytes = header.toBytes();
        	if(log.isDebugEnabled()) log.debug("Initialized Final Header: " + header.toString());

            // Encrypt headerBytes, if needed
            if(header.encryptHeader())
            	headerBytes = securityProvider.encrypt(session.getHeaderCipherPair(), headerBytes);
            
            headerBuffer.getBuffer().put(headerBytes);
            headerBuffer.getBuffer().flip();

            bufferList.setHeaderBufferComplete(true);
        } catch (MessageHeader.HeaderNotInitialized hni) {
            throw new DebugRuntimeException("Unexpected state of headerbuffer, should have been initialized at this point" + header);
        } catch (Exception ex) {
            throw new DebugRuntimeException("Exception while completeing MessageHeader buffer:", ex);
   
        }
        
    }
    
	/*
	 * Returns the next data buffer list from the underlying Connection. If it
	 * is a MessageDataBufferList, its header buffer is completed first.
	 */
	public DataBufferList getDataBufferList() throws IOException {
        // we do not know if the returned data list is a MessageDataBufferList,
        // try to complete the header if it is
		MessageDataBufferList buffer;
        try {
            buffer = (MessageDataBufferList) super.getDataBufferList();
        } catch(Exception e){
        	return super.getDataBufferList();
        }

        // if set, complete the header buffer
        if (buffer != null) {
            completeHeaderBuffer(buffer);
        }
        
        return buffer;
    }

	public final void setSession(Session session){
		this.session = session;
		this.securityProvider = session.getMessageProvider().getSecurityProvider();
	}

	public void close() {
		super.close();
		synchronized(readMonitor){
			messageList.clear();
			currentSize = 0;
		}
    }

	/* Reads available data from the channel, if there is room for more
	 * messages; otherwise read interest is removed.
	 */
	public int read() throws IOException {
		synchronized(readMonitor){			
			// read all available data in
			int bytesRead = 0;
			if(hasRoom()){
				ReadableByteChannel in = getContext().getChannel();
				if (in == null)
					throw new IOException(getContext() + " read() Channel is NULL, closed");

				bytesRead = readBuffer.read(in, session);
			} else {
				getContext().removeReadInterest();
			}

			if (bytesRead == -1) {
				throw new IOException(getContext() + " read() Remote socket closed");
			}
			return bytesRead;
		}
	}

	/* This class is responsible for taking data and assembling it into discrete
	 * messages to be handled.
	 */
	final class MessageBuffer {
        MessageHeaderBuffer headerBuffer;
		MessageHeader messageHeader;

		ByteBuffer payloadBuffer;

		final void clear(){
			headerBuffer = null;
			messageHeader = null;
			payloadBuffer = null;
		}

		final int read(ReadableByteChannel in, Session session) throws IOException {
			int bytesRead = 0;

			if (messageHeader == null) {
			    bytesRead += loadMessageHeader(in);
			}
			
			if (messageHeader != null) {
                bytesRead += loadPayloadBuffer(in);
	            
	            if (!payloadBuffer.hasRemaining()) {
	                payloadBuffer.flip();
	                
                    addMessage(messageHeader, payloadBuffer);
		            clear();
		        }
			}
			return bytesRead;
		}
        
        private int loadMessageHeader(ReadableByteChannel in) throws IOException {
            if (headerBuffer == null) {
                headerBuffer = new MessageHeaderBuffer(session);
            }
            
            int bytesRead = headerBuffer.read(in);
           
            if (headerBuffer.isFull()) {
                try {
                    messageHeader = headerBuffer.buildMessageHeader();
                    validateMessageType();
                    validateMessageLength();
                    if(session.getMessageProvider().isSecurityEnabled() && messageHeader.getMessageId() == SECURITY_PROVIDER_FINISHED_MSG_ID){
                    	session.setHasEncryptedHeaders(true);
                    }
                } catch (IllegalStateException e) {
                    throw new DebugRuntimeException("Failed to build MessageHeader from buffer even though buffer reported it was full!", e);
                }
            }
            
            return bytesRead;
        }
        
        private int loadPayloadBuffer(ReadableByteChannel in) throws IOException {
            if (payloadBuffer == null) {
                validateMessageLength();
                payloadBuffer = ByteBuffer.allocate((int) messageHeader.getLength());
            }
            
            return readIntoBuffer(in, payloadBuffer);
        }
        
        private void validateMessageLength() {
            // Make sure that the amount of data follows within bounds
            if (messageHeader.getLength() > maxMessageSize) {
                throw new DebugRuntimeException("Invalid message size!" + 
                        " - maxMessageSize=" + maxMessageSize + 
                        ", dataLength=" + messageHeader.getLength() + 
                        ", header=" + messageHeader + ", typeId=" + messageHeader.getMessageId() + 
                        ", session=" + getSession());
            }
            
            if (messageHeader.getLength() < 0) {
                throw new DebugRuntimeException("Invalid message size!" + 
                        " - dataLength=" + messageHeader.getLength() + 
                        ", header=" + messageHeader + ", typeId=" + messageHeader.getMessageId() + 
                        ", session=" + getSession());
            }
            
            // Just log a reasonably large message
            if (messageHeader.getLength() > LARGE_MESSAGE_SIZE) {
                log.info("Received very large message - " +
                        "dataLength=" + messageHeader.getLength() + 
                        ", header=" + messageHeader + ", typeId=" + messageHeader.getMessageId() + 
                        ", session=" + getSession());
            }
        }
        
        private void validateMessageType() {
            if (!getSession().getMessageFactory().hasType(messageHeader.getMessageId())) {
                throw new DebugRuntimeException("Invalid message type!" + 
                        " - typeId=" + messageHeader.getMessageId() + 
                        ", header=" + messageHeader + ", maxMessageSize=" + maxMessageSize + 
                        ", session=" + getSession());
            }
        }
	}
	 
	/**
	 * Class to keep track of a message header as it is gradually loaded from the underlying stream.
	 * Handles both the old and the current header formats.
	 */
	final class MessageHeaderBuffer{
	    private final short SERIALIZATION_SCHEME_MESSAGE_ID = MessageIdMap.getIdForClass(MessagingMessages.MessageSerializationScheme.class);
	    private final short PROTO_SECURITY_PROVIDER_READY_MESSAGE_ID = MessageIdMap.getIdForClass(MessagingMessages.SecurityProviderReady.class);
	    private final short LEGACY_SECURITY_PROVIDER_READY_MESSAGE_ID = -18782;

	    private ByteBuffer headerBuffer;

        /*
         * The header is assembled here because some of these fields
         * are needed even before the entire buffer is loaded.
         */
        private Short messageId                             = null;
	    private Integer payloadLength                        = null;
	    private byte[] nonce                                = null;
	    private byte[] mac                                  = null;
	    private MessageHeaderOptions options                = null;

	    private boolean useEncryptedHeaders                 = false;
	    private int finalHeaderLength                       = 0;
	    private int bytesProcessed                          = 0;
	    private ISecurityProvider secProvider;

        private Session session;
        private boolean useOldHeaderFormat;


	    /**
	     * Keep track of a MessageHeader as it is being loaded into a buffer.  Must still
	     * wait for the entire buffer to be filled before attempting to process it.
	     * If session.hasEncryptedHeaders(), the session must have a security provider.
	     * 
	     * @param session the session whose header settings apply
	     */
	    MessageHeaderBuffer(Session session) {
	        this.headerBuffer = ByteBuffer.allocate(16);
	        this.session = session;
	        this.useOldHeaderFormat = !this.session.isUsingProtoMoverHeaders();
	        
	        if (this.session.hasEncryptedHeaders()) {
	            this.secProvider = session.getMessageProvider().getSecurityProvider();
                
                if (this.secProvider == null) {
                    throw new DebugRuntimeException("buildMessage(): Disconnect!  Message header needs to be decrypted, but security provider is null." +
                            " session=" + this.session);
                }
                this.useEncryptedHeaders = true;
            }
	        
	        // Reset the buffer as if it has already been processed
	        this.headerBuffer.limit(0);
	    }
	    
	    /**
	     * Read from the incoming channel into the buffer.
	     * Populate header fields as the data comes in, decrypting
	     * if neccessary.  Calling isFull() will return true when
	     * there is no more to read.
	     * 
	     * @param in the readable channel to read data from
	     * @return number of bytes read
	     * @throws IOException if stream error occurrs or the end of the stream is reached
	     */
	    public int read(ReadableByteChannel in) throws IOException {
            if (isFull() == true) {
                throw new RuntimeException("Invalid read request, MessageHeaderBuffer is already full!");
            }
            
            // Prepare buffer for next read
	        initBufferForNextHeaderSegment();
            
	        int bytesRead = in.read(headerBuffer);
	        if (bytesRead == -1) {
	            throw new IOException("End-of-stream - in=" + in);
	        }
	        
	        if (headerBuffer.hasRemaining() == false) {
	            this.headerBuffer.flip();
	            
	            processBuffer();
	        }
	        
	        return bytesRead;
	    }
	    
	    /**
	     * Assembles a MessageHeader from the contents of headerBuffer.
	     * 
	     *  @returns a MessageHeader object made from the contents of headerBuffer
	     *  @throws IllegalStateException if function is called before the header has been completely populated
	     */
        public MessageHeader buildMessageHeader() throws IllegalStateException {
            if (isFull() == false) {
                throw new IllegalStateException("MessageHeaderBuffer is not yet full and cannot build a MessageHeader!");
            }
            
            MessageHeader header = new MessageHeader();    
            
            header.setMessageId(messageId);
            header.setLength(payloadLength);
            header.setIsUsingOldHeaderFormat(this.useOldHeaderFormat);
            if (!this.useOldHeaderFormat){
                header.setEncryptionOption(options.get(0));
                header.setCompressionOption(options.get(1));
                
                header.setNonceOption(options.get(2));
                if (header.getNonceOption()){
                    assert nonce != null && nonce.length == 4 : "Bad nonce buffer";
                    header.setNonce(nonce);
                }
                
                header.setMACOption(options.get(3));
                if (header.getMACOption()) {
                    assert mac != null && mac.length == 4 : "Bad MAC buffer";
                    header.setMAC(mac);
                }
            }
                        
            return header;
        }
        
	    /**
	     * Query whether the headerbuffer has received and processed enough data
	     * to accurately construct the MessageHeader from it.
	     * 
	     * @return true if buffer is full, false otherwise.
	     */
	    public boolean isFull() {
	        return (this.bytesProcessed != 0 &&    // have we processed anything yet?  AND
	                this.finalHeaderLength != 0 && // do we know how long we'll need to process to be done?  AND
	                this.bytesProcessed == this.finalHeaderLength);  // we have processed the calculated expected number of bytes!
	    }
	    
	    /** 
	     * Setup the headerBuffer so that it will be in the correct state for
	     * the next incomming call to processBuffer()
	     */
	    private void initBufferForNextHeaderSegment() {

            if (headerBuffer.hasRemaining() == true) {
                // This buffer is waiting for more data, it is not yet 'full'
                // and can not be 're-initialized'
                return;
            }

	        // Expand headerBuffer readable limit through following sequence:
	        // <message id> <options> <length> <nonce> <mac>
	        //
	        // Each field MUST be expected in this sequence or it WILL NOT BE READ properly!

	        int limit  = 0;
            	        
	        if (this.useEncryptedHeaders == true) {
	            limit = 16;
	            this.finalHeaderLength = limit;
	        } else if (this.messageId == null) {
                limit = 2;
            } else if (this.useOldHeaderFormat == true) {
                limit = 6;
                this.finalHeaderLength = limit;
            } else {
                limit = 16;
                this.finalHeaderLength = limit;
            }

	        // Change the readable limit of the buffer by limit - bytesProcessed
	        this.headerBuffer.limit(limit - this.bytesProcessed);
	    }
	    
	    /**
	     * Take the headerBuffer that has had another segment of data added to it,
	     * and extract the corresonding header fields.  Will decrypt if needed.
	     * 
         * @throws IOException
         */
        private void processBuffer() throws IOException {

            byte[] headerBytes = new byte[this.headerBuffer.limit()]; // Store raw headerbyte array for now, in case we need to decrypt

            // Read contents from headerBuffer without "consuming" the data in
            // case we need to decrypt the raw bytes
            headerBuffer.mark();
            headerBuffer.get(headerBytes);
            this.headerBuffer.reset();

            if (this.useEncryptedHeaders == true) {
                try {
                    headerBuffer.clear();
                    headerBuffer.put(this.secProvider.decrypt(session.getHeaderCipherPair(), headerBytes));
                    headerBuffer.flip();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new DebugRuntimeException("Unable to decrypt message header", ex);
                }
            }

            // Populate fields as normal based on data headerBuffer
            populateHeaderFields();

            // Count the number of bytes in the header segment we just processed
            this.bytesProcessed += headerBytes.length;
            
            headerBuffer.clear();   // Mark the bufffer as write mode
            headerBuffer.flip();    // Mark buffer as read mode with an empty limit
        }

        // Populate header fields based on the contents of headerBuffer.
        private void populateHeaderFields() throws IOException {

            while (this.headerBuffer.hasRemaining() == true) {

                if (this.messageId == null) {
                    this.messageId = new Short(this.headerBuffer.getShort());

                    // Reassign useOldHeaders upon processing the messageId
                    // if it is one of the "magic" messages which indicate
                    // which header format should be parsed.
                    processMagicMessages();
                } else if (this.useOldHeaderFormat == true) {
                    // old header parse
                    if (this.payloadLength != null) {
                        throw new DebugRuntimeException("Received additional bytes, but this message is fully initialized!" +
                                this);
                    }
                    this.payloadLength = new Integer(this.headerBuffer.getInt());
                } else {
                    // current header parse
                    if (this.options == null) {
                        byte[] optionBytes = new byte[2];
                        this.headerBuffer.get(optionBytes);
                        this.options = new MessageHeaderOptions(optionBytes);
                    } else if (this.payloadLength == null) {
                        this.payloadLength = new Integer(this.headerBuffer.getInt()); 
                    } else if (this.nonce == null) {
                        this.nonce = new byte[4];
                        this.headerBuffer.get(this.nonce);
                    } else if (this.mac == null) {
                        this.mac = new byte[4];
                        this.headerBuffer.get(this.mac);
                    } else {
                        throw new DebugRuntimeException("Received additional bytes, but this message is fully initialized!" +
                                this);
                    }
                }
            }
        }
        
        private void processMagicMessages() {
            // Append any new magic messages according to the header format they demand
            if (this.messageId.shortValue() == SERIALIZATION_SCHEME_MESSAGE_ID) {
                this.useOldHeaderFormat = false;
            }
            if (this.messageId.shortValue() == this.PROTO_SECURITY_PROVIDER_READY_MESSAGE_ID) {
                this.useOldHeaderFormat = false;
            }
            if (this.messageId.shortValue() == this.LEGACY_SECURITY_PROVIDER_READY_MESSAGE_ID) {
                this.useOldHeaderFormat = true;
            }
        }

        @Override
        public String toString() {
            return "MessageHeaderBuffer [" +
            		"messageId=" + messageId +
                    ", payloadLength=" + payloadLength +
                    ", nonce=" + Arrays.toString(nonce) +
                    ", mac=" + Arrays.toString(mac) +
                    ", options=" + options +
                    ", useOldHeaderFormat=" + useOldHeaderFormat +
                    ", useEncryptedHeaders=" +useEncryptedHeaders +
                    ", session=" + session +
                    "]";
        }
	 }
	
	public String toString(){
		StringBuilder b = new StringBuilder();
		b.append("MessageConnection[ sessionId="); if(this.session != null) b.append(this.session.getSessionId());
		b.append(", readBuffer=").append(readBuffer);
		b.append(", maxBufferSize = ").append(maxBufferSize);
		b.append(", currentSize = ").append(currentSize);
		b.append(", enqueued = ").append(isActive());
		b.append(", #items = ").append(messageList .size());
		b.append(", ").append(super.toString());
		b.append("]");
		return b.toString();
	}
}
