package com.example.multilimit.config;

import com.example.multilimit.lang.LanguageManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.slf4j.Logger;

/**
 * 配置管理类 | Configuration Manager
 *
 * 配置文件格式 | Config file format (Java Properties):
 * key=value，支持注释 (#开头)
 */
public class PluginConfig {

    /**
     * These fields are filled only by load(), which the constructor calls. A reload builds a new
     * instance instead of changing this one.
     */
    private int maxConnectionsPerIP;
    private String kickMessage;
    private String language;

    // ==================== 反机器人/脚本账号设置 | Anti-Bot Settings ====================
    // 总开关：是否启用反机器人总检测（所有检测的总开关）
    // Master switch for all anti-bot detection
    private boolean antiBotEnabled;
    // 独立开关：用户名模式检测（单独控制，不影响快速重连检测）
    // Separate toggle for username pattern detection
    private boolean antiBotNamePatternEnabled;
    // 用户名模式分数阈值 (0.0~1.0)，越低越灵敏
    // Username pattern score threshold (0.0~1.0), lower = more sensitive
    private double antiBotScoreThreshold;
    // 快速重连检测独立开关
    // Separate toggle for rapid-reconnect detection
    private boolean antiBotRapidConnectEnabled;
    // 快速重连检测：时间窗口内允许的最大尝试次数
    // Rapid-reconnect: max attempts within time window
    private int antiBotRapidConnectMaxAttempts;
    // 快速重连检测：时间窗口（分钟）
    // Rapid-reconnect: time window in minutes
    private long antiBotRapidConnectWindowMinutes;
    // 反机器人踢出消息（留空则使用语言文件默认消息）
    // Anti-bot kick message (empty = use language file default)
    private String antiBotKickMessage;

    /**
     * 创建配置对象
     * @param dataDirectory 数据目录
     * @param lang 语言管理器
     * @param logger 日志记录器
     */
    public PluginConfig(Path dataDirectory, LanguageManager lang, Logger logger) {
        load(dataDirectory, lang, logger);
    }

    /**
     * 从文件加载配置 | Load configuration from file
     */
    private void load(Path dataDirectory, LanguageManager lang, Logger logger) {
        // Same file name as in loadLanguageFromConfig. Change both together.
        Path configFile = dataDirectory.resolve("config.properties");

        // 创建默认配置 | Create default config if not exists
        if (Files.notExists(configFile)) {
            // Written before reading so a first run reads the shipped defaults rather than an
            // empty set.
            saveDefaultConfig(configFile, logger);
        }

        Properties props = new Properties();
        // On a read error, props stays empty and every setting below takes its in-code default.
        // These defaults differ from the shipped file: a missing max-connections-per-ip means -1
        // (unlimited), while the default file sets 3.
        try (BufferedReader reader = Files.newBufferedReader(configFile, StandardCharsets.UTF_8)) {
            props.load(reader);
        } catch (IOException e) {
            logger.error("无法加载配置文件 / Failed to load config file", e);
        }

        // 加载语言 | Load language
        language = props.getProperty("language", "zh_CN");

        // 加载每IP最大连接数 | Load max per IP connections
        String maxStr = props.getProperty("max-connections-per-ip", "-1");
        // Only unparsable text falls back to -1. Values such as 0 or -5 are kept as they are.
        try {
            maxConnectionsPerIP = Integer.parseInt(maxStr);
        } catch (NumberFormatException e) {
            logger.warn("max-connections-per-ip 配置无效 / Invalid config value: {}", maxStr);
            maxConnectionsPerIP = -1;
        }

        // 加载踢出消息 | Load kick message
        String customKick = props.getProperty("kick-message", "");
        // isBlank treats whitespace-only text as empty, so the language-file message is used.
        // Every '&' becomes '§', including literal ones. A \n escape in the file has already
        // become a line break during Properties.load.
        if (!customKick.isBlank()) {
            // 替换 & 为 § | Replace & with §
            kickMessage = customKick.replace('&', '§');
        } else {
            kickMessage = lang.getMessage("kick-message");
        }

        // ==================== 加载反机器人设置 | Load Anti-Bot Settings ====================
        antiBotEnabled = Boolean.parseBoolean(props.getProperty("anti-bot.enabled", "true"));
        // parseBoolean gives false for anything but "true" (any case), so a misspelled value turns
        // the check off. A missing key leaves it on.
        antiBotNamePatternEnabled = Boolean.parseBoolean(
                props.getProperty("anti-bot.name-pattern.enabled", "true"));

        String thresholdStr = props.getProperty("anti-bot.score-threshold", "0.55");
        try {
            // Out-of-range numbers are clamped: 1.5 becomes 1.0 and -0.2 becomes 0.0. Only
            // unparsable text falls back to 0.55.
            antiBotScoreThreshold = Double.parseDouble(thresholdStr);
            // 确保阈值在合理范围内
            antiBotScoreThreshold = Math.max(0.0, Math.min(1.0, antiBotScoreThreshold));
        } catch (NumberFormatException e) {
            logger.warn("anti-bot.score-threshold 配置无效 / Invalid config value: {}", thresholdStr);
            antiBotScoreThreshold = 0.55;
        }

        // 加载快速重连检测设置 | Load rapid-reconnect detection settings
        antiBotRapidConnectEnabled = Boolean.parseBoolean(
                props.getProperty("anti-bot.rapid-connect.enabled", "true"));

        String maxAttemptsStr = props.getProperty("anti-bot.rapid-connect.max-attempts", "5");
        try {
            antiBotRapidConnectMaxAttempts = Integer.parseInt(maxAttemptsStr);
            // Raised to at least 2, so 1 or 0 becomes 2. Unparsable text gives 5.
            if (antiBotRapidConnectMaxAttempts < 2) antiBotRapidConnectMaxAttempts = 2;
        } catch (NumberFormatException e) {
            logger.warn("anti-bot.rapid-connect.max-attempts 配置无效 / Invalid: {}", maxAttemptsStr);
            antiBotRapidConnectMaxAttempts = 5;
        }

        String windowStr = props.getProperty("anti-bot.rapid-connect.window-minutes", "10");
        try {
            antiBotRapidConnectWindowMinutes = Long.parseLong(windowStr);
            // Raised to at least 1 minute, so 0 becomes 1. Unparsable text gives 10.
            if (antiBotRapidConnectWindowMinutes < 1) antiBotRapidConnectWindowMinutes = 1;
        } catch (NumberFormatException e) {
            logger.warn("anti-bot.rapid-connect.window-minutes 配置无效 / Invalid: {}", windowStr);
            antiBotRapidConnectWindowMinutes = 10;
        }

        // 加载反机器人踢出消息（为空则使用语言文件默认消息）
        // Load anti-bot kick message (empty = use language file default)
        String customBotKick = props.getProperty("anti-bot.kick-message", "");
        // Same rules as kick-message: blank uses the language file, and '&' becomes '§'.
        if (!customBotKick.isBlank()) {
            antiBotKickMessage = customBotKick.replace('&', '§');
        } else {
            // 使用语言文件中的默认消息 | Use default from language file
            antiBotKickMessage = lang.getMessage("anti-bot.kick-message");
        }

        logger.info("配置加载完成 / Config loaded - Language: {}, MaxPerIP: {}, AntiBot: {} (threshold: {})",
                language, maxConnectionsPerIP,
                antiBotEnabled ? "ON" : "OFF",
                String.format("%.2f", antiBotScoreThreshold));
    }

    /**
     * 从配置文件读取语言设置（静态方法，用于初始化）
     * Load language setting from config file (static, for initialization)
     */
    public static String loadLanguageFromConfig(Path dataDirectory) {
        // Static because it runs before any LanguageManager exists and takes no logger, so read
        // failures stay silent. It reads the file but never creates it. A missing file or a read
        // error yields zh_CN, the same default load() uses.
        Path configFile = dataDirectory.resolve("config.properties");
        if (Files.exists(configFile)) {
            Properties props = new Properties();
            try (BufferedReader reader = Files.newBufferedReader(configFile, StandardCharsets.UTF_8)) {
                props.load(reader);
                return props.getProperty("language", "zh_CN");
            } catch (IOException e) {
                // 读取失败，使用默认
            }
        }
        return "zh_CN";
    }

    /**
     * 保存默认配置文件 | Save default config file
     */
    private void saveDefaultConfig(Path configFile, Logger logger) {
        // 尝试从 resources 复制 | Try to copy from resources
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.properties")) {
            // Parent directories are created first because the data directory may not exist on
            // first start.
            Files.createDirectories(configFile.getParent());
            if (in != null) {
                // Files.copy without options fails if the file exists by now. That IOException is
                // only logged, and the existing file is then read.
                Files.copy(in, configFile);
                logger.info("已创建默认配置文件 / Default config created: {}", configFile);
            } else {
                // 如果资源不存在，写入内置默认配置 | Resource not found, write built-in default config
                Files.writeString(configFile,
                        """
                        # ============================================
                        # VelocityMultiAccountLimit 配置文件 | Config File
                        # ============================================

                        # 语言设置 | Language setting
                        # 可选 / Options: zh_CN, en_US
                        language=zh_CN

                        # 每个IP最大允许的连接数 (-1 = 不限制) | Max connections per IP (-1 = unlimited)
                        max-connections-per-ip=3

                        # 自定义踢出消息 (留空则使用默认消息) | Custom kick message (leave empty for default)
                        # 支持 & 颜色代码 | Supports & color codes
                        # 使用 \\n 换行 | Use \\n for new line
                        # 示例 / Example:
                        # kick-message=&cYou have &l%d &r&caccounts online from your IP!\\n&eLimit: &6%d
                        kick-message=

                        # ============================================
                        # 反机器人/脚本账号设置 | Anti-bot / script account settings
                        # ============================================
                        # 启用反机器人检测 | Enable anti-bot detection
                        anti-bot.enabled=true

                        # 启用用户名模式检测 (单独开关) | Enable username pattern detection (separate toggle)
                        anti-bot.name-pattern.enabled=true

                        # 用户名模式检测阈值 (0.0~1.0, 推荐 0.50~0.65)
                        # 越低越敏感（容易误伤），越高越宽松（可能漏放）
                        # Username pattern detection threshold (0.0~1.0, recommended 0.50~0.65)
                        # Lower = more sensitive (may false-positive), Higher = more lenient (may miss)
                        anti-bot.score-threshold=0.55

                        # 快速重连检测 | Rapid connection detection
                        # 同一IP在短时间窗口内尝试大量不同账号时拦截
                        # Block when same IP tries many different accounts in a short window
                        anti-bot.rapid-connect.enabled=true
                        anti-bot.rapid-connect.max-attempts=5
                        anti-bot.rapid-connect.window-minutes=10

                        # 反机器人踢出消息 (留空则使用语言文件默认) | Anti-bot kick message (leave empty for default)
                        anti-bot.kick-message=
                        """, StandardCharsets.UTF_8);
                // This text block is written only when no config.properties resource is on the
                // classpath. Its \\n escapes land in the file as \n.
                logger.info("已创建默认配置文件 / Default config created: {}", configFile);
            }
        } catch (IOException e) {
            logger.error("无法创建默认配置文件 / Failed to create default config", e);
        }
    }

    // ==================== Getters ====================

    public int getMaxConnectionsPerIP() {
        // -1 is the unlimited value. Unparsable input also yields -1.
        return maxConnectionsPerIP;
    }

    /**
     * Color codes are already converted. A blank config value gives the language-file message
     * current at load time.
     */
    public String getKickMessage() {
        return kickMessage;
    }

    public String getLanguage() {
        return language;
    }

    // ==================== 反机器人 Getters | Anti-bot Getters ====================

    /** 是否启用反机器人检测 | Whether anti-bot detection is enabled */
    public boolean isAntiBotEnabled() {
        return antiBotEnabled;
    }

    /** 是否启用用户名模式检测 | Whether username pattern detection is enabled */
    public boolean isAntiBotNamePatternEnabled() {
        return antiBotNamePatternEnabled;
    }

    /** 获取用户名模式检测阈值 | Get username pattern score threshold */
    public double getAntiBotScoreThreshold() {
        return antiBotScoreThreshold;
    }

    /** 是否启用快速重连检测 | Whether rapid-reconnect detection is enabled */
    public boolean isAntiBotRapidConnectEnabled() {
        return antiBotRapidConnectEnabled;
    }

    /** 获取快速重连检测最大尝试次数 | Get rapid-reconnect detection max attempts */
    public int getAntiBotRapidConnectMaxAttempts() {
        // At least 2 after loading.
        return antiBotRapidConnectMaxAttempts;
    }

    /** 获取快速重连检测时间窗口（分钟）| Get rapid-reconnect time window in minutes */
    public long getAntiBotRapidConnectWindowMinutes() {
        // At least 1, in minutes.
        return antiBotRapidConnectWindowMinutes;
    }

    /** 获取反机器人踢出消息 | Get anti-bot kick message */
    public String getAntiBotKickMessage() {
        // Converted and defaulted the same way as getKickMessage.
        return antiBotKickMessage;
    }
}
