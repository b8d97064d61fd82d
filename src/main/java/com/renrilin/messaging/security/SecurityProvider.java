/*
 * Runs a TLS-like key-agreement handshake over a Session, then encrypts and decrypts session
 * payloads with the resulting symmetric cipher pair. The accepting (local) side sends a ready
 * message carrying a server random. The connecting side uses a public key already stored in the
 * session, or asks the server for one. It then picks a random premaster secret, derives keys with
 * an HMAC-SHA384 based PRF, and sends the RSA-encrypted premaster package with an encrypted
 * handshake hash. The server opens the package with its private key, derives the same keys, checks
 * the hash, falls back to 128-bit keys if it cannot use 256-bit AES, and answers with its own
 * hash. Per-session progress lives in a HandshakeState stored in the session, and each handshake
 * step may run only once per session.
 */
package com.renrilin.messaging.security;

import com.renrilin.crypto.CipherPair;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.RSAKeyUtility;
import com.renrilin.crypto.SymmetricAlgorithm;
import com.renrilin.exception.DebugException;
import com.renrilin.messaging.ASessionWork;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.Session;
import com.renrilin.protos.MessagingMessages.MessageSerializationScheme;
import com.renrilin.protos.MessagingMessages.PublicKeyRequest;
import com.renrilin.protos.MessagingMessages.PublicKeyResponse;
import com.renrilin.protos.MessagingMessages.SecurityProviderFinished;
import com.renrilin.protos.MessagingMessages.SecurityProviderInitialized;
import com.renrilin.protos.MessagingMessages.SecurityProviderInitialized256;
import com.renrilin.protos.MessagingMessages.SecurityProviderReady;
import com.renrilin.protos.MessagingMessages.SecurityProviderRequest128;
import com.renrilin.protos.MessagingMessages.SerializationScheme;
import com.renrilin.protos.UtilsMessages.SymmetricAlgorithmID;
import com.renrilin.queue.BackgroundWorkQueue;
import com.renrilin.utils.Arrays1_6;
import com.renrilin.utils.ByteArray;
import com.google.protobuf.ByteString;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A less simplistic SSL handshake:
 * 
 * Phase 1 - Client asserts protocol version:
 * 1. Client => SecurityProviderReadyMessage(protocolVersion, serverRandom)
 * 
 * Phase 2 - Client exchanges Keys:
 * 2. Server => PublicKeyRequestMessage
 * 3. Client => PublicKeyResponseMessage(publicKey)
 * 4. Server => SecurityProviderInitialized(publicKeyEncryptedPackage, symetricEncryptedHandshakeHash)
 * 
 * Phase 3 - Server & Client confirm key exchange:
 * 5. Client => SecurityProviderFinished(SymetricEncryptedHandshakeHash)
 * 
 * Once phases 1-3 have been completed, secure messaging can begin.
 */

public class SecurityProvider implements ISecurityProvider {

	/**
	 * SessionElements
	 */
	public static final String SESSION_PUBLIC_KEY_REQUEST_ALLOWED = "SESSION_PUBLIC_KEY_REQUEST_ALLOWED";
	/**
	 * Session key holding the peer's RSA PublicKey. When it is present at the ready message, the
	 * client skips the key request. handlePublicKeyResponse stores a received key here so that a
	 * later 128-bit retry can reuse it.
	 */
	public static final String SESSION_PUBLIC_KEY = "SESSION_PUBLIC_KEY";
	/**
	 * Session key for the lazily created HandshakeState. The entry is removed once the session is
	 * secured.
	 */
	private static final String SESSION_HANDSHAKE_STATE = "SESSION_HANDSHAKE_STATE";

	/**
	 * Premaster secret length in bytes. It is sent inside the RSA-encrypted package and fed to the
	 * PRF to make the master secret.
	 */
	static final int PRESECRET_LEN = 48;

	/**
	 * Length in bytes of both the server random and the client random. Both randoms are mixed into
	 * every PRF call during key derivation.
	 */
	static final int RANDOM_LEN = 32;

	private static final Logger log = LoggerFactory.getLogger(SecurityProvider.class.getName());

	/**
	 * private and public keys used for encryption/decryption
	 */
	private KeyPair keyPair;

	/**
	 * RSA decrypt cipher for the current private key. It is shared by all work-queue workers, so
	 * decryptWithPrivateKey locks on it, because a Cipher instance keeps state between calls.
	 */
	private Cipher privateKeyCipher;

	/**
	 * Sent in the ready message and compared exactly by the client; any mismatch closes the
	 * session.
	 */
	private final byte protocolVersion = 1;
	private final SymmetricAlgorithm symmetricAlgorithm;
	private final SecureRandom secureRandom;
	private final BackgroundWorkQueue workQueue;

	/**
	 * Rejects a null key pair first, then builds the private-key cipher through setKeyPair. It
	 * also creates a background queue with numWorkers workers for the server's RSA decrypt and
	 * public key replies.
	 */
	public SecurityProvider(KeyPair keyPair, SymmetricAlgorithm symmetricAlgorithm, int numWorkers) {
		if (keyPair == null)
			throw new RuntimeException("SecurityProvider(): Missing KeyPair!");

		this.symmetricAlgorithm = symmetricAlgorithm;
		this.secureRandom = new SecureRandom();
		setKeyPair(keyPair);

		workQueue = new BackgroundWorkQueue("Security", numWorkers);
		// lower the logging level so this work does not flood the logs
		workQueue.setLevel(Level.TRACE);
		log.info("SP:: SecurityProvider initialized. protocolVersion=" + protocolVersion + ", symmetricAlgorithm=" + symmetricAlgorithm + ", numWorkers=" + numWorkers);
	}

	@Override
	public void stop() {
		// Only the work queue is released here; the key pair and any per-session handshake state
		// are untouched.
		workQueue.close();
	}

	@Override
	public void setKeyPair(KeyPair keyPair) {
		// The cipher is built before either field is written. A key the provider rejects therefore
		// leaves the previous key pair and cipher in place, and the failure surfaces as an
		// unchecked RuntimeException.
		try {
			Cipher c = initPrivateKeyCipher(keyPair.getPrivate());

			this.keyPair = keyPair;
			this.privateKeyCipher = c;

			if (log.isDebugEnabled()) {
				log.debug("SP:: key pair - publicKeyChecksum=" + RSAKeyUtility.getChecksum(keyPair.getPublic()));
			}
		} catch (Exception e) {
			throw new RuntimeException("SecurityProvider: Exception setting key pair! - e=" + e, e);
		}
	}

	/**
	 * Requires a finished handshake: without a session cipher pair it throws. Any cipher failure
	 * is rethrown with the session included in the message.
	 */
	@Override
	public byte[] encrypt(Session session, byte[] unencrypted) throws Exception {
		ICipherPair cipher = session.getSessionCipherPair();
		if (cipher == null)
			throw new Exception("SP:: Unable to encrypt! Session is not secure - session=" + session);

		try {
			return encrypt(cipher, unencrypted);
		} catch (Exception e) {
			throw new Exception("SP:: Exception encrypting message for session=" + session + ", " + e, e);
		}
	}

	/**
	 * Serializes the message with toBytes and encrypts it under the message's own session;
	 * failures are wrapped once more with the message text.
	 */
	@Override
	public byte[] encrypt(IMessage message) throws Exception {
		Session session = message.getSession();
		try {
			return encrypt(message.getSession(), message.toBytes());
		} catch (Exception e) {
			throw new Exception("SP:: Exception encrypting message for session=" + session + ", message=" + message + ", " + e, e);
		}
	}

	/**
	 * Encrypts the whole array; the result length depends on the ICipherPair's mode and padding.
	 */
	@Override
	public byte[] encrypt(ICipherPair cipher, byte[] unencryptedData) throws Exception {
		return cipher.encrypt(unencryptedData, 0, unencryptedData.length);
	}

	/**
	 * Mirror of encrypt, except that the missing-cipher check sits inside the try, so that error
	 * also arrives wrapped with the session.
	 */
	@Override
	public byte[] decrypt(Session session, byte[] encryptedData) throws Exception {
		try {
			ICipherPair cipher = session.getSessionCipherPair();
			if (cipher == null)
				throw new Exception("SP:: Unable to decrypt! Session is not secure - session=" + session);
			return decrypt(cipher, encryptedData);
		} catch (Exception e) {
			throw new Exception("SP:: Exception decrypting message for session=" + session + ", " + e, e);
		}
	}

	@Override
	public byte[] decrypt(ICipherPair cipher, byte[] encryptedData) throws Exception {
		return cipher.decrypt(encryptedData, 0, encryptedData.length);
	}

	/**
	 * Private-key RSA cipher in decrypt mode, used by the server to open the client's premaster
	 * package.
	 */
	private static Cipher initPrivateKeyCipher(PrivateKey privateKey) throws Exception {
		Cipher decryptCipher = Cipher.getInstance(Algoritms.PUBLIC_KEY_CIPHER_ALGORITHM);
		decryptCipher.init(Cipher.DECRYPT_MODE, privateKey);
		return decryptCipher;
	}

	/**
	 * A fresh RSA encrypt cipher per exchange on the client, so no locking is needed, unlike the
	 * shared private-key cipher.
	 */
	private static Cipher initPublicKeyCipher(PublicKey publicKey) throws Exception {
		Cipher encryptCipher = Cipher.getInstance(Algoritms.PUBLIC_KEY_CIPHER_ALGORITHM);
		encryptCipher.init(Cipher.ENCRYPT_MODE, publicKey);
		return encryptCipher;
	}

	/**
	 * doFinal resets the Cipher for the next call, but concurrent calls would interleave its
	 * internal state, so the lock is held for the whole operation.
	 */
	private byte[] decryptWithPrivateKey(byte[] encrypted) throws Exception {
		synchronized (privateKeyCipher) {
			byte[] plain = privateKeyCipher.doFinal(encrypted);
			return plain;
		}
	}

	/**
	 * A missing entry counts as not allowed, so the session must opt in explicitly before the
	 * client will ask the server for its key.
	 */
	private boolean isPublicKeyRequestAllowed(Session session) throws Exception {
		Boolean b = (Boolean) session.get(SESSION_PUBLIC_KEY_REQUEST_ALLOWED);
		return b != null && b;
	}

	private PublicKey getPublicKey(Session session) throws Exception {
		return (PublicKey) session.get(SESSION_PUBLIC_KEY);
	}

	/**
	 * Creates and stores the state on first access, which also stamps its timestamp. The first
	 * handshake call on a session therefore starts the duration timer reported by
	 * notifySessionSecured.
	 */
	private HandshakeState getHandshakeState(Session session) {
		HandshakeState state = (HandshakeState) session.get(SESSION_HANDSHAKE_STATE);
		if (state == null) {
			state = new HandshakeState();
			session.put(SESSION_HANDSHAKE_STATE, state);
		}
		return state;
	}

	private void clearHandshakeState(Session session) {
		session.remove(SESSION_HANDSHAKE_STATE);
	}

	/**
	 * Registers receivers for every handshake message type on the session. The two legacy types
	 * only trigger the serialization-scheme reply; the protobuf types drive the handshake itself.
	 */
	@Override
	public void secureSessionCreated(Session session) {
		MessageReceiverProxy legacyProxy = new MessageReceiverProxy(new LegacyMessageReceiver(this));
		session.setMessageReceiver(legacyProxy, SecurityProviderReadyMessage.class);
		session.setMessageReceiver(legacyProxy, DHPublicKeyMessage.class);

		MessageReceiverProxy protoProxy = new MessageReceiverProxy(new ProtoMessageReceiver(this));
		session.setMessageReceiver(protoProxy, MessageSerializationScheme.class);
		session.setMessageReceiver(protoProxy, SecurityProviderReady.class);
		session.setMessageReceiver(protoProxy, PublicKeyRequest.class);
		session.setMessageReceiver(protoProxy, PublicKeyResponse.class);
		session.setMessageReceiver(protoProxy, SecurityProviderInitialized.class);
		session.setMessageReceiver(protoProxy, SecurityProviderInitialized256.class);
		session.setMessageReceiver(protoProxy, SecurityProviderFinished.class);
		session.setMessageReceiver(protoProxy, SecurityProviderRequest128.class);
	}

	/**
	 * Only the local (accepting) side starts the handshake; the connecting side waits for the
	 * ready message.
	 */
	@Override
	public void secureSessionStarted(Session session) {
		if (session.isLocal()) {
			// the ready message is a protobuf one, so the accepting session speaks protomover headers from here on
			session.setUsingProtoMoverHeaders(true);
			sendSecurityProviderReady(session);
		}
	}

	/**
	 * Announces PROTO_1_0 and switches this session to protomover headers before sending, so this
	 * reply already goes out with the new headers.
	 */
	public void sendMessageSerializationScheme(final Session session) {
		try {
			MessageSerializationScheme.Builder schemeMsg = MessageSerializationScheme.newBuilder();
			schemeMsg.setScheme(SerializationScheme.PROTO_1_0);
			session.setUsingProtoMoverHeaders(true);
			session.sendMessage(ProtoFactory.WrapMessage(schemeMsg.build()));
		} catch (Exception e) {
			handleException(session, e, "serialization");
		}

	}

	/**
	 * Server side of step 1. The fresh 32-byte server random is stored in the handshake state
	 * before sending, because finalizeExchange later needs it and throws "Missing server random"
	 * without it.
	 */
	void sendSecurityProviderReady(final Session session) {
		try {
			byte[] serverRandom = getRandomBytes(RANDOM_LEN);
			getHandshakeState(session).serverRandom = serverRandom;

			if (log.isDebugEnabled()) {
				log.debug("SP:: Sending ready message. " + session);
			}

			SecurityProviderReady.Builder readyMsg = SecurityProviderReady.newBuilder();
			readyMsg.setProtocolVersion(protocolVersion);
			readyMsg.setAlgorithmId(SymmetricAlgorithmID.AES);
			readyMsg.setServerRandom(ByteString.copyFrom(serverRandom));

			IMessage msg = ProtoFactory.WrapMessage(readyMsg.build());

			session.sendMessage(msg);
		} catch (Exception e) {
			handleException(session, e, "ready");
		}
	}

	/**
	 * step 1 - received by client
	 */
	void handleSecurityProviderReady(Session session, byte remoteProtocolVersion, byte symmetricAlgorithmId, byte[] serverRandom) {
		// Client side of step 1. With a known public key the client goes straight to
		// initializeExchange; without one it sends a PublicKeyRequest, but only if the session
		// allows it. The server random and algorithm are saved first so the public-key response
		// path can resume from them. Any failure, including a repeated ready message, closes the
		// session.
		assert !session.isLocal();
		try {
			validateStep(session, HandshakeStep.clientProviderReady);

			if (remoteProtocolVersion != protocolVersion) {
				String s = "Protocol mismatch! protocolVersion=" + protocolVersion + ", remoteProtocolVersion=" + remoteProtocolVersion;
				throw new Exception(s);
			}

			SymmetricAlgorithm algorithm = SymmetricAlgorithm.fromId(symmetricAlgorithmId);

			if (log.isDebugEnabled()) {
				log.debug("SP:: Ready message received. " + algorithm + ", " + session);
			}

			PublicKey publicKey = getPublicKey(session);
			HandshakeState handshakeState = getHandshakeState(session);
			handshakeState.serverRandom = serverRandom;
			handshakeState.algorithm = algorithm;

			if (publicKey != null) {
				// getMaxAllowedKeyLength reflects this JVM's crypto policy. The server may still
				// lack 256-bit support and answer with SecurityProviderRequest128.
				KeyMaterialSize keyMaterialSize = Cipher.getMaxAllowedKeyLength("AES") >= 256 ? KeyMaterialSize._256Bit : KeyMaterialSize._128Bit;
				initializeExchange(keyMaterialSize, session, serverRandom, publicKey, algorithm);
			} else {
				boolean requestAllowed = isPublicKeyRequestAllowed(session);
				if (!requestAllowed) {
					throw new Exception("Missing public key");
				}

				if (log.isDebugEnabled()) {
					log.debug("SP:: Requesting Public key " + session);
				}

				sendPublicKeyRequest(session, protocolVersion);
			}
		} catch (Exception e) {
			handleException(session, e, "initializingExchange");
		}
	}

	/**
	 * Carries only the protocol version; the receiving handler in this class does not read it.
	 */
	private void sendPublicKeyRequest(Session session, byte protocolVersion) throws Exception {
		PublicKeyRequest.Builder publicKeyRequestMessage = PublicKeyRequest.newBuilder();
		publicKeyRequestMessage.setProtocolVersion(protocolVersion);
		IMessage msg = ProtoFactory.WrapMessage(publicKeyRequestMessage.build());
		session.sendMessage(msg);
	}

	/**
	 * step 2 - received by server
	 */
	void handlePublicKeyRequest(final Session session) {
		// Server side of step 2. The step check runs on the caller's thread, so duplicates are
		// rejected at once; encoding and sending the public key is queued on the work queue.
		assert session.isLocal();
		try {
			validateStep(session, HandshakeStep.serverPublicKeyRequested);
		} catch (Exception e) {
			handleException(session, e, "PbK request");
			return;
		}

		workQueue.enqueue(new ASessionWork("PublicKeyRequestMessage", session) {
			@Override
			public void performWork() {
				try {
					if (log.isDebugEnabled()) {
						log.debug("SP:: Public key requested by " + session);
					}
					PublicKey publicKey = keyPair.getPublic();
					sendPublicKeyResponse(session, publicKey);
				} catch (Exception e) {
					handleException(session, e, "PbK request");
				}
			}
		});
	}

	/**
	 * Sends the key in its X.509 encoding from getEncoded, which the client parses with
	 * X509EncodedKeySpec.
	 */
	private void sendPublicKeyResponse(Session session, PublicKey publicKey) throws Exception {
		PublicKeyResponse.Builder pkResponse = PublicKeyResponse.newBuilder();
		pkResponse.setPublicKey(ByteString.copyFrom(publicKey.getEncoded()));
		IMessage msg = ProtoFactory.WrapMessage(pkResponse.build());
		session.sendMessage(msg);
	}

	/**
	 * step 3 - received by client
	 */
	void handlePublicKeyResponse(Session session, byte[] publicKeyBytes) {
		// Client side of step 3. It rebuilds the RSA key and reuses the server random and
		// algorithm saved by handleSecurityProviderReady, throwing if either is absent, that is,
		// when no ready message came first. The key is stored in the session before the exchange,
		// so a later SecurityProviderRequest128 can redo the exchange with it.
		assert !session.isLocal();
		try {
			validateStep(session, HandshakeStep.clientPublicKeyResponse);

			if (log.isDebugEnabled()) {
				log.debug("SP:: Public key received for " + session);
			}

			KeyFactory keyFactory = KeyFactory.getInstance(Algoritms.PUBLIC_KEY_ALGORITHM);
			X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKeyBytes);
			PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);

			HandshakeState handshakeState = getHandshakeState(session);
			byte[] serverRandom = handshakeState.serverRandom;
			if (serverRandom == null) {
				throw new Exception("Missing server random");
			}
			SymmetricAlgorithm algorithm = handshakeState.algorithm;
			if (algorithm == null) {
				throw new Exception("Missing symmetric algorithm");
			}

			session.put(SESSION_PUBLIC_KEY, publicKey);

			KeyMaterialSize keyMaterialSize = Cipher.getMaxAllowedKeyLength("AES") >= 256 ? KeyMaterialSize._256Bit : KeyMaterialSize._128Bit;
			initializeExchange(keyMaterialSize, session, serverRandom, publicKey, algorithm);
		} catch (Exception e) {
			handleException(session, e, "initializingExchange w/ PbK");
		}
	}

	/**
	 * Server side of step 4 for 256-bit keys. If this JVM cannot use 256-bit AES, it asks the
	 * client to start over with 128-bit keys and leaves the session open. Otherwise it finalizes
	 * on the calling thread, unlike the 128-bit path, which goes through the work queue. The step
	 * flag is set even on the fallback, so a second 256-bit message closes the session.
	 */
	public void handleSecurityProviderInitialized256(Session session, byte[] publicKeyEncryptedPackage, byte[] symetricEncryptedHandshakeHash) {
		assert session.isLocal();
		try {
			validateStep(session, HandshakeStep.serverProviderInitialized256);
		} catch (Exception e) {
			handleException(session, e, "receiving initialized 256");
			return;
		}

		try {
			if (Cipher.getMaxAllowedKeyLength("AES") < 256) {
				try {
					session.sendMessage(ProtoFactory.WrapMessage(SecurityProviderRequest128.getDefaultInstance()));
				} catch (MessagingClosed e) {
					handleException(session, e, "receiving initialized 256");
				} catch (MessageException e) {
					handleException(session, e, "receiving initialized 256");
				}
			} else {
				finalizeExchange(KeyMaterialSize._256Bit, session, publicKeyEncryptedPackage, symetricEncryptedHandshakeHash);
			}
		} catch (NoSuchAlgorithmException e) {
			handleException(session, e, "receiving initialized 256");
		}
	}

	/**
	 * step 4 - received by server
	 */
	public void handleSecurityProviderInitialized128(Session session, final byte[] publicKeyEncryptedPackage, final byte[] symetricEncryptedHandshakeHash) {
		// Server side of step 4 for 128-bit keys. The RSA decrypt and key derivation in
		// finalizeExchange run on the work queue, which is why the byte array parameters are
		// final.
		assert session.isLocal();
		try {
			validateStep(session, HandshakeStep.serverProviderInitialized);
		} catch (Exception e) {
			handleException(session, e, "receiving initialized");
			return;
		}

		/*
		 * Dispatch heavy lifting to work queue.
		 */
		workQueue.enqueue(new ASessionWork("SecurityProviderInitializedMessage", session) {
			@Override
			public void performWork() {
				finalizeExchange(KeyMaterialSize._128Bit, session, publicKeyEncryptedPackage, symetricEncryptedHandshakeHash);
			}
		});
	}

	/**
	 * Client side of the 128-bit fallback. It reruns initializeExchange with a new client random
	 * and premaster secret but the original server random and algorithm, replacing both session
	 * cipher pairs. A missing public key closes the session through handleException.
	 */
	private void handleSecurityProvider128Request(Session session) {
		try {
			validateStep(session, HandshakeStep.clientProviderRequest128);

			PublicKey key = getPublicKey(session);
			if (key == null) {
				handleException(session, new Exception("The public key is required."), "Invalid public key");
			} else {
				HandshakeState handshakeState = getHandshakeState(session);
				if (handshakeState == null || handshakeState.serverRandom == null)
					throw new Exception("Invalid handshake state.");
				initializeExchange(KeyMaterialSize._128Bit, session, handshakeState.serverRandom, key, handshakeState.algorithm);
			}
		} catch (Exception e) {
			handleException(session, e, "Could not complete 128bit security provider request.");
		}
	}

	/**
	 * step 5 - received by client
	 */
	public void handleServerProviderFinished(Session session, byte[] symmetricEncryptedHandshakeHash) {
		// Client side of step 5. The server's hash, decrypted with the session cipher, must equal
		// the remote hash the client stored in initializeExchange; only then is the session
		// announced as ready.
		assert !session.isLocal();
		try {
			validateStep(session, HandshakeStep.clientProviderFinished);

			byte[] handshakeHash = getHandshakeState(session).handshakeHash;
			if (handshakeHash == null) {
				throw new Exception("Missing handshakeHash");
			}

			if (!ByteArray.equals(handshakeHash, decrypt(session, symmetricEncryptedHandshakeHash))) {
				throw new Exception("Hmac hashes DO NOT match!");
			}

			notifySessionSecured(session);
		} catch (Exception e) {
			handleException(session, e, "completingExchange");
		}
	}

	/**
	 * Client key exchange. For example, a 32-byte client random and a 48-byte premaster secret
	 * give a PublicKeyPackage of 1 + 4 + 32 + 4 + 48 = 89 bytes, which is RSA-encrypted with the
	 * server's key. Both the payload and header cipher pairs are installed on the session before
	 * the message is sent, and only the expected server hash is kept in the handshake state.
	 */
	private void initializeExchange(KeyMaterialSize keyMaterialSize, Session session, byte[] serverRandom, PublicKey publicKey, SymmetricAlgorithm algorithm) throws Exception {
		byte[] clientRandom = getRandomBytes(RANDOM_LEN);

		// The premaster secret is drawn after mixing the client random into the shared generator's
		// seed.
		byte[] premasterSecret = getRandomBytes(PRESECRET_LEN, clientRandom);

		HandshakeHash hash = initSymmetricCipherPair(keyMaterialSize, session, algorithm, premasterSecret, serverRandom, clientRandom, true);

		initHeaderSymmetricCipherPair(keyMaterialSize, session, premasterSecret, serverRandom, clientRandom, true);

		// only need to store what we're looking for
		getHandshakeState(session).handshakeHash = hash.remoteHandshakeHash;

		// Public Key stuff
		Cipher pkCipher = initPublicKeyCipher(publicKey);
		PublicKeyPackage pkPayload = new PublicKeyPackage(algorithm, clientRandom, premasterSecret);
		byte[] encryptedPkPayload = pkCipher.doFinal(pkPayload.toBytes());

		// handshake stuff
		sendSecurityProviderInitialized(keyMaterialSize, session, encryptedPkPayload, hash.encryptedLocalHandshakeHash);
	}

	/**
	 * step 4 - sent by client
	 */
	void sendSecurityProviderInitialized(KeyMaterialSize keyMaterialSize, Session session, byte[] encryptedPk, byte[] encryptedHandshakeHash) throws Exception {
		// Picks the message type by key size, which is how the server learns whether to derive
		// 128-bit or 256-bit keys; both message types carry the same two fields.
		IMessage msg;
		if (keyMaterialSize == KeyMaterialSize._128Bit) {
			SecurityProviderInitialized.Builder secInitMessage = SecurityProviderInitialized.newBuilder();
			secInitMessage.setSymmetricEncryptedHandshakeHash(ByteString.copyFrom(encryptedHandshakeHash));
			secInitMessage.setPublicKeyEncryptedPackage(ByteString.copyFrom(encryptedPk));
			msg = ProtoFactory.WrapMessage(secInitMessage.build());
		} else {
			SecurityProviderInitialized256.Builder secInitMessage = SecurityProviderInitialized256.newBuilder();
			secInitMessage.setSymmetricEncryptedHandshakeHash(ByteString.copyFrom(encryptedHandshakeHash));
			secInitMessage.setPublicKeyEncryptedPackage(ByteString.copyFrom(encryptedPk));
			msg = ProtoFactory.WrapMessage(secInitMessage.build());
		}

		session.sendMessage(msg);
	}

	/**
	 * Derives the master secret and key block, installs the payload cipher pair on the session and
	 * computes both handshake hashes. The client flag only swaps which half of the key block is
	 * used for sending and which for receiving, so the client's encrypt key equals the server's
	 * decrypt key. Before any session change, it throws GeneralSecurityException if the requested
	 * AES key length exceeds this JVM's limit.
	 */
	private static HandshakeHash initSymmetricCipherPair(KeyMaterialSize keyMaterialSize, Session session, SymmetricAlgorithm algorithm, byte[] premasterSecret, byte[] serverRandom, byte[] clientRandom,
			boolean client) throws Exception {
		// generate key materials
		byte[] masterSecret = prf(premasterSecret, getLabelBytes("master secret"), serverRandom, clientRandom);
		KeyMaterials km = getKeyMaterials(keyMaterialSize, masterSecret, serverRandom, clientRandom);

		Cipher encryptCipher = Cipher.getInstance(algorithm.transformation());
		Cipher decryptCipher = Cipher.getInstance(algorithm.transformation());

		byte[] localMacSecret;
		byte[] remoteMacSecret;
		byte[] encKey;
		byte[] encIv;
		byte[] decKey;
		byte[] decIv;

		if (client) {
			localMacSecret = km.getClientWriteMacSecret();
			remoteMacSecret = km.getServerWriteMacSecret();
			encKey = km.getClientWriteKey();
			encIv = getIv(km.getClientWriteIV(), algorithm);
			decKey = km.getServerWriteKey();
			decIv = getIv(km.getServerWriteIV(), algorithm);
		} else {
			localMacSecret = km.getServerWriteMacSecret();
			remoteMacSecret = km.getClientWriteMacSecret();
			encKey = km.getServerWriteKey();
			encIv = getIv(km.getServerWriteIV(), algorithm);
			decKey = km.getClientWriteKey();
			decIv = getIv(km.getClientWriteIV(), algorithm);
		}

		try {
			// check available key sizes
			int maxKeyLen = Cipher.getMaxAllowedKeyLength("AES");
			int requestedKeyLen;
			if (keyMaterialSize == KeyMaterialSize._128Bit)
				requestedKeyLen = 128;
			else
				requestedKeyLen = 256;
			if (requestedKeyLen > maxKeyLen) {
				log.error("SP:: initSymmetricCipherPair: could not init ciphers. The requested key length (" + requestedKeyLen + ") is greater than the maximum key length this machine allows ("
						+ maxKeyLen + ")");
				throw new GeneralSecurityException("Invalid key length");
			}

			encryptCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encKey, algorithm.algorithmName()), new IvParameterSpec(encIv));

			decryptCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(decKey, algorithm.algorithmName()), new IvParameterSpec(decIv));

			CipherPair symmetricCipherPair = new CipherPair(encryptCipher, decryptCipher, keyMaterialSize == KeyMaterialSize._128Bit ? 128 : 256);
			session.setSessionCipherPair(symmetricCipherPair);
			session.setClientWriteMacSecret(localMacSecret);
			session.setServerWriteMacSecret(remoteMacSecret);

			// Each side's hash is the PRF of its own MAC secret over the two randoms, so each side
			// can compute the peer's hash and compare it after decrypting. The local hash is sent
			// encrypted under the new payload cipher.
			byte[] localHandshakeHash = prf(localMacSecret, serverRandom, clientRandom);
			byte[] encryptedHandshakeHash = symmetricCipherPair.encrypt(localHandshakeHash);

			byte[] remoteHandshakeHash = prf(remoteMacSecret, serverRandom, clientRandom);

			return new HandshakeHash(localHandshakeHash, encryptedHandshakeHash, remoteHandshakeHash);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Same derivation as initSymmetricCipherPair, from the same key block, but always with AES
	 * without padding, and the pair is stored with setHeaderCipherPair; no hashes or MAC secrets
	 * are produced.
	 */
	private static void initHeaderSymmetricCipherPair(KeyMaterialSize keyMaterialSize, Session session, byte[] premasterSecret, byte[] serverRandom, byte[] clientRandom, boolean client) throws Exception {
		SymmetricAlgorithm algorithm = SymmetricAlgorithm.AES_NOPAD;
		// generate key materials
		byte[] masterSecret = prf(premasterSecret, getLabelBytes("master secret"), serverRandom, clientRandom);
		KeyMaterials km = getKeyMaterials(keyMaterialSize, masterSecret, serverRandom, clientRandom);

		Cipher encryptCipher = Cipher.getInstance(algorithm.transformation());
		Cipher decryptCipher = Cipher.getInstance(algorithm.transformation());

		byte[] encKey;
		byte[] encIv;
		byte[] decKey;
		byte[] decIv;

		if (client) {
			encKey = km.getClientWriteKey();
			encIv = getIv(km.getClientWriteIV(), algorithm);
			decKey = km.getServerWriteKey();
			decIv = getIv(km.getServerWriteIV(), algorithm);
		} else {
			encKey = km.getServerWriteKey();
			encIv = getIv(km.getServerWriteIV(), algorithm);
			decKey = km.getClientWriteKey();
			decIv = getIv(km.getClientWriteIV(), algorithm);
		}

		encryptCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encKey, algorithm.algorithmName()), new IvParameterSpec(encIv));

		decryptCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(decKey, algorithm.algorithmName()), new IvParameterSpec(decIv));

		CipherPair symmetricCipherPair = new CipherPair(encryptCipher, decryptCipher, keyMaterialSize == KeyMaterialSize._128Bit ? 128 : 256);

		// store the header cipher pair
		session.setHeaderCipherPair(symmetricCipherPair);
	}

	/**
	 * Ensures that ivBytes is the same size as the ivParamLen specified in alg
	 */
	private static byte[] getIv(byte[] ivBytes, SymmetricAlgorithm alg) {
		// Key-block IVs are 16 bytes. If the algorithm wants another length, copyOf truncates or
		// zero-pads the slice; for example, a 12-byte IV keeps the first 12 bytes.
		int ivParamLen = alg.ivParamLen();
		final int bytesLen = ivBytes.length;
		if (bytesLen != ivParamLen) {
			return Arrays1_6.copyOf(ivBytes, ivParamLen);
		}
		return ivBytes;
	}

	/**
	 * step 5 - sent by server
	 */
	private void finalizeExchange(KeyMaterialSize keyMaterialSize, Session session, byte[] publicKeyEncryptedPackage, byte[] clientEncHandshakeHash) {
		// Server-side completion. It opens the RSA package with the private key and derives the
		// same cipher pairs as the client, with client set to false. It then decrypts the client's
		// hash, compares it with the expected one, sends its own hash and announces the session.
		// Any failure, including a bad RSA block or a malformed package, closes the session.
		try {
			byte[] serverRandom = getHandshakeState(session).serverRandom;
			if (serverRandom == null) {
				throw new Exception("Missing server random");
			}

			byte[] plain = decryptWithPrivateKey(publicKeyEncryptedPackage);
			PublicKeyPackage pkPackage = new PublicKeyPackage(plain);

			if (log.isDebugEnabled())
				log.debug("SP:: KeyMaterialSize:" + keyMaterialSize.toString());

			HandshakeHash hash = initSymmetricCipherPair(keyMaterialSize, session, pkPackage.algorithm, pkPackage.premasterSecret, serverRandom, pkPackage.clientRandom, false);

			// this header cipher is 128bit or 256bit based on the keyMaterialSize
			initHeaderSymmetricCipherPair(keyMaterialSize, session, pkPackage.premasterSecret, serverRandom, pkPackage.clientRandom, false);

			byte[] remoteHandshakeHash = decrypt(session, clientEncHandshakeHash);
			if (!ByteArray.equals(remoteHandshakeHash, hash.remoteHandshakeHash)) {
				throw new Exception("Hmac hashes DO NOT match!");
			}

			sendSecurityProviderFinished(session, hash.encryptedLocalHandshakeHash);

			notifySessionSecured(session);

		} catch (Exception e) {
			handleException(session, e, "finalizeExchange");
		}
	}

	/**
	 * step 5 - sent by server
	 */
	private void sendSecurityProviderFinished(Session session, byte[] encryptedLocalHandshakeHash) throws Exception {
		// Final handshake message. It is encrypted under the new session cipher, so the client can
		// only verify it if both sides derived the same keys.
		SecurityProviderFinished.Builder secFinished = SecurityProviderFinished.newBuilder();
		secFinished.setSymmetricEncryptedHandshakeHash(ByteString.copyFrom(encryptedLocalHandshakeHash));
		IMessage msg = ProtoFactory.WrapMessage(secFinished.build());
		session.sendMessage(msg);
	}

	/**
	 * Logs at warn level with detail chosen by exception type, then always closes the session, so
	 * every handshake failure is terminal.
	 */
	private static void handleException(Session session, Exception e, String msg) {
		if (e instanceof MessageException) {
			log.warn("SP:: MessageException: " + msg + ", closing session=" + session + ", " + e);
		} else if (e instanceof GeneralSecurityException) {
			log.warn("SP:: GeneralSecurityException: " + msg + ", remote client likely has an invalid PbK. Closing session. " + session + ", " + e);
		} else {
			final String message = "SP:: Exception: " + msg + ", closing session=" + session + ", " + e;
			DebugException d = new DebugException(message, e);
			log.warn(d.getMessage(), d);
		}
		session.close();
	}

	/**
	 * Does nothing if no session cipher pair is set. Otherwise it reports the time since the
	 * handshake state was created, drops that state and tells the session listener the session is
	 * ready.
	 */
	private void notifySessionSecured(final Session session) {
		if (session.getSessionCipherPair() != null) {
			HandshakeState handshakeState = getHandshakeState(session);
			long duration = System.currentTimeMillis() - handshakeState.timestamp;
			clearHandshakeState(session);

			log.info("SP:: Session secured in " + duration + "ms. " + session);
			session.getSessionListener().sessionReady(session);
		}
	}

	private byte[] getRandomBytes(int num) {
		byte[] bytes = new byte[num];
		secureRandom.nextBytes(bytes);
		return bytes;
	}

	/**
	 * SecureRandom.setSeed adds to the generator's existing seed rather than replacing it, and
	 * this generator is shared by the whole provider.
	 */
	private byte[] getRandomBytes(int num, byte[] seed) {
		byte[] bytes = new byte[num];
		secureRandom.setSeed(seed);
		secureRandom.nextBytes(bytes);
		return bytes;
	}

	/**
	 * ASCII encoding makes the labels give the same bytes on both peers, whatever the platform
	 * charset.
	 */
	private static byte[] getLabelBytes(String label) throws UnsupportedEncodingException {
		return label.getBytes("US-ASCII");
	}

	/**
	 * generates KeyMaterials from the master secret
	 * 
	 * @param keyMaterialSize
	 *        - the size of the AES keys to use
	 */
	private static KeyMaterials getKeyMaterials(KeyMaterialSize keyMaterialSize, byte[] masterSecret, byte[] serverRandom, byte[] clientRandom) throws Exception {
		// Chains PRF outputs in the style of TLS key expansion: a1 = PRF(seed), and each next
		// value = PRF(previous value, seed). HmacSHA384 yields 48 bytes each, so a2, a3 and a4
		// make a 144-byte key block; a1 only feeds a2 and is not part of the block.
		ByteArray seed = new ByteArray(getLabelBytes("key expansion"), serverRandom, clientRandom);

		byte[] a1 = prf(masterSecret, seed.array());
		byte[] a2 = prf(masterSecret, a1, seed.array());
		byte[] a3 = prf(masterSecret, a2, seed.array());
		byte[] a4 = prf(masterSecret, a3, seed.array());

		return new KeyMaterials(keyMaterialSize, a2, a3, a4);
	}

	/**
	 * HMAC-SHA384, keyed by secret, over the seeds in order, which equals the HMAC of their
	 * concatenation; the result is 48 bytes.
	 */
	private static byte[] prf(byte[] secret, byte[]... seed) throws Exception {
		// HMAC over the concatenation of all seeds
		Mac mac = Mac.getInstance(Algoritms.HMAC_ALGORITM);
		mac.init(new SecretKeySpec(secret, Algoritms.HMAC_ALGORITM));
		for (int i = 0; i < seed.length; i++) {
			byte[] s = seed[i];
			mac.update(s);
		}
		return mac.doFinal();
	}

	/**
	 * Marks the step before the caller does its work, so a step that then fails still counts as
	 * done. A repeat of any step throws, which the handlers turn into a session close.
	 */
	private void validateStep(Session session, HandshakeStep step) throws Exception {
		HandshakeState handshakeState = getHandshakeState(session);
		boolean stepExecuted = handshakeState.step[step.ordinal()];
		if (stepExecuted) {
			throw new Exception("Step already executed! step=" + step);
		}
		handshakeState.step[step.ordinal()] = true;
	}

	/**
	 * Per-session handshake progress, created on first use and removed by notifySessionSecured.
	 */
	private static final class HandshakeState {
		/**
		 * algorithm sent by the client
		 */
		SymmetricAlgorithm algorithm;
		/**
		 * On the client, the server's expected hash from initializeExchange, checked in
		 * handleServerProviderFinished. The server compares against a freshly computed hash
		 * instead.
		 */
		byte[] handshakeHash;
		/**
		 * Generated by the server in sendSecurityProviderReady; received by the client in the
		 * ready message.
		 */
		byte[] serverRandom;
		/**
		 * Creation time, used only for the duration logged when the session is secured.
		 */
		final long timestamp = System.currentTimeMillis();
		/**
		 * One flag per HandshakeStep ordinal, so adding a step enlarges the array automatically.
		 */
		boolean[] step = new boolean[HandshakeStep.values().length];
	}

	/**
	 * Result of initSymmetricCipherPair: this side's hash, that hash encrypted for sending, and
	 * the hash expected from the peer.
	 */
	private static final class HandshakeHash {

		final byte[] localHandshakeHash;
		final byte[] encryptedLocalHandshakeHash;
		final byte[] remoteHandshakeHash;

		public HandshakeHash(byte[] handshakeHash, byte[] encryptedLocalHandshakeHash, byte[] remoteHandshakeHash) {
			this.localHandshakeHash = handshakeHash;
			this.encryptedLocalHandshakeHash = encryptedLocalHandshakeHash;
			this.remoteHandshakeHash = remoteHandshakeHash;
		}

		@Override
		public String toString() {
			return "HandshakeHash [localHandshakeHash=" + ByteArray.asHex(localHandshakeHash) + ", encryptedLocalHandshakeHash=" + ByteArray.asHex(encryptedLocalHandshakeHash) + ", remoteHandshakeHash="
					+ ByteArray.asHex(remoteHandshakeHash) + "]";
		}
	}

	/**
	 * View over the concatenated key block. For 128-bit keys, in 16-byte units: client MAC, server
	 * MAC, client key, server key, client IV, server IV, covering bytes 0 to 96. For 256-bit keys,
	 * the keys take 32 bytes each: client key at 32, server key at 64, client IV at 96 and server
	 * IV at 112, ending at byte 128 of the 144.
	 */
	private static final class KeyMaterials extends ByteArray {

		private static final long serialVersionUID = 6412536658636435963L;

		private static final int MATLEN = 16;

		private KeyMaterialSize keyMaterialSize;

		public KeyMaterials(KeyMaterialSize keyMaterialSize, byte[]... otherArrays) {
			super(otherArrays);
			this.keyMaterialSize = keyMaterialSize;
			// 128 bytes is where the 256-bit layout ends; the 144-byte block from getKeyMaterials
			// satisfies it.
			assert length() >= MATLEN * 8;
		}

		public byte[] getClientWriteMacSecret() {
			return subArray(0, MATLEN);
		}

		public byte[] getServerWriteMacSecret() {
			return subArray(MATLEN, MATLEN);
		}

		public byte[] getClientWriteKey() {
			return keyMaterialSize == KeyMaterialSize._128Bit ? subArray(MATLEN * 2, MATLEN) : subArray(MATLEN * 2, MATLEN * 2);
		}

		public byte[] getServerWriteKey() {
			return keyMaterialSize == KeyMaterialSize._128Bit ? subArray(MATLEN * 3, MATLEN) : subArray(MATLEN * 4, MATLEN * 2);
		}

		public byte[] getClientWriteIV() {
			return keyMaterialSize == KeyMaterialSize._128Bit ? subArray(MATLEN * 4, MATLEN) : subArray(MATLEN * 6, MATLEN);
		}

		public byte[] getServerWriteIV() {
			return keyMaterialSize == KeyMaterialSize._128Bit ? subArray(MATLEN * 5, MATLEN) : subArray(MATLEN * 7, MATLEN);
		}

	}

	/**
	 * Plaintext of the RSA block the client sends: algorithm ID, client random and premaster
	 * secret.
	 */
	private static final class PublicKeyPackage {

		final SymmetricAlgorithm algorithm;
		final byte[] clientRandom;
		final byte[] premasterSecret;

		public PublicKeyPackage(SymmetricAlgorithm algorithm, byte[] clientRandom, byte[] premasterSecret) {
			this.algorithm = algorithm;
			this.clientRandom = clientRandom;
			this.premasterSecret = premasterSecret;
		}

		/**
		 * Parses the toBytes layout. The length checks reject negative or oversized counts with
		 * IllegalArgumentException. Too few bytes for the ID or a length field end in a
		 * BufferUnderflowException from ByteBuffer. Either way, finalizeExchange closes the
		 * session.
		 */
		public PublicKeyPackage(byte[] bytes) {
			ByteBuffer buf = ByteBuffer.wrap(bytes);
			byte id = buf.get();
			algorithm = SymmetricAlgorithm.fromId(id);
			
			int srLen = buf.getInt();
			if (srLen < 0 || srLen > buf.remaining()) {
				throw new IllegalArgumentException("Invalid client random length: " + srLen);
			}
			clientRandom = new byte[srLen];
			buf.get(clientRandom);			
						
			int prLen = buf.getInt();
			if (prLen < 0 || prLen > buf.remaining()) {
				throw new IllegalArgumentException("Invalid premaster secret length: " + prLen);
			}
			premasterSecret = new byte[prLen];
			buf.get(premasterSecret);
		}

		/**
		 * Big-endian layout, by ByteBuffer default: a 1-byte algorithm ID, then a 4-byte length
		 * and the client random, then a 4-byte length and the premaster secret.
		 */
		public byte[] toBytes() {
			int srLen = clientRandom.length;
			int prLen = premasterSecret.length;
			ByteBuffer buf = ByteBuffer.allocate(1 + 4 + srLen + 4 + prLen);
			buf.put(algorithm.id());
			buf.putInt(srLen).put(clientRandom);
			buf.putInt(prLen).put(premasterSecret);
			return buf.array();
		}

	}

	/**
	 * Ordinals index HandshakeState.step; each step is marked once, when its handler first runs.
	 */
	private enum HandshakeStep {
		clientProviderReady, serverPublicKeyRequested, clientPublicKeyResponse, serverProviderInitialized256, serverProviderInitialized, clientProviderRequest128, clientProviderFinished
	}

	/**
	 * Algorithm names used for RSA key parsing, RSA encryption and the PRF's HMAC.
	 */
	public interface Algoritms {

		String PUBLIC_KEY_ALGORITHM = "RSA";

		String PUBLIC_KEY_CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";

		String HMAC_ALGORITM = "HmacSHA384";

		int KEY_SIZE = 2048;
	}

	/**
	 * Chooses both the key slices in KeyMaterials and which step-4 message type is sent.
	 */
	private enum KeyMaterialSize {
		_128Bit, _256Bit
	}

	/**
	 * Receives the protobuf handshake messages registered in secureSessionCreated and hands them
	 * to the provider's handlers, unwrapping their byte fields.
	 */
	public class ProtoMessageReceiver {
		private SecurityProvider securityProvider;

		ProtoMessageReceiver(SecurityProvider securityProvider) {
			this.securityProvider = securityProvider;
		}

		/**
		 * Switches to protomover headers on receipt of the ready message so that later replies
		 * match the server's format. The algorithm is resolved here only for logging; the handler
		 * resolves it again from the raw ID.
		 */
		public void receiveMessage(ProtoWrapper protoMessage, SecurityProviderReady securityProviderReadyMessage) {
			Session session = protoMessage.getSession();
			session.setUsingProtoMoverHeaders(true);
			try {
				byte remoteProtocolVersion = (byte) securityProviderReadyMessage.getProtocolVersion();
				SymmetricAlgorithmID algorithmId = securityProviderReadyMessage.getAlgorithmId();
				SymmetricAlgorithm algorithm = SymmetricAlgorithm.fromId((byte) algorithmId.getNumber());

				if (log.isDebugEnabled()) {
					log.debug("SP:: Ready message received. " + algorithm + ", " + session);
				}

				byte[] serverRandom = securityProviderReadyMessage.getServerRandom().toByteArray();

				securityProvider.handleSecurityProviderReady(session, remoteProtocolVersion, (byte) algorithmId.getNumber(), serverRandom);
			} catch (Exception e) {
				handleException(session, e, "initializingExchange");
			}
		}

		public void receiveMessage(ProtoWrapper protoMessage, PublicKeyRequest publicKeyRequest) {
			securityProvider.handlePublicKeyRequest(protoMessage.getSession());
		}

		public void receiveMessage(ProtoWrapper protoMessage, PublicKeyResponse pkResponse) {
			Session session = protoMessage.getSession();
			byte[] publicKeyBytes = pkResponse.getPublicKey().toByteArray();
			securityProvider.handlePublicKeyResponse(session, publicKeyBytes);
		}

		public void receiveMessage(ProtoWrapper protoMessage, SecurityProviderInitialized secInitMessage) {
			securityProvider.handleSecurityProviderInitialized128(protoMessage.getSession(), secInitMessage.getPublicKeyEncryptedPackage().toByteArray(),
					secInitMessage.getSymmetricEncryptedHandshakeHash().toByteArray());
		}

		public void receiveMessage(ProtoWrapper protoMessage, SecurityProviderInitialized256 secInitMessage) {
			securityProvider.handleSecurityProviderInitialized256(protoMessage.getSession(), secInitMessage.getPublicKeyEncryptedPackage().toByteArray(),
					secInitMessage.getSymmetricEncryptedHandshakeHash().toByteArray());
		}

		public void receiveMessage(ProtoWrapper protoMessage, SecurityProviderFinished secFinished) {
			Session session = protoMessage.getSession();
			securityProvider.handleServerProviderFinished(session, secFinished.getSymmetricEncryptedHandshakeHash().toByteArray());
		}

		public void receiveMessage(ProtoWrapper protoMessage, SecurityProviderRequest128 secRequest128) {
			securityProvider.handleSecurityProvider128Request(protoMessage.getSession());
		}

		/**
		 * Any scheme other than PROTO_1_0 closes the session. Otherwise this side starts the
		 * handshake by sending its ready message with a new server random.
		 */
		public void receiveMessage(ProtoWrapper protoMessage, MessageSerializationScheme requestedScheme) {
			Session session = protoMessage.getSession();
			if (requestedScheme.getScheme() != SerializationScheme.PROTO_1_0) {
				session.close();
				return;
			}

			session.setUsingProtoMoverHeaders(true);
			securityProvider.sendSecurityProviderReady(session);
		}
	}

	/**
	 * Legacy ready and DH public key messages are not processed further; each only prompts a reply
	 * announcing the protobuf serialization scheme.
	 */
	public class LegacyMessageReceiver {
		private SecurityProvider securityProvider;

		LegacyMessageReceiver(SecurityProvider securityProvider) {
			this.securityProvider = securityProvider;
		}

		public void receiveMessage(final SecurityProviderReadyMessage message) {
			securityProvider.sendMessageSerializationScheme(message.getSession());
		}

		public void receiveDHPublicKeyMessage(DHPublicKeyMessage message) {
			securityProvider.sendMessageSerializationScheme(message.getSession());
		}
	}

}
