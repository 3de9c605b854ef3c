/*
 * Reads the YAML resource named by the platform's getConfig() from the classpath once, in the
 * constructor, and then hands out top-level values by key, cast to the type each getter returns.
 */
package com.elsalio.sdkjava;

import com.elsalio.sdkjava.model.Chain;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public class ConfigLoader {
    static Logger logger = LoggerFactory.getLogger(ConfigLoader.class);
    private final Map<String, Object> properties;

    public ConfigLoader(Chain platform) {
        Yaml yaml = new Yaml();
        try (InputStream inputStream = ConfigLoader.class
                .getClassLoader()
                .getResourceAsStream(platform.getConfig())) {
            properties = yaml.load(inputStream);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        logger.info("load config from platform {}", platform);
    }

    /**
     * Returns null for an absent key; only the Map type is checked here, and inner values are cast
     * to String when the caller reads them.
     */
    public Map<String, String> get(String key) {
        return (Map<String, String>) properties.get(key);
    }

    public String getString(String key) {
        return (String) properties.get(key);
    }

    /**
     * The value must load as a Double, so a whole number written without a decimal point fails the
     * cast.
     */
    public Double getDouble(String key) {
        return (Double) properties.get(key);
    }
}
