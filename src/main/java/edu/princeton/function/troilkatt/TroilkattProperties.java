/*
 * Loads a properties file once, in the constructor, and answers key lookups from it. A missing or
 * unreadable file logs a severe message and fails construction with a RuntimeException.
 */
package edu.princeton.function.troilkatt;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

/** Troilkatt settings, read from a java.util.Properties file */
public class TroilkattProperties {
	String configFile;
	Properties properties = new Properties();

	public TroilkattProperties(String configFile) {
		this.configFile = configFile;
		try (FileInputStream in = new FileInputStream(configFile)) {
			properties.load(in);
		} catch (IOException e) {
			Logger.getLogger("troilkatt.properties").severe("Could not read configuration file: " + configFile);
			throw new RuntimeException("Could not read configuration file: " + configFile);
		}
	}

	public String get(String key) {
		// Returns null for a key the file does not define.
		return properties.getProperty(key);
	}

	public String getConfigFile() {
		return configFile;
	}
}
