/*
 * Generates Java, Objective-C or C# source that maps protobuf message types to the numeric message
 * IDs and transport flags set through a custom message option extension. main reads a text-format
 * config and loads a binary FileDescriptorSet. For each requested language it builds a
 * LanguageData holding header and footer templates, calls the matching map builder and writes the
 * result. Each map builder walks the top-level messages of every file in the set and re-parses
 * their options against the instance's extension registry to read the custom option. It skips
 * messages without an ID and places the generated lines between the template header and footer.
 */
package com.renrilin.mapper;

import com.renrilin.protos.MapBuilder.MessageIDMapBuilderConfig;
import com.renrilin.protos.MapBuilder.MessageIDMapLanguage;
import com.renrilin.protos.MapBuilder.MessageIDMapOutput;
import com.renrilin.protos.ProtomoverOptions.CompressionType;
import com.renrilin.protos.ProtomoverOptions.ProtoMoverMessageOptions;
import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.google.protobuf.DescriptorProtos.FileOptions;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.TextFormat;
import com.google.protobuf.TextFormat.ParseException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

public class MessageIdMapBuilder
{
    /**
     * Every generated line break uses this, so output files get the line ending of the machine
     * running the generator.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Config, descriptor, template and output paths are all resolved against the process working
     * directory.
     */
    public static final String CURRENT_DIR = System.getProperty("user.dir");
    public static final String DEFAULT_CONFIG_PATH = CURRENT_DIR + "/config/message_id_map_builder_config.prototext";
    /**
     * Shared by every parse in this instance; it must hold the protomover extension before any
     * options or config are parsed.
     */
    ExtensionRegistry registry = ExtensionRegistry.newInstance();

    public MessageIdMapBuilder()
    {
        // Without this registration the custom option stays an unknown field, getExtension returns
        // the default instance, and every message is then skipped by each builder.
        registry.add(com.renrilin.protos.ProtomoverOptions.protomoverMessageOptions);
    }

    /**
     * Reads a whole file by memory-mapping it read-only and decoding it with the platform default
     * charset. Any failure, such as a missing file, is printed and yields null, so callers must
     * expect null.
     */
    public static String loadText(String fpath)
    {
        FileInputStream stream = null;
        try
        {
            File file = new File(fpath);
            stream = new FileInputStream(file);

            FileChannel fc = stream.getChannel();
            MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            String buffer = Charset.defaultCharset().decode(bb).toString();
            return buffer;
        } catch (Exception ex)
        {
            ex.printStackTrace();
        } finally
        {
            if (stream != null)
            {
                try
                {
                    stream.close();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Parses a binary FileDescriptorSet from the given path. A missing or unparseable file is
     * printed and yields null, which main checks. No extension registry is used here, so custom
     * options survive only as unknown fields until the builders re-parse them.
     */
    public FileDescriptorSet readDescriptors(String fpath)
    {
        FileDescriptorSet set = null;
        FileInputStream stream = null;
        try
        {
            stream = new FileInputStream(fpath);
            set = FileDescriptorSet.parseFrom(stream);

        } catch (FileNotFoundException fnfe)
        {
            fnfe.printStackTrace();
        } catch (IOException ioe)
        {
            ioe.printStackTrace();
        } finally
        {
            if (stream != null)
            {
                try
                {
                    stream.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return set;
    }

    /**
     * Builds Java registration lines for one message, or null when its UID reads as 0, which is
     * also what an unset option gives. For example, java_package com.x, outer class Msgs, message
     * Ping and UID 12 give idsForClassNames.put(com.x.Msgs.Ping.class, new Short((short)12)); plus
     * a typeConversions line when a legacy type is set, then a blank line.
     */
    public String generateJAVAMapDataForMessage(DescriptorProto message, FileDescriptorProto descriptor,
            ProtoMoverMessageOptions pmMessageData)
    {
        if (pmMessageData.getMessageUid() == 0) return null;
        String retString = "";
        String name = message.getName();

        FileOptions fileOpts = descriptor.getOptions();
        //TODO: This should support inner classes
        String packagePrefix = fileOpts.hasJavaPackage() ? fileOpts.getJavaPackage() : descriptor.getPackage();
        // With java_multiple_files each message is its own top-level class, so no prefix is added.
        // Otherwise the explicit outer class name, or one derived from the file name, is used and
        // followed by a dot.
        String outerClassPrefix = fileOpts.getJavaMultipleFiles() ? ""
                : (fileOpts.hasJavaOuterClassname() ? fileOpts.getJavaOuterClassname() : defaultOuterClassName(descriptor)) + ".";
        retString += "\t\tidsForClassNames.put(" + packagePrefix + "." + outerClassPrefix + name + ".class, "
                + "new Short((short)" + pmMessageData.getMessageUid() + "));" + LINE_SEPARATOR;
        String legacyTypeString = null;
        if (pmMessageData.hasLegacyType())
        {
            legacyTypeString = pmMessageData.getLegacyType();
            retString += "\t\ttypeConversions.put(" + packagePrefix + "." + outerClassPrefix + name + ".class,"
                    + "\"" + legacyTypeString + "\");" + LINE_SEPARATOR;
        }
        retString += LINE_SEPARATOR;
        return retString;
    }

    /**
     * Derives a class name from the .proto file name by dropping the directory and extension and
     * capitalising each word. For example, "api/foo_bar2.proto" becomes base "foo_bar2": F, o, o,
     * then '_' is dropped and sets the capital flag, B, a, r, then '2' is kept, giving "FooBar2".
     */
    private static String defaultOuterClassName(FileDescriptorProto descriptor)
    {
        // lastIndexOf returns -1 when there is no slash, so the +1 keeps the whole name.
        String base = descriptor.getName().substring(descriptor.getName().lastIndexOf('/') + 1);
        if (base.endsWith(".proto")) base = base.substring(0, base.length() - ".proto".length());
        StringBuilder outer = new StringBuilder();
        boolean capNext = true;
        for (char c : base.toCharArray())
        {
            // Only ASCII letters count as letters; the first letter and any letter after a
            // non-letter are upper-cased.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))
            {
                outer.append(capNext ? Character.toUpperCase(c) : c);
                capNext = false;
            } else
            {
                // Digits are kept but end the current word, and every other character is dropped
                // and also capitalises the next letter.
                if (c >= '0' && c <= '9') outer.append(c);
                capNext = true;
            }
        }
        return outer.toString();
    }

    public String objcBoolString(boolean b)
    {
        return b ? "YES" : "NO";
    }

    public String objcString(String s)
    {
        // A null string becomes nil; otherwise the text is wrapped as an Objective-C string
        // literal.
        return s == null ? "nil" : "@\"" + s + "\"";
    }

    public String objcCompressionType(CompressionType type)
    {
        // Any value other than LZMA, GZIP included, maps to the gzip constant.
        return type == CompressionType.LZMA ? "CompressionTypeLzma" : "CompressionTypeGzip";
    }

    /**
     * Builds the Objective-C body: one NSDictionary from UID to message name and one from UID to
     * built message options, both placed between the template header and footer.
     */
    public String makeObjcMap(FileDescriptorSet set, LanguageData data)
    {
        StringBuilder map = new StringBuilder();
        StringBuilder ids = new StringBuilder();
        StringBuilder options = new StringBuilder();
        // Entries are written object first, then key, as dictionaryWithObjectsAndKeys expects; the
        // list ends with nil, and retain keeps the dictionaries alive under manual reference
        // counting.
        ids.append("\tidsForClassNames = [[NSDictionary dictionaryWithObjectsAndKeys:" + LINE_SEPARATOR);
        options.append("\tmessageOptionsForIDs = [[NSDictionary dictionaryWithObjectsAndKeys:" + LINE_SEPARATOR);
        for (FileDescriptorProto desc: set.getFileList())
        {
            for (DescriptorProto dp: desc.getMessageTypeList())
            {
                try
                {
                    // The set was parsed without the registry, so the options are re-parsed from
                    // their bytes with it to expose the protomover extension.
                    DescriptorProtos.MessageOptions descOpts = DescriptorProtos.MessageOptions.parseFrom(dp.getOptions().toByteArray(), registry);
                    ProtoMoverMessageOptions protomoverOpts = descOpts.getExtension(com.renrilin.protos.ProtomoverOptions.protomoverMessageOptions);
                    if (!protomoverOpts.hasMessageUid())
                    {
                        continue;
                    }
                    // The quoted message name is the object and the NSNumber UID is its key.
                    ids.append("\t\t" + objcString(dp.getName()) + ","
                            + "[NSNumber numberWithShort:" + protomoverOpts.getMessageUid() + "],"
                            + LINE_SEPARATOR);
                    // Unset flags take these defaults: encrypt, useMac and useNonce true;
                    // compress, highPriority, isRequest and isResponse false; compression GZIP;
                    // legacy type nil. The options object is keyed by the same UID number.
                    options.append("\t\t[self buildMessageOptionsForMessageId:" + protomoverOpts.getMessageUid()
                            + " encrypt:" + objcBoolString(protomoverOpts.hasEncrypt()  ? protomoverOpts.getEncrypt()  : true)
                            + " compress:" + objcBoolString(protomoverOpts.hasCompress() ? protomoverOpts.getCompress() : false)
                            + " highPriority:"+ objcBoolString(protomoverOpts.hasHighPriority() ? protomoverOpts.getHighPriority() : false)
                            + " useMac:" + objcBoolString(protomoverOpts.hasUseMac() ? protomoverOpts.getUseMac() : true)
                            + " useNonce:" + objcBoolString(protomoverOpts.hasUseNonce() ? protomoverOpts.getUseNonce() : true)
                            + " isRequest:" + objcBoolString(protomoverOpts.hasIsRequest() ? protomoverOpts.getIsRequest() : false)
                            + " isResponse:" + objcBoolString(protomoverOpts.hasIsResponse() ? protomoverOpts.getIsResponse() : false)
                            + " compressionType:" + objcCompressionType(protomoverOpts.hasCompressionType() ? protomoverOpts.getCompressionType() : CompressionType.GZIP)
                            + " legacyType:" + objcString(protomoverOpts.hasLegacyType() ? protomoverOpts.getLegacyType() : null)
                            + "], [NSNumber numberWithShort:" + protomoverOpts.getMessageUid() + "],"
                            + LINE_SEPARATOR);
                } catch (Exception ex)
                {
                    // A failure on one message is printed and only that message is left out; the
                    // loop goes on.
                    ex.printStackTrace();
                }
            }
        }
        ids.append("\t\tnil] retain];" + LINE_SEPARATOR + LINE_SEPARATOR);
        options.append("\t\tnil] retain];" + LINE_SEPARATOR + LINE_SEPARATOR);
        // Output order is header, the ID dictionary, the options dictionary, then footer.
        map.append(data.header).append(ids).append(options).append(data.footer);
        return map.toString();
    }

    public String csharpBoolString(boolean b)
    {
        return b ? "true" : "false";
    }

    public String csharpCompressionType(CompressionType type)
    {
        // Any value other than LZMA maps to the GZip constant.
        return type == CompressionType.LZMA ? "PMMessage.PMCompressionTypes.PMCompressionLZMA" : "PMMessage.PMCompressionTypes.PMCompressionGZip";
    }

    /**
     * Builds three C# parts between header and footer: "Name = UID," entries ended by a closing
     * brace, a DeserializeMessage switch, and a MessageForID switch that sets per-message options.
     * The entries' closing brace means the header template must open the block they belong to.
     */
    public String makeCSharpMap(FileDescriptorSet set, LanguageData data)
    {
        StringBuilder map = new StringBuilder();
        StringBuilder ids = new StringBuilder();
        StringBuilder deserialize = new StringBuilder();
        StringBuilder messageForId = new StringBuilder();

        deserialize.append(
            "\t\tpublic static object DeserializeMessage(UInt16 msgID, MemoryStream payload)" + LINE_SEPARATOR +
            "\t\t{" + LINE_SEPARATOR +
            "\t\t\tobject msg = null;" + LINE_SEPARATOR +
            "\t\t\tswitch (msgID)" + LINE_SEPARATOR +
            "\t\t\t{" + LINE_SEPARATOR);
            messageForId.append(
            "\t\tpublic static PMMessage MessageForID(UInt16 msgID)" + LINE_SEPARATOR +
            "\t\t{" + LINE_SEPARATOR +
            "\t\t\tPMMessage msg = new PMMessage();" + LINE_SEPARATOR +
            "\t\t\tswitch (msgID)" + LINE_SEPARATOR +
            "\t\t\t{" + LINE_SEPARATOR);

        for (FileDescriptorProto desc: set.getFileList())
        {
            for (DescriptorProto dp: desc.getMessageTypeList())
            {
                try
                {
                    // Re-parsed with the registry for the same reason as in the Objective-C
                    // builder, so the extension can be read.
                    DescriptorProtos.MessageOptions descOpts = DescriptorProtos.MessageOptions.parseFrom(dp.getOptions().toByteArray(), registry);
                    ProtoMoverMessageOptions protomoverOpts = descOpts.getExtension(com.renrilin.protos.ProtomoverOptions.protomoverMessageOptions);
                    if (!protomoverOpts.hasMessageUid())
                    {
                        continue;
                    }
                    ids.append("\t\t\t" + dp.getName() + " = " + protomoverOpts.getMessageUid()  + "," + LINE_SEPARATOR);
                    // The generic argument is the proto message name, so the C# type must carry
                    // that same name.
                    deserialize.append("\t\t\t\tcase " + protomoverOpts.getMessageUid() + ": msg = Serializer.Deserialize<"+ dp.getName() + ">(payload); break;" + LINE_SEPARATOR);
                    int messageUid = protomoverOpts.getMessageUid();
                    // Compact logging is off only for UIDs 4001 to 5000. For example, 4000 gives
                    // true, 4001 and 5000 give false, and 5001 gives true.
                    boolean enableCompactLogging = messageUid < 4001 || messageUid >= 5001;
                    // Arguments follow a fixed order: msgID, encrypt, compress, highPriority,
                    // useMac, useNonce, isRequest, isResponse, compression type, compact logging.
                    // The defaults match the Objective-C builder, and the legacy type is not
                    // passed.
                    messageForId.append("\t\t\t\tcase " + protomoverOpts.getMessageUid() + ": msg.SetOptions(msgID, " 
                            + csharpBoolString(protomoverOpts.hasEncrypt()  ? protomoverOpts.getEncrypt()  : true)              +
                            ", " + csharpBoolString(protomoverOpts.hasCompress() ? protomoverOpts.getCompress() : false)         +
                            ", " + csharpBoolString(protomoverOpts.hasHighPriority() ? protomoverOpts.getHighPriority() : false) +
                            ", " + csharpBoolString(protomoverOpts.hasUseMac() ? protomoverOpts.getUseMac() : true)              +
                            ", " + csharpBoolString(protomoverOpts.hasUseNonce() ? protomoverOpts.getUseNonce() : true)          +
                            ", " + csharpBoolString(protomoverOpts.hasIsRequest() ? protomoverOpts.getIsRequest() : false)       +
                            ", " + csharpBoolString(protomoverOpts.hasIsResponse() ? protomoverOpts.getIsResponse() : false)    +
                            ", " + csharpCompressionType(protomoverOpts.hasCompressionType() ? protomoverOpts.getCompressionType() : CompressionType.GZIP) +
                            ", " + csharpBoolString(enableCompactLogging)    + "); break;" + LINE_SEPARATOR);

                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        ids.append("\t\t};" + LINE_SEPARATOR + LINE_SEPARATOR);
        // An unknown ID falls to a default branch that logs an error and returns null.
        deserialize.append(
            "\t\t\t\tdefault:" + LINE_SEPARATOR +
            "\t\t\t\t\t_logger.Error(\"*** DeserializeMessage - Unhandled message\");" + LINE_SEPARATOR +
            "\t\t\t\t\tbreak;" + LINE_SEPARATOR +
            "\t\t\t}" + LINE_SEPARATOR + 
            "\t\t\treturn msg;" + LINE_SEPARATOR +
            "\t\t}" + LINE_SEPARATOR + LINE_SEPARATOR
        );
        // MessageForID gets no default branch, so an unknown ID returns a new PMMessage on which
        // SetOptions was never called.
        messageForId.append(
            "\t\t\t}" + LINE_SEPARATOR +
            "\t\t\treturn msg;" + LINE_SEPARATOR + 
            "\t\t}" + LINE_SEPARATOR
        );

        map.append(data.header).append(ids).append(deserialize).append(messageForId).append(data.footer);
        return map.toString();        
    }

    /**
     * Emits generateJAVAMapDataForMessage output for each message. Filtering here rests on its
     * UID-0 check rather than hasMessageUid, so a message that explicitly sets UID 0 is also left
     * out.
     */
    public String makeJavaMap(FileDescriptorSet set, LanguageData data )
    {
        StringBuilder map = new StringBuilder();
        map.append(data.header);
        for (FileDescriptorProto desc: set.getFileList())
        {
            for (DescriptorProto dp: desc.getMessageTypeList())
            {
                try
                {
                    DescriptorProtos.MessageOptions descOpts = DescriptorProtos.MessageOptions.parseFrom(dp.getOptions().toByteArray(), registry);
                    ProtoMoverMessageOptions protomoverOpts = descOpts.getExtension(com.renrilin.protos.ProtomoverOptions.protomoverMessageOptions);
                    String line = generateJAVAMapDataForMessage(dp, desc, protomoverOpts);
                    if (line != null)
                    {
                        map.append(line);
                    }
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        map.append(data.footer);
        return map.toString();
    }

    /**
     * Holds one target language and its templates, loaded at construction from the templates
     * directory as the lower-cased enum name plus a suffix. For example, CSHARP reads
     * csharp_map_header.txt. A template that cannot be read is left null.
     */
    public class LanguageData
    {
        String TEMPLATE_LINE_FNAME = "_map_line.txt";
        String TEMPLATE_HEADER_FNAME = "_map_header.txt";
        String TEMPLATE_FOOTER_FNAME= "_map_footer.txt";
        public MessageIDMapLanguage lang;
        public String line;
        public String header;
        public String footer;
        public LanguageData(MessageIDMapLanguage language, String pathToTemplates)
        {
            lang = language;
            line = loadText(pathToTemplates + "/" + lang.toString().toLowerCase() + TEMPLATE_LINE_FNAME);
            header = loadText(pathToTemplates + "/" + lang.toString().toLowerCase() + TEMPLATE_HEADER_FNAME);
            footer = loadText(pathToTemplates + "/" + lang.toString().toLowerCase() + TEMPLATE_FOOTER_FNAME);
        }

        /**
         * Gives the output file extension; any language outside these three cases throws, which
         * aborts main.
         */
        public String getExtension()
        {
            switch (lang)
            {
                case JAVA:
                    return "java";
                case OBJC:
                    return "m";
                case CSHARP:
                    return "cs";
                default:
                    break;
            }

            throw new RuntimeException("Unknown language type");
        }
    }

    /**
     * Plain concatenation, so config paths need a leading slash: "/out" becomes the working
     * directory followed by "/out".
     */
    public static String fullPathForConfigPath(String path)
    {
        return CURRENT_DIR + path;
    }

    /**
     * Copies text one character at a time through a reader and writer using the default charset.
     * Any open or I/O failure is rethrown as an unchecked exception, which ends the run.
     */
    private void copyFile(File sourceFile, File destFile)
    {
        try
        {

            FileReader in = new FileReader(sourceFile);
            try
            {
                FileWriter out = new FileWriter(destFile);
                try
                {
                    if(!destFile.exists()) {
                        destFile.createNewFile();
                    }

                    int c;

                    // read returns -1 only at end of input; other values are single UTF-16 chars.
                    while ((c = in.read()) != -1)
                    {
                      out.write(c);
                    }
                } finally
                {
                    out.close();
                }
            } finally
            {
                in.close();
            }
        }
        catch (FileNotFoundException e)
        {
            throw new RuntimeException();
        }
        catch (IOException e)
        {
            throw new RuntimeException();
        }
    }

    /**
     * Replaces outFile with data. A null file throws, and I/O failures are rethrown unchecked with
     * their cause.
     */
    private void writeToFile(String data, File outFile)
    {

        if (outFile == null) throw new RuntimeException();

        try
        {
            if (outFile.exists())
            {
                // The existing file is removed before writing, so no old content survives.
                outFile.delete();
            }
            FileWriter out = new FileWriter(outFile);
            BufferedWriter writer = new BufferedWriter(out);
            writer.write(data);
            // Closing the BufferedWriter flushes its buffer into the file.
            writer.close();
        } catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses the text-format config with the registry, so extension fields in it are accepted. A
     * parse error is printed and yields null, which main reports before stopping.
     */
    public MessageIDMapBuilderConfig readConfig(String configPath)
    {
        String buffer = loadText(configPath);
        MessageIDMapBuilderConfig config = null;
        MessageIDMapBuilderConfig.Builder builder = MessageIDMapBuilderConfig.newBuilder();
        try
        {
            TextFormat.merge(buffer, registry, builder);
            config = builder.build();
        } catch (ParseException e)
        {
            e.printStackTrace();
        }

        return config;
    }

    /**
     * Steps run in order, and each depends on the one before: check that the config exists, parse
     * it, read the descriptor set, then generate one output per configured language. Any failed
     * step prints a message and returns.
     */
    public static void main(final String[] args)
    {
        // The first argument, if given, is the config path; it is used as given, not resolved
        // against the working directory.
        String configPath = args.length > 0 ? args[0] : DEFAULT_CONFIG_PATH;
        
        if (!(new File(configPath)).exists() )
        {
            System.out.println("Config does not exist");
            return;
        }
        
        MessageIdMapBuilder messageIdMapBuilder = new MessageIdMapBuilder();

        System.out.println("Using config : " +configPath);
        MessageIDMapBuilderConfig config = messageIdMapBuilder.readConfig(configPath);
        if (config == null)
        {
            System.out.println("Config could not be parsed");
            return;
        }
        // The descriptor set path from the config is resolved against the working directory.
        FileDescriptorSet set = messageIdMapBuilder.readDescriptors(fullPathForConfigPath(config.getDescriptorSetPath()));
        if (set == null)
        {
            System.out.println("Descriptor set could not be read");
            return;
        }

        for (MessageIDMapOutput mapOutput : config.getLanguagesToBuildList())
        {
            LanguageData langData = messageIdMapBuilder.new LanguageData(mapOutput.getLanguage(),
                    fullPathForConfigPath(config.getTemplatesPath()));

            File outputDirectory = new File(fullPathForConfigPath(mapOutput.getOutputPath()));
            System.out.println(outputDirectory.getAbsolutePath());
            if (!outputDirectory.exists())
            {
                // Missing parent directories are created as well.
                outputDirectory.mkdirs();
            }

            String text;
            // Each language writes a file named MessageIdMap plus that language's extension into
            // its output directory, replacing any earlier one.
            if (langData.lang == MessageIDMapLanguage.JAVA)
            {
                File outputFile = new File(outputDirectory.getAbsolutePath() + "/MessageIdMap." + langData.getExtension());
                text = messageIdMapBuilder.makeJavaMap(set, langData);
                messageIdMapBuilder.writeToFile(text, outputFile);
            } else if (langData.lang == MessageIDMapLanguage.OBJC)
            {

                // Objective-C also needs its interface: MessageIdMap.h is copied unchanged from
                // the templates directory next to the generated .m file.
                File headerFile = new File(fullPathForConfigPath(config.getTemplatesPath()) + "/MessageIdMap.h");
                File destHeaderFile = new File(outputDirectory.getAbsolutePath() + "/MessageIdMap.h");
                messageIdMapBuilder.copyFile(headerFile, destHeaderFile);

                File mFile = new File(outputDirectory.getAbsolutePath() + "/MessageIdMap." + langData.getExtension());
                text = messageIdMapBuilder.makeObjcMap(set, langData);
                messageIdMapBuilder.writeToFile(text, mFile);
            } else if (langData.lang == MessageIDMapLanguage.CSHARP)
            {
                File outputFile = new File(outputDirectory.getAbsolutePath() + "/MessageIdMap." + langData.getExtension());
                text = messageIdMapBuilder.makeCSharpMap(set, langData);
                messageIdMapBuilder.writeToFile(text, outputFile);
            }
        }
    }
}
