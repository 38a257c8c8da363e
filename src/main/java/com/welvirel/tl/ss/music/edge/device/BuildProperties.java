/*
 * Reads the system partition's build.prop file into a Properties table and answers key lookups
 * from it. Each getInstance call builds a new instance, so the file is read again every time.
 */
package com.welvirel.tl.ss.music.edge.device;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class BuildProperties {
 
    private final Properties properties;
 
    private BuildProperties() throws IOException {
        properties = new Properties();
        InputStream stream = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
        properties.load(stream);
        stream.close();
    }
 
    public static BuildProperties getInstance() throws IOException {
        return new BuildProperties();
    }
 
    public String getProperty(String name) {
        return properties.getProperty(name);
    }
 
    public String getPropertyOrDefault(String name, String defaultValue) {
        // Returns defaultValue only when the key is absent from the loaded file.
        return properties.getProperty(name, defaultValue);
    }
}
