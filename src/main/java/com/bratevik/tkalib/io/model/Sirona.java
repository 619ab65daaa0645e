/*
 * Simple XML root that holds one SironaConfiguration under the Configuration element, either empty
 * for deserialization or copied from a Config.
 */
package com.bratevik.tkalib.io.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class Sirona {

    @Element(name = "Configuration")
    public SironaConfiguration configuration;

    public Sirona() {
        this.configuration = new SironaConfiguration();
    }

    public Sirona(Config defaultConfig) {
        this.configuration = new SironaConfiguration(defaultConfig);
    }

    @Override
    public String toString() {
        return "Sirona{" +
                "configuration=" + configuration +
                '}';
    }
}
