/*
 * Drives QuaveTix_Configuration directly inside the test JVM, with files written into a temporary
 * directory. It checks talkgroup aliases read from a device's alias file, device settings asked
 * for as name_index, and a file refused because a deviceInterface has no name.
 */
package de.QuaveTix.java;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationTest {

	@TempDir
	Path dir;

	@Test
	void aliasesOfTheDevicesTalkgroupFile() throws Exception {
		Path talkgroups = Files.writeString(dir.resolve("groups.xml"),
				"<talkgroups><tmo1234>Fire</tmo1234><dmo5678>Water</dmo5678><tmo9999>Both</tmo9999><dmo9999>Direct</dmo9999></talkgroups>");
		Path config = Fixtures.writeConfig(dir, 3142, 80,
				"<deviceInterface name=\"radio1\"><talkGroupAliasFile>" + talkgroups + "</talkGroupAliasFile></deviceInterface>");
		QuaveTix_Configuration.setConfigurationFile(config.toString());
		QuaveTix_Configuration.readConfigurationFile();

		// Each result is a pair of the alias and the prefix of the element it came from; a null or
		// unknown number gives two nulls.
		assertArrayEquals(new String[] { null, null }, QuaveTix_Configuration.getTalkgroupAlias(0, null));
		assertArrayEquals(new String[] { "Fire", "tmo" }, QuaveTix_Configuration.getTalkgroupAlias(0, "1234"));
		assertArrayEquals(new String[] { "Water", "dmo" }, QuaveTix_Configuration.getTalkgroupAlias(0, "5678"));
		// both known: the dmo alias wins
		assertArrayEquals(new String[] { "Direct", "dmo" }, QuaveTix_Configuration.getTalkgroupAlias(0, "9999"));
		assertArrayEquals(new String[] { null, null }, QuaveTix_Configuration.getTalkgroupAlias(0, "4711"));
	}

	@Test
	void deviceSettingsPreferTheUnixPortName() throws Exception {
		Path config = Fixtures.writeConfig(dir, 3142, 80,
				"<deviceInterface name=\"radio1\"><portName>COM3</portName><portNameNix>/dev/ttyUSB0</portNameNix></deviceInterface>",
				"<deviceInterface name=\"radio2\"><portName>COM4</portName><portNameNix></portNameNix></deviceInterface>");
		QuaveTix_Configuration.setConfigurationFile(config.toString());

		// A null name returns the number of deviceInterface elements as a string; settings of the
		// n-th element, counted from 0, are asked for as name_n.
		assertEquals("2", QuaveTix_Configuration.getDeviceConfiguration(null));
		// radio1 has a non-empty portNameNix, which is returned for portName_0, while radio2's
		// empty one falls back to its portName COM4.
		assertEquals("/dev/ttyUSB0", QuaveTix_Configuration.getDeviceConfiguration("portName_0"));
		assertEquals("COM4", QuaveTix_Configuration.getDeviceConfiguration("portName_1"));

		// a deviceInterface without name makes the configuration unusable
		Files.writeString(config, "<quavetix><applicationInterface/><deviceInterface><portName>COM3</portName></deviceInterface></quavetix>");
		assertFalse(QuaveTix_Configuration.readConfigurationFile());
	}
}
