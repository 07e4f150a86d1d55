package com.example.multilimit.lang;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.slf4j.Logger;

/**
 * 语言管理器 | Language Manager
 *
 * 语言文件 | Language files: lang/zh_CN.properties, lang/en_US.properties (UTF-8)
 * 首次使用时复制到数据目录的 lang/ 并从那里读取，缺少的键取 jar 内文件的值。
 * Copied to the data folder's lang/ on first use and read from there; missing keys come from the
 * bundled file.
 */
public class LanguageManager {

    // 与 PluginConfig 的默认语言一致 | Same default language as PluginConfig
    private static final String DEFAULT_LANGUAGE = "zh_CN";

    private final String currentLanguage;
    private final Properties messages;

    public LanguageManager(String language, Logger logger, Path dataDirectory) {
        byte[] bundled = readBundled(language);
        if (bundled == null) {
            logger.warn("未知语言，使用 {} / Unknown language {}, using {}", DEFAULT_LANGUAGE, language, DEFAULT_LANGUAGE);
            language = DEFAULT_LANGUAGE;
            bundled = readBundled(language);
        }
        this.currentLanguage = language;
        Properties defaults = new Properties();
        this.messages = new Properties(defaults);

        Path langFile = dataDirectory.resolve("lang").resolve(language + ".properties");
        try {
            load(defaults, new ByteArrayInputStream(bundled));
            // 首次使用时写出语言文件 | Write the language file on first use
            if (Files.notExists(langFile)) {
                Files.createDirectories(langFile.getParent());
                Files.write(langFile, bundled);
            }
            load(messages, Files.newInputStream(langFile));
        } catch (IOException e) {
            // 读取失败时只用 jar 内的消息 | On a read error only the bundled messages are used
            logger.error("无法加载语言文件 / Failed to load language file: {}", langFile, e);
        }
    }

    private static byte[] readBundled(String language) {
        try (InputStream in = LanguageManager.class.getClassLoader()
                .getResourceAsStream("lang/" + language + ".properties")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    private static void load(Properties props, InputStream in) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            props.load(reader);
        }
    }

    /**
     * 获取消息，找不到时返回键本身 | Get a message; an unknown key returns the key itself
     */
    public String getMessage(String key) {
        return messages.getProperty(key, key);
    }

    /**
     * 获取消息并用 String.format 填入参数 | Get a message filled in with String.format
     */
    public String getMessage(String key, Object... args) {
        return String.format(getMessage(key), args);
    }

    public String getCurrentLanguage() {
        return currentLanguage;
    }
}
