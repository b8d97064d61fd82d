/*
 * Defines one protocol buffer message type with eleven optional fields: a request id, a nested
 * license, several boolean flags, user name and password strings, a security key type enum, a raw
 * byte key and nested authorize rules. The immutable message class and its mutable Builder both
 * implement a shared read-only interface. Callers fill a Builder, whose presence bitmask records
 * which fields were set, and buildPartial copies values and bits into a new message; every parse
 * method runs the Builder's tag-reading merge loop and then builds. Reflection-based methods read
 * a descriptor and accessor table that the outer static block fills in from serialized descriptor
 * data and the descriptors of four dependent message classes.
 */
package com.renrilin.protos;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.SingleFieldBuilder;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;

/**
 * Holder for the message type and its descriptor state; the private constructor keeps it from
 * being instantiated, so it is used only through static members.
 */
public final class ServiceMessages {
	/**
	 * Immutable message: after construction its fields are written only by Builder.buildPartial,
	 * or by initFields for the shared default instance.
	 */
	public static final class UpdateLicenseMessage extends
			GeneratedMessage implements
			UpdateLicenseMessageOrBuilder {
		// Use UpdateLicenseMessage.newBuilder() to construct.
		private UpdateLicenseMessage(final Builder builder) {
			// Hands the builder to the base class, which takes the builder's unknown fields into
			// the new message.
			super(builder);
		}

		/**
		 * Used only by the static initializer to make the default instance; fields keep Java
		 * defaults until initFields runs.
		 */
		private UpdateLicenseMessage(final boolean noInit) {
		}

		/**
		 * Shared empty message returned by getDefaultInstance. Builder.mergeFrom compares against
		 * it by identity to skip merging entirely.
		 */
		private static final UpdateLicenseMessage defaultInstance;

		public static UpdateLicenseMessage getDefaultInstance() {
			return defaultInstance;
		}

		@Override
		public UpdateLicenseMessage getDefaultInstanceForType() {
			return defaultInstance;
		}

		/**
		 * Reads the outer class's static descriptor, so touching it triggers the outer static
		 * block that assigns the descriptor.
		 */
		public static final Descriptors.Descriptor getDescriptor() {
			return ServiceMessages.internal_static_com_renrilin_protos_UpdateLicenseMessage_descriptor;
		}

		/**
		 * Table the reflection-based base class methods use to reach each field by descriptor; it
		 * is filled in by the same outer static block.
		 */
		@Override
		protected FieldAccessorTable internalGetFieldAccessorTable() {
			return ServiceMessages.internal_static_com_renrilin_protos_UpdateLicenseMessage_fieldAccessorTable;
		}

		/**
		 * Presence bits: field number n uses bit n-1, so request_id is 0x001 and blocked (field
		 * 11) is 0x400. Serialization and has* checks read only these bits.
		 */
		private int bitField0_;
		// optional int64 request_id = 1;
		public static final int REQUEST_ID_FIELD_NUMBER = 1;
		private long requestId_;

		/**
		 * Presence comes from the bit, not the value: a request id explicitly set to 0 still
		 * reports true here, while an unset one reports false and reads as 0.
		 */
		public boolean hasRequestId() {
			return ((bitField0_ & 0x00000001) == 0x00000001);
		}

		public long getRequestId() {
			return requestId_;
		}

		// optional .com.renrilin.protos.License license = 2;
		public static final int LICENSE_FIELD_NUMBER = 2;
		private UtilsMessages.License license_;

		public boolean hasLicense() {
			return ((bitField0_ & 0x00000002) == 0x00000002);
		}

		public UtilsMessages.License getLicense() {
			return license_;
		}

		/**
		 * The stored nested message already implements the OrBuilder view, so the same object is
		 * returned as from getLicense.
		 */
		public UtilsMessages.LicenseOrBuilder getLicenseOrBuilder() {
			return license_;
		}

		// optional bool authenticated = 3;
		public static final int AUTHENTICATED_FIELD_NUMBER = 3;
		private boolean authenticated_;

		public boolean hasAuthenticated() {
			return ((bitField0_ & 0x00000004) == 0x00000004);
		}

		public boolean getAuthenticated() {
			return authenticated_;
		}

		// optional string user_name = 4;
		public static final int USER_NAME_FIELD_NUMBER = 4;
		/**
		 * Holds either a String or the raw ByteString read off the wire; parsing stores bytes, and
		 * the getters convert lazily in whichever direction is needed.
		 */
		private Object userName_;

		public boolean hasUserName() {
			return ((bitField0_ & 0x00000008) == 0x00000008);
		}

		/**
		 * Decodes stored bytes to a String and caches the String only when the bytes are valid
		 * UTF-8. Invalid bytes stay in place, so writeTo re-emits them unchanged even though the
		 * returned String has had them replaced during decoding.
		 */
		public String getUserName() {
			final Object ref = userName_;
			if (ref instanceof String) {
				return (String) ref;
			} else {
				final ByteString bs = (ByteString) ref;
				final String s = bs.toStringUtf8();
				if (Internal.isValidUtf8(bs)) {
					userName_ = s;
				}
				return s;
			}
		}

		/**
		 * Encodes a String to UTF-8 once and keeps the ByteString, so writeTo and
		 * getSerializedSize, which both call this, reuse one encoding.
		 */
		private ByteString getUserNameBytes() {
			final Object ref = userName_;
			if (ref instanceof String) {
				final ByteString b = ByteString
						.copyFromUtf8((String) ref);
				userName_ = b;
				return b;
			} else {
				return (ByteString) ref;
			}
		}

		// optional string password = 5;
		public static final int PASSWORD_FIELD_NUMBER = 5;
		private Object password_;

		public boolean hasPassword() {
			return ((bitField0_ & 0x00000010) == 0x00000010);
		}

		/**
		 * Same lazy String/ByteString conversion as getUserName, applied to the password field.
		 */
		public String getPassword() {
			final Object ref = password_;
			if (ref instanceof String) {
				return (String) ref;
			} else {
				final ByteString bs = (ByteString) ref;
				final String s = bs.toStringUtf8();
				if (Internal.isValidUtf8(bs)) {
					password_ = s;
				}
				return s;
			}
		}

		/**
		 * Same cached UTF-8 encoding as getUserNameBytes, used by both serialization methods for
		 * field 5.
		 */
		private ByteString getPasswordBytes() {
			final Object ref = password_;
			if (ref instanceof String) {
				final ByteString b = ByteString
						.copyFromUtf8((String) ref);
				password_ = b;
				return b;
			} else {
				return (ByteString) ref;
			}
		}

		// optional bool update_config_password = 6;
		public static final int UPDATE_CONFIG_PASSWORD_FIELD_NUMBER = 6;
		private boolean updateConfigPassword_;

		public boolean hasUpdateConfigPassword() {
			return ((bitField0_ & 0x00000020) == 0x00000020);
		}

		public boolean getUpdateConfigPassword() {
			return updateConfigPassword_;
		}

		// optional .com.renrilin.protos.SecurityKeyType security_key_type = 7;
		public static final int SECURITY_KEY_TYPE_FIELD_NUMBER = 7;
		/**
		 * Defaults to AccountPassword when unset, as set by initFields and by the Builder.
		 */
		private BackupMessages.SecurityKeyType securityKeyType_;

		public boolean hasSecurityKeyType() {
			return ((bitField0_ & 0x00000040) == 0x00000040);
		}

		public BackupMessages.SecurityKeyType getSecurityKeyType() {
			return securityKeyType_;
		}

		// optional bool data_key_exists = 8;
		public static final int DATA_KEY_EXISTS_FIELD_NUMBER = 8;
		private boolean dataKeyExists_;

		public boolean hasDataKeyExists() {
			return ((bitField0_ & 0x00000080) == 0x00000080);
		}

		public boolean getDataKeyExists() {
			return dataKeyExists_;
		}

		// optional bytes custom_key = 9;
		public static final int CUSTOM_KEY_FIELD_NUMBER = 9;
		private ByteString customKey_;

		public boolean hasCustomKey() {
			return ((bitField0_ & 0x00000100) == 0x00000100);
		}

		/**
		 * Returns ByteString.EMPTY when the field was never set, because that is the builder's
		 * starting value.
		 */
		public ByteString getCustomKey() {
			return customKey_;
		}

		// optional .com.renrilin.protos.AuthorizeRules authorize_rules = 10;
		public static final int AUTHORIZE_RULES_FIELD_NUMBER = 10;
		private CommonMessages.AuthorizeRules authorizeRules_;

		public boolean hasAuthorizeRules() {
			return ((bitField0_ & 0x00000200) == 0x00000200);
		}

		public CommonMessages.AuthorizeRules getAuthorizeRules() {
			return authorizeRules_;
		}

		public CommonMessages.AuthorizeRulesOrBuilder getAuthorizeRulesOrBuilder() {
			return authorizeRules_;
		}

		// optional bool blocked = 11;
		public static final int BLOCKED_FIELD_NUMBER = 11;
		private boolean blocked_;

		public boolean hasBlocked() {
			return ((bitField0_ & 0x00000400) == 0x00000400);
		}

		public boolean getBlocked() {
			return blocked_;
		}

		/**
		 * Called only from the static initializer, giving the default instance the same default
		 * values that a fresh Builder starts with.
		 */
		private void initFields() {
			requestId_ = 0L;
			license_ = UtilsMessages.License
					.getDefaultInstance();
			authenticated_ = false;
			userName_ = "";
			password_ = "";
			updateConfigPassword_ = false;
			securityKeyType_ = BackupMessages.SecurityKeyType.AccountPassword;
			dataKeyExists_ = false;
			customKey_ = ByteString.EMPTY;
			authorizeRules_ = CommonMessages.AuthorizeRules
					.getDefaultInstance();
			blocked_ = false;
		}

		/**
		 * Cache for isInitialized: -1 means not yet computed. This type has no required fields, so
		 * the check always ends by storing 1 and returning true.
		 */
		private byte memoizedIsInitialized = -1;

		@Override
		public final boolean isInitialized() {
			final byte isInitialized = memoizedIsInitialized;
			if (isInitialized != -1) {
				return isInitialized == 1;
			}

			memoizedIsInitialized = 1;
			return true;
		}

		@Override
		public void writeTo(
				final CodedOutputStream output) throws IOException {
			// Computes and memoizes the sizes of this message and its nested messages first, so
			// the length prefixes that writeMessage needs for fields 2 and 10 come from cached
			// values.
			getSerializedSize();
			// Fields are written in field-number order and only when their presence bit is set; an
			// unset field emits no bytes whatever its stored value.
			if (((bitField0_ & 0x00000001) == 0x00000001)) {
				output.writeInt64(1, requestId_);
			}
			if (((bitField0_ & 0x00000002) == 0x00000002)) {
				output.writeMessage(2, license_);
			}
			if (((bitField0_ & 0x00000004) == 0x00000004)) {
				output.writeBool(3, authenticated_);
			}
			if (((bitField0_ & 0x00000008) == 0x00000008)) {
				output.writeBytes(4, getUserNameBytes());
			}
			if (((bitField0_ & 0x00000010) == 0x00000010)) {
				output.writeBytes(5, getPasswordBytes());
			}
			if (((bitField0_ & 0x00000020) == 0x00000020)) {
				output.writeBool(6, updateConfigPassword_);
			}
			if (((bitField0_ & 0x00000040) == 0x00000040)) {
				output.writeEnum(7, securityKeyType_.getNumber());
			}
			if (((bitField0_ & 0x00000080) == 0x00000080)) {
				output.writeBool(8, dataKeyExists_);
			}
			if (((bitField0_ & 0x00000100) == 0x00000100)) {
				output.writeBytes(9, customKey_);
			}
			if (((bitField0_ & 0x00000200) == 0x00000200)) {
				output.writeMessage(10, authorizeRules_);
			}
			if (((bitField0_ & 0x00000400) == 0x00000400)) {
				output.writeBool(11, blocked_);
			}
			// Unknown fields kept from parsing are appended last, so tags this type does not
			// recognize survive a parse and re-serialize round trip.
			getUnknownFields().writeTo(output);
		}

		/**
		 * Serialized size cache with -1 meaning not computed; the message's fields do not change
		 * after build, so the first computed value stays valid.
		 */
		private int memoizedSerializedSize = -1;

		@Override
		public int getSerializedSize() {
			final int size = memoizedSerializedSize;
			if (size != -1) {
				return size;
			}

			// Each present field adds its tag plus encoded value. For example, with only
			// request_id = 1 set the size is 1 tag byte + 1 varint byte = 2; with request_id = -1
			// it is 1 + 10 = 11, because negative int64 values take the full ten-byte varint.
			int size1 = 0;
			if (((bitField0_ & 0x00000001) == 0x00000001)) {
				size1 += CodedOutputStream.computeInt64Size(1,
						requestId_);
			}
			if (((bitField0_ & 0x00000002) == 0x00000002)) {
				size1 += CodedOutputStream.computeMessageSize(2,
						license_);
			}
			if (((bitField0_ & 0x00000004) == 0x00000004)) {
				size1 += CodedOutputStream.computeBoolSize(3,
						authenticated_);
			}
			if (((bitField0_ & 0x00000008) == 0x00000008)) {
				size1 += CodedOutputStream.computeBytesSize(4,
						getUserNameBytes());
			}
			if (((bitField0_ & 0x00000010) == 0x00000010)) {
				size1 += CodedOutputStream.computeBytesSize(5,
						getPasswordBytes());
			}
			if (((bitField0_ & 0x00000020) == 0x00000020)) {
				size1 += CodedOutputStream.computeBoolSize(6,
						updateConfigPassword_);
			}
			if (((bitField0_ & 0x00000040) == 0x00000040)) {
				size1 += CodedOutputStream.computeEnumSize(7,
						securityKeyType_.getNumber());
			}
			if (((bitField0_ & 0x00000080) == 0x00000080)) {
				size1 += CodedOutputStream.computeBoolSize(8,
						dataKeyExists_);
			}
			if (((bitField0_ & 0x00000100) == 0x00000100)) {
				size1 += CodedOutputStream.computeBytesSize(9,
						customKey_);
			}
			if (((bitField0_ & 0x00000200) == 0x00000200)) {
				size1 += CodedOutputStream.computeMessageSize(10,
						authorizeRules_);
			}
			if (((bitField0_ & 0x00000400) == 0x00000400)) {
				size1 += CodedOutputStream.computeBoolSize(11,
						blocked_);
			}
			// Unknown fields count toward the size exactly as writeTo emits them, keeping the two
			// methods in agreement.
			size1 += getUnknownFields().getSerializedSize();
			memoizedSerializedSize = size1;
			return size1;
		}

		/**
		 * Java serialization hook; the base class supplies the replacement object that is actually
		 * written.
		 */
		@Override
		protected Object writeReplace() throws ObjectStreamException {
			return super.writeReplace();
		}

		/**
		 * Every parseFrom overload follows the same path: a fresh Builder merges the input and
		 * buildParsed turns it into a message. The overloads differ only in input source and
		 * whether an extension registry is supplied.
		 */
		public static UpdateLicenseMessage parseFrom(
				final ByteString data)
				throws InvalidProtocolBufferException {
			return newBuilder().mergeFrom(data).buildParsed();
		}

		public static UpdateLicenseMessage parseFrom(
				final ByteString data,
				final ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException {
			return newBuilder().mergeFrom(data, extensionRegistry)
					.buildParsed();
		}

		public static UpdateLicenseMessage parseFrom(
				final byte[] data)
				throws InvalidProtocolBufferException {
			return newBuilder().mergeFrom(data).buildParsed();
		}

		public static UpdateLicenseMessage parseFrom(
				final byte[] data,
				final ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException {
			return newBuilder().mergeFrom(data, extensionRegistry)
					.buildParsed();
		}

		public static UpdateLicenseMessage parseFrom(
				final InputStream input) throws IOException {
			return newBuilder().mergeFrom(input).buildParsed();
		}

		public static UpdateLicenseMessage parseFrom(
				final InputStream input,
				final ExtensionRegistryLite extensionRegistry)
				throws IOException {
			return newBuilder().mergeFrom(input, extensionRegistry)
					.buildParsed();
		}

		/**
		 * Reads a varint length prefix and then that many bytes. Returns null instead of throwing
		 * when the stream is already at its end before a prefix is read.
		 */
		public static UpdateLicenseMessage parseDelimitedFrom(
				final InputStream input) throws IOException {
			final Builder builder = newBuilder();
			if (builder.mergeDelimitedFrom(input)) {
				return builder.buildParsed();
			} else {
				return null;
			}
		}

		public static UpdateLicenseMessage parseDelimitedFrom(
				final InputStream input,
				final ExtensionRegistryLite extensionRegistry)
				throws IOException {
			final Builder builder = newBuilder();
			if (builder.mergeDelimitedFrom(input, extensionRegistry)) {
				return builder.buildParsed();
			} else {
				return null;
			}
		}

		public static UpdateLicenseMessage parseFrom(
				final CodedInputStream input) throws IOException {
			return newBuilder().mergeFrom(input).buildParsed();
		}

		public static UpdateLicenseMessage parseFrom(
				final CodedInputStream input,
				final ExtensionRegistryLite extensionRegistry)
				throws IOException {
			return newBuilder().mergeFrom(input, extensionRegistry)
					.buildParsed();
		}

		/**
		 * Each call returns a new, empty Builder, so parse calls never share state.
		 */
		public static Builder newBuilder() {
			return Builder.create();
		}

		@Override
		public Builder newBuilderForType() {
			return newBuilder();
		}

		/**
		 * Starts from a copy of the prototype's set fields; unset fields keep the Builder
		 * defaults.
		 */
		public static Builder newBuilder(
				final UpdateLicenseMessage prototype) {
			return newBuilder().mergeFrom(prototype);
		}

		@Override
		public Builder toBuilder() {
			return newBuilder(this);
		}

		/**
		 * Creates a Builder nested under a parent builder, so edits here are reported to the
		 * parent through onChanged.
		 */
		@Override
		protected Builder newBuilderForType(
				final BuilderParent parent) {
			final Builder builder = new Builder(parent);
			return builder;
		}

		/**
		 * Mutable counterpart of the message. For the two nested message fields it keeps either
		 * the plain value or a SingleFieldBuilder; once the field builder exists it owns the value
		 * and the plain field is set to null.
		 */
		public static final class Builder extends
				GeneratedMessage.Builder<Builder>
				implements
				UpdateLicenseMessageOrBuilder {
			public static final Descriptors.Descriptor getDescriptor() {
				return ServiceMessages.internal_static_com_renrilin_protos_UpdateLicenseMessage_descriptor;
			}

			@Override
			protected FieldAccessorTable internalGetFieldAccessorTable() {
				return ServiceMessages.internal_static_com_renrilin_protos_UpdateLicenseMessage_fieldAccessorTable;
			}

			// Construct using
			// com.renrilin.protos.ServiceMessages.UpdateLicenseMessage.newBuilder()
			private Builder() {
				super();
				maybeForceBuilderInitialization();
			}

			private Builder(
					final BuilderParent parent) {
				super(parent);
				maybeForceBuilderInitialization();
			}

			/**
			 * When the library flag alwaysUseFieldBuilders is on, creates both nested field
			 * builders up front so every access goes through them.
			 */
			private void maybeForceBuilderInitialization() {
				if (GeneratedMessage.alwaysUseFieldBuilders) {
					getLicenseFieldBuilder();
					getAuthorizeRulesFieldBuilder();
				}
			}

			private static Builder create() {
				return new Builder();
			}

			/**
			 * Resets every value and presence bit. Nested fields that already have a field builder
			 * are cleared in place rather than replaced, so child builders already handed out stay
			 * attached.
			 */
			@Override
			public Builder clear() {
				super.clear();
				requestId_ = 0L;
				bitField0_ = (bitField0_ & ~0x00000001);
				if (licenseBuilder_ == null) {
					license_ = UtilsMessages.License
							.getDefaultInstance();
				} else {
					licenseBuilder_.clear();
				}
				bitField0_ = (bitField0_ & ~0x00000002);
				authenticated_ = false;
				bitField0_ = (bitField0_ & ~0x00000004);
				userName_ = "";
				bitField0_ = (bitField0_ & ~0x00000008);
				password_ = "";
				bitField0_ = (bitField0_ & ~0x00000010);
				updateConfigPassword_ = false;
				bitField0_ = (bitField0_ & ~0x00000020);
				securityKeyType_ = BackupMessages.SecurityKeyType.AccountPassword;
				bitField0_ = (bitField0_ & ~0x00000040);
				dataKeyExists_ = false;
				bitField0_ = (bitField0_ & ~0x00000080);
				customKey_ = ByteString.EMPTY;
				bitField0_ = (bitField0_ & ~0x00000100);
				if (authorizeRulesBuilder_ == null) {
					authorizeRules_ = CommonMessages.AuthorizeRules
							.getDefaultInstance();
				} else {
					authorizeRulesBuilder_.clear();
				}
				bitField0_ = (bitField0_ & ~0x00000200);
				blocked_ = false;
				bitField0_ = (bitField0_ & ~0x00000400);
				return this;
			}

			@Override
			public Builder clone() {
				// Snapshots the current state with buildPartial and merges it into a fresh
				// Builder, so the clone shares no nested builders with this one.
				return create().mergeFrom(buildPartial());
			}

			@Override
			public Descriptors.Descriptor getDescriptorForType() {
				return UpdateLicenseMessage.getDescriptor();
			}

			@Override
			public UpdateLicenseMessage getDefaultInstanceForType() {
				return UpdateLicenseMessage.getDefaultInstance();
			}

			/**
			 * Throws if the result is not initialized; since isInitialized always returns true for
			 * this type, this never throws here.
			 */
			@Override
			public UpdateLicenseMessage build() {
				final UpdateLicenseMessage result = buildPartial();
				if (!result.isInitialized()) {
					throw newUninitializedMessageException(result);
				}
				return result;
			}

			/**
			 * Same check as build, but rethrown as InvalidProtocolBufferException so the parse
			 * methods can report it with their declared exception type.
			 */
			private UpdateLicenseMessage buildParsed()
					throws InvalidProtocolBufferException {
				final UpdateLicenseMessage result = buildPartial();
				if (!result.isInitialized()) {
					throw newUninitializedMessageException(result)
							.asInvalidProtocolBufferException();
				}
				return result;
			}

			@Override
			public UpdateLicenseMessage buildPartial() {
				// Copies every value unconditionally but rebuilds the presence bits one by one, so
				// the message's has* results match exactly the fields set on this Builder.
				final UpdateLicenseMessage result = new UpdateLicenseMessage(
						this);
				int from_bitField0_ = bitField0_;
				int to_bitField0_ = 0;
				if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
					to_bitField0_ |= 0x00000001;
				}
				result.requestId_ = requestId_;
				if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
					to_bitField0_ |= 0x00000002;
				}
				// A nested field with an active field builder is built from it; otherwise the
				// stored message is passed on as is.
				if (licenseBuilder_ == null) {
					result.license_ = license_;
				} else {
					result.license_ = licenseBuilder_.build();
				}
				if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
					to_bitField0_ |= 0x00000004;
				}
				result.authenticated_ = authenticated_;
				if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
					to_bitField0_ |= 0x00000008;
				}
				result.userName_ = userName_;
				if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
					to_bitField0_ |= 0x00000010;
				}
				result.password_ = password_;
				if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
					to_bitField0_ |= 0x00000020;
				}
				result.updateConfigPassword_ = updateConfigPassword_;
				if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
					to_bitField0_ |= 0x00000040;
				}
				result.securityKeyType_ = securityKeyType_;
				if (((from_bitField0_ & 0x00000080) == 0x00000080)) {
					to_bitField0_ |= 0x00000080;
				}
				result.dataKeyExists_ = dataKeyExists_;
				if (((from_bitField0_ & 0x00000100) == 0x00000100)) {
					to_bitField0_ |= 0x00000100;
				}
				result.customKey_ = customKey_;
				if (((from_bitField0_ & 0x00000200) == 0x00000200)) {
					to_bitField0_ |= 0x00000200;
				}
				if (authorizeRulesBuilder_ == null) {
					result.authorizeRules_ = authorizeRules_;
				} else {
					result.authorizeRules_ = authorizeRulesBuilder_
							.build();
				}
				if (((from_bitField0_ & 0x00000400) == 0x00000400)) {
					to_bitField0_ |= 0x00000400;
				}
				result.blocked_ = blocked_;
				result.bitField0_ = to_bitField0_;
				// Tells the base class a message was produced, so a later change is again reported
				// to any parent builder.
				onBuilt();
				return result;
			}

			@Override
			public Builder mergeFrom(
					final Message other) {
				// A message of this same type takes the typed merge below; any other Message goes
				// through the base class's reflection-based merge.
				if (other instanceof UpdateLicenseMessage) {
					return mergeFrom((UpdateLicenseMessage) other);
				} else {
					super.mergeFrom(other);
					return this;
				}
			}

			public Builder mergeFrom(
					final UpdateLicenseMessage other) {
				// The default instance has no fields set, so merging it would change nothing.
				if (other == UpdateLicenseMessage
						.getDefaultInstance()) {
					return this;
				}
				// Scalars, strings, bytes and the enum overwrite the current value, while the two
				// nested messages are merged field by field through mergeLicense and
				// mergeAuthorizeRules.
				if (other.hasRequestId()) {
					setRequestId(other.getRequestId());
				}
				if (other.hasLicense()) {
					mergeLicense(other.getLicense());
				}
				if (other.hasAuthenticated()) {
					setAuthenticated(other.getAuthenticated());
				}
				if (other.hasUserName()) {
					setUserName(other.getUserName());
				}
				if (other.hasPassword()) {
					setPassword(other.getPassword());
				}
				if (other.hasUpdateConfigPassword()) {
					setUpdateConfigPassword(other
							.getUpdateConfigPassword());
				}
				if (other.hasSecurityKeyType()) {
					setSecurityKeyType(other.getSecurityKeyType());
				}
				if (other.hasDataKeyExists()) {
					setDataKeyExists(other.getDataKeyExists());
				}
				if (other.hasCustomKey()) {
					setCustomKey(other.getCustomKey());
				}
				if (other.hasAuthorizeRules()) {
					mergeAuthorizeRules(other.getAuthorizeRules());
				}
				if (other.hasBlocked()) {
					setBlocked(other.getBlocked());
				}
				// Unknown fields from the other message are added to this builder's own.
				this.mergeUnknownFields(other.getUnknownFields());
				return this;
			}

			/**
			 * This type has no required fields, so a Builder is always ready to build.
			 */
			@Override
			public final boolean isInitialized() {
				return true;
			}

			@Override
			public Builder mergeFrom(
					final CodedInputStream input,
					final ExtensionRegistryLite extensionRegistry)
					throws IOException {
				// Reads tags until input ends, starting the unknown-field set from the fields
				// already held. Each tag is field number shifted left by 3 plus wire type, so
				// field 2 as a length-delimited value arrives as 2*8+2 = 18.
				final UnknownFieldSet.Builder unknownFields = UnknownFieldSet
						.newBuilder(this.getUnknownFields());
				while (true) {
					final int tag = input.readTag();
					switch (tag) {
						// readTag returns 0 at the end of input; the collected unknown fields are
						// stored before returning.
						case 0:
							this.setUnknownFields(unknownFields.build());
							this.onChanged();
							return this;
						// Any tag not listed, including a known field number with an unexpected
						// wire type, is kept as an unknown field. parseUnknownField returns false
						// on an end-group tag, which ends this message.
						default: {
							if (!parseUnknownField(input,
									unknownFields, extensionRegistry,
									tag)) {
								this.setUnknownFields(unknownFields
										.build());
								this.onChanged();
								return this;
							}
							break;
						}
						// 8 = field 1, varint.
						case 8: {
							bitField0_ |= 0x00000001;
							requestId_ = input.readInt64();
							break;
						}
						// 18 = field 2, length-delimited. An already-present license is merged
						// with the new bytes, so field 2 appearing twice in one input combines
						// both occurrences rather than keeping only the last.
						case 18: {
							final UtilsMessages.License.Builder subBuilder = UtilsMessages.License
									.newBuilder();
							if (hasLicense()) {
								subBuilder.mergeFrom(getLicense());
							}
							input.readMessage(subBuilder, extensionRegistry);
							setLicense(subBuilder.buildPartial());
							break;
						}
						case 24: {
							bitField0_ |= 0x00000004;
							authenticated_ = input.readBool();
							break;
						}
						// 34 = field 4, length-delimited; the raw bytes are kept and decoded to a
						// String only when read.
						case 34: {
							bitField0_ |= 0x00000008;
							userName_ = input.readBytes();
							break;
						}
						case 42: {
							bitField0_ |= 0x00000010;
							password_ = input.readBytes();
							break;
						}
						case 48: {
							bitField0_ |= 0x00000020;
							updateConfigPassword_ = input.readBool();
							break;
						}
						// 56 = field 7, varint. A number with no matching SecurityKeyType constant
						// is kept as an unknown varint under field 7 and the presence bit is left
						// unchanged, so an unrecognized value never replaces the current key type.
						case 56: {
							final int rawValue = input.readEnum();
							final BackupMessages.SecurityKeyType value = BackupMessages.SecurityKeyType
									.valueOf(rawValue);
							if (value == null) {
								unknownFields.mergeVarintField(7, rawValue);
							} else {
								bitField0_ |= 0x00000040;
								securityKeyType_ = value;
							}
							break;
						}
						case 64: {
							bitField0_ |= 0x00000080;
							dataKeyExists_ = input.readBool();
							break;
						}
						// 74 = field 9, length-delimited bytes stored as read.
						case 74: {
							bitField0_ |= 0x00000100;
							customKey_ = input.readBytes();
							break;
						}
						// 82 = field 10, length-delimited; merged with any authorize rules already
						// present, as for the license.
						case 82: {
							final CommonMessages.AuthorizeRules.Builder subBuilder = CommonMessages.AuthorizeRules
									.newBuilder();
							if (hasAuthorizeRules()) {
								subBuilder.mergeFrom(getAuthorizeRules());
							}
							input.readMessage(subBuilder, extensionRegistry);
							setAuthorizeRules(subBuilder.buildPartial());
							break;
						}
						// 88 = field 11, varint.
						case 88: {
							bitField0_ |= 0x00000400;
							blocked_ = input.readBool();
							break;
						}
					}
				}
			}

			/**
			 * Builder presence bits, using the same bit-per-field layout as the message;
			 * buildPartial copies them across.
			 */
			private int bitField0_;

			// optional int64 request_id = 1;
			private long requestId_;

			public boolean hasRequestId() {
				return ((bitField0_ & 0x00000001) == 0x00000001);
			}

			public long getRequestId() {
				return requestId_;
			}

			/**
			 * Each setter sets the field's bit, stores the value and calls onChanged so a parent
			 * builder learns of the edit; the clear methods undo both bit and value.
			 */
			public Builder setRequestId(final long value) {
				bitField0_ |= 0x00000001;
				requestId_ = value;
				onChanged();
				return this;
			}

			public Builder clearRequestId() {
				bitField0_ = (bitField0_ & ~0x00000001);
				requestId_ = 0L;
				onChanged();
				return this;
			}

			// optional .com.renrilin.protos.License license = 2;
			private UtilsMessages.License license_ = UtilsMessages.License
					.getDefaultInstance();
			/**
			 * Null until getLicenseFieldBuilder runs; after that it holds the license and license_
			 * is null, so every accessor checks this first.
			 */
			private SingleFieldBuilder<UtilsMessages.License, UtilsMessages.License.Builder, UtilsMessages.LicenseOrBuilder> licenseBuilder_;

			public boolean hasLicense() {
				return ((bitField0_ & 0x00000002) == 0x00000002);
			}

			/**
			 * Reads from whichever holder is active, the plain field or the field builder.
			 */
			public UtilsMessages.License getLicense() {
				if (licenseBuilder_ == null) {
					return license_;
				} else {
					return licenseBuilder_.getMessage();
				}
			}

			/**
			 * The null check happens here only on the plain path; with an active field builder the
			 * value is passed to setMessage unchecked.
			 */
			public Builder setLicense(
					final UtilsMessages.License value) {
				if (licenseBuilder_ == null) {
					if (value == null) {
						throw new NullPointerException();
					}
					license_ = value;
					onChanged();
				} else {
					licenseBuilder_.setMessage(value);
				}
				bitField0_ |= 0x00000002;
				return this;
			}

			/**
			 * Builds the given builder immediately, so later edits to builderForValue do not reach
			 * this field.
			 */
			public Builder setLicense(
					final UtilsMessages.License.Builder builderForValue) {
				if (licenseBuilder_ == null) {
					license_ = builderForValue.build();
					onChanged();
				} else {
					licenseBuilder_.setMessage(builderForValue.build());
				}
				bitField0_ |= 0x00000002;
				return this;
			}

			/**
			 * Merges field by field only when a license is already present and is not the default
			 * instance; otherwise the given value is taken as is. Either way the field becomes
			 * present.
			 */
			public Builder mergeLicense(
					final UtilsMessages.License value) {
				if (licenseBuilder_ == null) {
					if (((bitField0_ & 0x00000002) == 0x00000002)
							&& license_ != UtilsMessages.License
									.getDefaultInstance()) {
						license_ = UtilsMessages.License
								.newBuilder(license_).mergeFrom(value)
								.buildPartial();
					} else {
						license_ = value;
					}
					onChanged();
				} else {
					licenseBuilder_.mergeFrom(value);
				}
				bitField0_ |= 0x00000002;
				return this;
			}

			/**
			 * Resets to the default instance or clears the field builder in place, then drops the
			 * presence bit.
			 */
			public Builder clearLicense() {
				if (licenseBuilder_ == null) {
					license_ = UtilsMessages.License
							.getDefaultInstance();
					onChanged();
				} else {
					licenseBuilder_.clear();
				}
				bitField0_ = (bitField0_ & ~0x00000002);
				return this;
			}

			/**
			 * Sets the presence bit before handing out the child builder, so the license is
			 * included in the built message even if nothing is ever set on it.
			 */
			public UtilsMessages.License.Builder getLicenseBuilder() {
				bitField0_ |= 0x00000002;
				onChanged();
				return getLicenseFieldBuilder().getBuilder();
			}

			/**
			 * Gives a live read view without forcing a field builder to be created.
			 */
			public UtilsMessages.LicenseOrBuilder getLicenseOrBuilder() {
				if (licenseBuilder_ != null) {
					return licenseBuilder_.getMessageOrBuilder();
				} else {
					return license_;
				}
			}

			/**
			 * Moves the current license into a new SingleFieldBuilder tied to this Builder as
			 * parent, passing whether this Builder is clean so the child knows when to notify it,
			 * and nulls license_ so only one holder remains.
			 */
			private SingleFieldBuilder<UtilsMessages.License, UtilsMessages.License.Builder, UtilsMessages.LicenseOrBuilder> getLicenseFieldBuilder() {
				if (licenseBuilder_ == null) {
					licenseBuilder_ = new SingleFieldBuilder<UtilsMessages.License, UtilsMessages.License.Builder, UtilsMessages.LicenseOrBuilder>(
							license_,
							getParentForChildren(),
							isClean());
					license_ = null;
				}
				return licenseBuilder_;
			}

			// optional bool authenticated = 3;
			private boolean authenticated_;

			public boolean hasAuthenticated() {
				return ((bitField0_ & 0x00000004) == 0x00000004);
			}

			public boolean getAuthenticated() {
				return authenticated_;
			}

			public Builder setAuthenticated(final boolean value) {
				bitField0_ |= 0x00000004;
				authenticated_ = value;
				onChanged();
				return this;
			}

			public Builder clearAuthenticated() {
				bitField0_ = (bitField0_ & ~0x00000004);
				authenticated_ = false;
				onChanged();
				return this;
			}

			// optional string user_name = 4;
			private Object userName_ = "";

			public boolean hasUserName() {
				return ((bitField0_ & 0x00000008) == 0x00000008);
			}

			/**
			 * Decodes a ByteString left by parsing and replaces it with the resulting String, so
			 * later reads return the cached String.
			 */
			public String getUserName() {
				final Object ref = userName_;
				if (!(ref instanceof String)) {
					final String s = ((ByteString) ref)
							.toStringUtf8();
					userName_ = s;
					return s;
				} else {
					return (String) ref;
				}
			}

			/**
			 * Nulls are rejected before the bit is set, so a failed call leaves the field
			 * unchanged.
			 */
			public Builder setUserName(final String value) {
				if (value == null) {
					throw new NullPointerException();
				}
				bitField0_ |= 0x00000008;
				userName_ = value;
				onChanged();
				return this;
			}

			/**
			 * Restores the default instance's value, which initFields sets to the empty string.
			 */
			public Builder clearUserName() {
				bitField0_ = (bitField0_ & ~0x00000008);
				userName_ = getDefaultInstance().getUserName();
				onChanged();
				return this;
			}

			/**
			 * Package-private path that stores raw bytes directly, with no null check and no UTF-8
			 * check; decoding waits for getUserName.
			 */
			void setUserName(
					final ByteString value) {
				bitField0_ |= 0x00000008;
				userName_ = value;
				onChanged();
			}

			// optional string password = 5;
			private Object password_ = "";

			public boolean hasPassword() {
				return ((bitField0_ & 0x00000010) == 0x00000010);
			}

			/**
			 * Same lazy decoding as the user name getter, applied to the password field.
			 */
			public String getPassword() {
				final Object ref = password_;
				if (!(ref instanceof String)) {
					final String s = ((ByteString) ref)
							.toStringUtf8();
					password_ = s;
					return s;
				} else {
					return (String) ref;
				}
			}

			/**
			 * Rejects null before touching the presence bit or value.
			 */
			public Builder setPassword(final String value) {
				if (value == null) {
					throw new NullPointerException();
				}
				bitField0_ |= 0x00000010;
				password_ = value;
				onChanged();
				return this;
			}

			/**
			 * Restores the default instance's value, the empty string.
			 */
			public Builder clearPassword() {
				bitField0_ = (bitField0_ & ~0x00000010);
				password_ = getDefaultInstance().getPassword();
				onChanged();
				return this;
			}

			/**
			 * Package-private raw-bytes setter for field 5, with no null or UTF-8 check.
			 */
			void setPassword(
					final ByteString value) {
				bitField0_ |= 0x00000010;
				password_ = value;
				onChanged();
			}

			// optional bool update_config_password = 6;
			private boolean updateConfigPassword_;

			public boolean hasUpdateConfigPassword() {
				return ((bitField0_ & 0x00000020) == 0x00000020);
			}

			public boolean getUpdateConfigPassword() {
				return updateConfigPassword_;
			}

			public Builder setUpdateConfigPassword(
					final boolean value) {
				bitField0_ |= 0x00000020;
				updateConfigPassword_ = value;
				onChanged();
				return this;
			}

			public Builder clearUpdateConfigPassword() {
				bitField0_ = (bitField0_ & ~0x00000020);
				updateConfigPassword_ = false;
				onChanged();
				return this;
			}

			// optional .com.renrilin.protos.SecurityKeyType security_key_type = 7;
			private BackupMessages.SecurityKeyType securityKeyType_ = BackupMessages.SecurityKeyType.AccountPassword;

			public boolean hasSecurityKeyType() {
				return ((bitField0_ & 0x00000040) == 0x00000040);
			}

			public BackupMessages.SecurityKeyType getSecurityKeyType() {
				return securityKeyType_;
			}

			/**
			 * Rejects null; an unset key type is represented by a clear presence bit, never by
			 * null.
			 */
			public Builder setSecurityKeyType(
					final BackupMessages.SecurityKeyType value) {
				if (value == null) {
					throw new NullPointerException();
				}
				bitField0_ |= 0x00000040;
				securityKeyType_ = value;
				onChanged();
				return this;
			}

			/**
			 * Returns the field to AccountPassword, the same default initFields gives the message.
			 */
			public Builder clearSecurityKeyType() {
				bitField0_ = (bitField0_ & ~0x00000040);
				securityKeyType_ = BackupMessages.SecurityKeyType.AccountPassword;
				onChanged();
				return this;
			}

			// optional bool data_key_exists = 8;
			private boolean dataKeyExists_;

			public boolean hasDataKeyExists() {
				return ((bitField0_ & 0x00000080) == 0x00000080);
			}

			public boolean getDataKeyExists() {
				return dataKeyExists_;
			}

			public Builder setDataKeyExists(
					final boolean value) {
				bitField0_ |= 0x00000080;
				dataKeyExists_ = value;
				onChanged();
				return this;
			}

			public Builder clearDataKeyExists() {
				bitField0_ = (bitField0_ & ~0x00000080);
				dataKeyExists_ = false;
				onChanged();
				return this;
			}

			// optional bytes custom_key = 9;
			private ByteString customKey_ = ByteString.EMPTY;

			public boolean hasCustomKey() {
				return ((bitField0_ & 0x00000100) == 0x00000100);
			}

			public ByteString getCustomKey() {
				return customKey_;
			}

			/**
			 * Rejects null; an empty key is expressed with ByteString.EMPTY instead.
			 */
			public Builder setCustomKey(
					final ByteString value) {
				if (value == null) {
					throw new NullPointerException();
				}
				bitField0_ |= 0x00000100;
				customKey_ = value;
				onChanged();
				return this;
			}

			/**
			 * Restores the default instance's value, ByteString.EMPTY.
			 */
			public Builder clearCustomKey() {
				bitField0_ = (bitField0_ & ~0x00000100);
				customKey_ = getDefaultInstance().getCustomKey();
				onChanged();
				return this;
			}

			// optional .com.renrilin.protos.AuthorizeRules authorize_rules = 10;
			private CommonMessages.AuthorizeRules authorizeRules_ = CommonMessages.AuthorizeRules
					.getDefaultInstance();
			/**
			 * Same ownership rule as licenseBuilder_: once created it holds the authorize rules
			 * and authorizeRules_ is null.
			 */
			private SingleFieldBuilder<CommonMessages.AuthorizeRules, CommonMessages.AuthorizeRules.Builder, CommonMessages.AuthorizeRulesOrBuilder> authorizeRulesBuilder_;

			public boolean hasAuthorizeRules() {
				return ((bitField0_ & 0x00000200) == 0x00000200);
			}

			public CommonMessages.AuthorizeRules getAuthorizeRules() {
				if (authorizeRulesBuilder_ == null) {
					return authorizeRules_;
				} else {
					return authorizeRulesBuilder_.getMessage();
				}
			}

			/**
			 * As with setLicense, the null check applies only while no field builder exists.
			 */
			public Builder setAuthorizeRules(
					final CommonMessages.AuthorizeRules value) {
				if (authorizeRulesBuilder_ == null) {
					if (value == null) {
						throw new NullPointerException();
					}
					authorizeRules_ = value;
					onChanged();
				} else {
					authorizeRulesBuilder_.setMessage(value);
				}
				bitField0_ |= 0x00000200;
				return this;
			}

			public Builder setAuthorizeRules(
					final CommonMessages.AuthorizeRules.Builder builderForValue) {
				if (authorizeRulesBuilder_ == null) {
					authorizeRules_ = builderForValue.build();
					onChanged();
				} else {
					authorizeRulesBuilder_.setMessage(builderForValue
							.build());
				}
				bitField0_ |= 0x00000200;
				return this;
			}

			/**
			 * Merges into existing rules only when they are present and not the default instance;
			 * otherwise the given value replaces them.
			 */
			public Builder mergeAuthorizeRules(
					final CommonMessages.AuthorizeRules value) {
				if (authorizeRulesBuilder_ == null) {
					if (((bitField0_ & 0x00000200) == 0x00000200)
							&& authorizeRules_ != CommonMessages.AuthorizeRules
									.getDefaultInstance()) {
						authorizeRules_ = CommonMessages.AuthorizeRules
								.newBuilder(authorizeRules_).mergeFrom(
										value).buildPartial();
					} else {
						authorizeRules_ = value;
					}
					onChanged();
				} else {
					authorizeRulesBuilder_.mergeFrom(value);
				}
				bitField0_ |= 0x00000200;
				return this;
			}

			/**
			 * Clears the value or the field builder in place and drops presence bit 0x200.
			 */
			public Builder clearAuthorizeRules() {
				if (authorizeRulesBuilder_ == null) {
					authorizeRules_ = CommonMessages.AuthorizeRules
							.getDefaultInstance();
					onChanged();
				} else {
					authorizeRulesBuilder_.clear();
				}
				bitField0_ = (bitField0_ & ~0x00000200);
				return this;
			}

			/**
			 * Marks the field present before returning the child builder, so edits made through it
			 * are always built into the message.
			 */
			public CommonMessages.AuthorizeRules.Builder getAuthorizeRulesBuilder() {
				bitField0_ |= 0x00000200;
				onChanged();
				return getAuthorizeRulesFieldBuilder().getBuilder();
			}

			/**
			 * Returns a live view from the field builder when one exists, without creating one
			 * otherwise.
			 */
			public CommonMessages.AuthorizeRulesOrBuilder getAuthorizeRulesOrBuilder() {
				if (authorizeRulesBuilder_ != null) {
					return authorizeRulesBuilder_
							.getMessageOrBuilder();
				} else {
					return authorizeRules_;
				}
			}

			/**
			 * Transfers the stored rules into a new field builder parented to this Builder and
			 * nulls the plain field, leaving a single owner.
			 */
			private SingleFieldBuilder<CommonMessages.AuthorizeRules, CommonMessages.AuthorizeRules.Builder, CommonMessages.AuthorizeRulesOrBuilder> getAuthorizeRulesFieldBuilder() {
				if (authorizeRulesBuilder_ == null) {
					authorizeRulesBuilder_ = new SingleFieldBuilder<CommonMessages.AuthorizeRules, CommonMessages.AuthorizeRules.Builder, CommonMessages.AuthorizeRulesOrBuilder>(
							authorizeRules_,
							getParentForChildren(),
							isClean());
					authorizeRules_ = null;
				}
				return authorizeRulesBuilder_;
			}

			// optional bool blocked = 11;
			private boolean blocked_;

			public boolean hasBlocked() {
				return ((bitField0_ & 0x00000400) == 0x00000400);
			}

			public boolean getBlocked() {
				return blocked_;
			}

			public Builder setBlocked(final boolean value) {
				bitField0_ |= 0x00000400;
				blocked_ = value;
				onChanged();
				return this;
			}

			public Builder clearBlocked() {
				bitField0_ = (bitField0_ & ~0x00000400);
				blocked_ = false;
				onChanged();
				return this;
			}
		}

		static {
			// The default instance is created without a builder and filled by initFields; its
			// presence bits stay 0, so every has* method on it returns false.
			defaultInstance = new UpdateLicenseMessage(true);
			defaultInstance.initFields();
		}
	}

	/**
	 * Read-only view implemented by both the message and its Builder, letting code accept either
	 * one.
	 */
	public interface UpdateLicenseMessageOrBuilder extends
			MessageOrBuilder {

		// optional int64 request_id = 1;
		boolean hasRequestId();

		long getRequestId();

		// optional .com.renrilin.protos.License license = 2;
		boolean hasLicense();

		UtilsMessages.License getLicense();

		UtilsMessages.LicenseOrBuilder getLicenseOrBuilder();

		// optional bool authenticated = 3;
		boolean hasAuthenticated();

		boolean getAuthenticated();

		// optional string user_name = 4;
		boolean hasUserName();

		String getUserName();

		// optional string password = 5;
		boolean hasPassword();

		String getPassword();

		// optional bool update_config_password = 6;
		boolean hasUpdateConfigPassword();

		boolean getUpdateConfigPassword();

		// optional .com.renrilin.protos.SecurityKeyType security_key_type = 7;
		boolean hasSecurityKeyType();

		BackupMessages.SecurityKeyType getSecurityKeyType();

		// optional bool data_key_exists = 8;
		boolean hasDataKeyExists();

		boolean getDataKeyExists();

		// optional bytes custom_key = 9;
		boolean hasCustomKey();

		ByteString getCustomKey();

		// optional .com.renrilin.protos.AuthorizeRules authorize_rules = 10;
		boolean hasAuthorizeRules();

		CommonMessages.AuthorizeRules getAuthorizeRules();

		CommonMessages.AuthorizeRulesOrBuilder getAuthorizeRulesOrBuilder();

		// optional bool blocked = 11;
		boolean hasBlocked();

		boolean getBlocked();
	}

	/**
	 * Assigned only inside the assigner callback below, once the file descriptor has been built.
	 */
	private static Descriptors.Descriptor internal_static_com_renrilin_protos_UpdateLicenseMessage_descriptor;
	private static GeneratedMessage.FieldAccessorTable internal_static_com_renrilin_protos_UpdateLicenseMessage_fieldAccessorTable;

	/**
	 * Returns the file-level descriptor built by the static block below.
	 */
	public static Descriptors.FileDescriptor getDescriptor() {
		return descriptor;
	}

	private static Descriptors.FileDescriptor descriptor;
	static {
		// Serialized descriptor for this message's file, stored as string literals whose
		// characters carry the bytes; internalBuildGeneratedFileFrom parses it together with the
		// dependency descriptors.
		final String[] descriptorData = { "\n\032com.backup42.service.proto\022\021com.code42.pr"
				+ "otos\032\030protomover_options.proto\032\031com.back"
				+ "up42.common.proto\032\026com.code42.utils.prot"
				+ "o\032\027com.code42.backup.proto\"\306\003\n\024UpdateLic"
				+ "enseMessage\022\022\n\nrequest_id\030\001 \001(\003\022+\n\007licen"
				+ "se\030\002 \001(\0132\032.com.code42.protos.License\022\025\n\r"
				+ "authenticated\030\003 \001(\010\022\021\n\tuser_name\030\004 \001(\t\022\020"
				+ "\n\010password\030\005 \001(\t\022\036\n\026update_config_passwo"
				+ "rd\030\006 \001(\010\022=\n\021security_key_type\030\007 \001(\0162\".co"
				+ "m.code42.protos.SecurityKeyType\022\027\n\017data_"
				+ "key_exists\030\010 \001(\010\022\022\n\ncustom_key\030\t \001(\014\022:\n\017"
				+ "authorize_rules\030\n \001(\0132!.com.code42.proto"
				+ "s.AuthorizeRules\022\017\n\007blocked\030\013 \001(\010:X\202?\003\010"
				+ "\321\017\202?\002\020\001\202?\002\030\001\202?\002 \001\202?\002(\001\202?\002@\001\202?6R4com.b"
				+ "ackup42.service.ui.message.UpdateLicense"
				+ "MessageB\021B\017ServiceMessages" };
		// Called back once the file descriptor is built. It stores the root and the first message
		// type, then builds the accessor table, whose names must follow the order of the fields in
		// the descriptor because the table pairs them by position.
		final Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
			@Override
			public ExtensionRegistry assignDescriptors(
					final Descriptors.FileDescriptor root) {
				descriptor = root;
				internal_static_com_renrilin_protos_UpdateLicenseMessage_descriptor = getDescriptor()
						.getMessageTypes().get(0);
				internal_static_com_renrilin_protos_UpdateLicenseMessage_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
						internal_static_com_renrilin_protos_UpdateLicenseMessage_descriptor,
						new String[] { "RequestId", "License",
								"Authenticated", "UserName", "Password",
								"UpdateConfigPassword", "SecurityKeyType",
								"DataKeyExists", "CustomKey",
								"AuthorizeRules", "Blocked", },
						UpdateLicenseMessage.class,
						UpdateLicenseMessage.Builder.class);
				// Collects extensions from this file and its four dependencies; the registry is
				// returned so the descriptor's custom options can be read with them.
				final ExtensionRegistry registry = ExtensionRegistry
						.newInstance();
				registerAllExtensions(registry);
				ProtomoverOptions.registerAllExtensions(registry);
				CommonMessages.registerAllExtensions(registry);
				UtilsMessages.registerAllExtensions(registry);
				BackupMessages.registerAllExtensions(registry);
				return registry;
			}
		};
		// Each dependency's getDescriptor call initializes that class first, so its descriptor
		// exists before this file's descriptor is linked against it.
		Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(
				descriptorData, new Descriptors.FileDescriptor[] {
						ProtomoverOptions.getDescriptor(),
						CommonMessages.getDescriptor(),
						UtilsMessages.getDescriptor(),
						BackupMessages.getDescriptor(), }, assigner);
	}

	/**
	 * Only static members are used, so no instance is ever needed.
	 */
	private ServiceMessages() {
		// no instances
	}

	/**
	 * Adds nothing; it is called from the assigner together with the dependencies' own
	 * registration methods.
	 */
	public static void registerAllExtensions(
			final ExtensionRegistry registry) {
	}
}
