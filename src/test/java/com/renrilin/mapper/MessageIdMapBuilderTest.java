/*
 * Runs MessageIdMapBuilder.main with a config that names a test descriptor set, the shipped
 * templates and a temporary output directory. It then reads the generated MessageIdMap.java with
 * two regexes and compares the class-to-id and class-to-legacy-name maps it finds with those of
 * the compiled protos.MessageIdMap.
 */
package com.renrilin.mapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.renrilin.protos.MessageIdMap;

public class MessageIdMapBuilderTest {

	/**
	 * Group 1 is the class literal and group 2 the decimal id of a generated line such as
	 * idsForClassNames.put(a.b.Outer.Msg.class, new Short((short)7));.
	 */
	private static final Pattern ID = Pattern.compile("idsForClassNames\\.put\\(([\\w.]+)\\.class, new Short\\(\\(short\\)(\\d+)\\)\\);");
	/**
	 * Group 2 is the quoted legacy name, which may be empty.
	 */
	private static final Pattern LEGACY = Pattern.compile("typeConversions\\.put\\(([\\w.]+)\\.class,\"([^\"]*)\"\\);");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Run on the descriptor set protoc wrote for src/main/proto (plus src/main/mapper's schema of the
	 * given ServiceMessages), with the shipped templates, the builder writes a MessageIdMap.java that
	 * maps the same classes to the same ids and legacy names as protos/MessageIdMap.
	 */
	@Test
	public void writesTheGivenMapFromTheProtoFiles() throws Exception {
		File out = tmp.newFolder("out");
		// The config's paths are rooted at CURRENT_DIR with a leading slash, as the descriptor and
		// template paths are, so the output folder is given relative to that directory.
		String outPath = "/" + Paths.get(MessageIdMapBuilder.CURRENT_DIR).relativize(out.toPath());
		File config = tmp.newFile("config.prototext");
		Files.write(config.toPath(), ("descriptor_set_path: \"/src/test/resources/com/renrilin/mapper/messages.desc\"\n"
				+ "templates_path: \"/src/main/mapper\"\n"
				+ "languages_to_build { language: JAVA output_path: \"" + outPath + "\" }\n").getBytes(StandardCharsets.UTF_8));

		// main is given only the path of the config file it reads.
		MessageIdMapBuilder.main(new String[] { config.getPath() });

		String text = new String(Files.readAllBytes(new File(out, "MessageIdMap.java").toPath()), StandardCharsets.UTF_8);
		assertTrue(text.startsWith("package com.renrilin.protos;"));
		assertTrue(text.contains("public static Message CreateMessage(final short messageId)"));
		// A generated map that lacks a class, adds one or uses another id fails here.
		assertEquals(MessageIdMap.idsForClassNames, read(ID, text, true));
		assertEquals(MessageIdMap.typeConversions, read(LEGACY, text, false));
	}

	/** Class literal "a.b.Outer.Msg" is class a.b.Outer$Msg. */
	private static Map<Class<?>, Object> read(Pattern p, String text, boolean shortValue) throws ClassNotFoundException {
		Map<Class<?>, Object> map = new HashMap<Class<?>, Object>();
		Matcher m = p.matcher(text);
		while (m.find()) {
			// Only the last dot becomes $, so "a.b.Outer.Msg" loads as a.b.Outer$Msg, a message
			// class nested one level inside its outer class.
			Class<?> c = Class.forName(m.group(1).replaceFirst("\\.(\\w+)$", "\\$$1"));
			// Values are stored as Short for ids and String for names, so the maps compare equal
			// with the compiled ones.
			map.put(c, shortValue ? (Object) Short.valueOf(m.group(2)) : m.group(2));
		}
		return map;
	}
}
