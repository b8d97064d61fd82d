/*
 * Builds, once at class load, a protobuf file descriptor from embedded serialized descriptor data
 * plus the descriptors of ProtomoverOptions, CommonMessages and UtilsMessages, whose own static
 * initializers therefore run first. The static block hands these to the protobuf runtime, whose
 * callback stores the result in the descriptor field that getDescriptor returns.
 * registerAllExtensions adds nothing to the registry.
 */
package com.renrilin.protos;

public final class DesktopMessages {
  private DesktopMessages() {}
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
  }
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    java.lang.String[] descriptorData = {
      "\n\032com.backup42.desktop.proto\022\021com.code42" +
      ".protos\032\030protomover_options.proto\032\031com.b" +
      "ackup42.common.proto\032\026com.code42.utils.pr" +
      "otoB\021B\017DesktopMessages"
    };
    // The callback only records the built root; returning null tells the runtime that no extension
    // registry is needed to reparse the descriptor.
    com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
      new com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner() {
        public com.google.protobuf.ExtensionRegistry assignDescriptors(
            com.google.protobuf.Descriptors.FileDescriptor root) {
          descriptor = root;
          return null;
        }
      };
    com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          com.renrilin.protos.ProtomoverOptions.getDescriptor(),
          com.renrilin.protos.CommonMessages.getDescriptor(),
          com.renrilin.protos.UtilsMessages.getDescriptor(),
        }, assigner);
  }

  // @@protoc_insertion_point(outer_class_scope)
}
