/*
 * Loads im-server.properties from the classpath root once, when the class initializes, and serves
 * its values by key; get returns null for a missing key.
 */
package cn.zensaro.core.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class AppConfig {
    private static final Properties settings = new Properties();

    static {
        try (InputStream in = AppConfig.class.getResourceAsStream("/im-server.properties")) {
            settings.load(in);
        } catch (IOException e) {
            // A read failure aborts class initialization, so every later use of AppConfig fails
            // too.
            throw new ExceptionInInitializerError(e);
        }
    }

    public static String get(String key) {
        return settings.getProperty(key);
    }

    public static String getAppKey() {
        return get("appKey");
    }
}
