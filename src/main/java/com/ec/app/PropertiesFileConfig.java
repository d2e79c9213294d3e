/*
 * Config backed by a classpath properties file that is read lazily on first access. Lookups give
 * JVM system properties priority over file entries, while set changes only the in-memory copy.
 */
package com.ec.app;

import com.ec.api.exception.SysException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesFileConfig extends Config {

	private static final String DEFAULT_PROPERTY_FILE_NAME = "ec.properties";
	
	private String propertyFile;
	private Properties property;
	
	/**
	 * Registers itself as the shared Config, so the last one created wins.
	 */
	public PropertiesFileConfig() {
		Config.instance = this;
	}

	public void load() {
		
		property = new Properties();
		InputStream in = null;
		
		try {
			in = getFileStream();
			// I/O failures are rethrown as SysException naming the file, and the stream is closed
			// either way.
			property.load(in);
		} catch (IOException e) {
			e.printStackTrace();
			throw new SysException("Load property file "+propertyFile+" error.", e);
		} finally {
			if(in!=null) {
				try {
					in.close();
				} catch(IOException e){}
			}
		}
	}
	
	private InputStream getFileStream() {
		
		// Unless setPropertyFile was called before loading, ec.properties at the classpath root is
		// used.
		if(propertyFile==null)
			propertyFile = DEFAULT_PROPERTY_FILE_NAME;
		return this.getClass().getClassLoader().getResourceAsStream(propertyFile);
	}
	
	
	public String get(String key) {
		
		if(key==null)
			return null;
		if(property==null) {
			load();
		}

		// A system property such as -Dec.app.name=x overrides the file value.
		String value = System.getProperty(key);
		if(value==null)
			value = property.getProperty(key);
			
		return value;
	}

	public String set(String key, String value) {
		if(key==null)
			return null;
		if(property==null) {
			load();
		}
		// Returns the previous value, or null when the key was new.
		return (String)property.setProperty(key, value);
	}

	public void setPropertyFile(String propertyFile) {
		this.propertyFile = propertyFile;
	}
	
	public Properties getProperties() {
		if(property==null)
			load();
		return property;
	}
}
