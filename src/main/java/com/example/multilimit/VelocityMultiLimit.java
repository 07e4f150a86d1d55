/*
 * Entry point of a Velocity proxy plugin that caps accounts per IP and runs anti-bot checks. On
 * proxy start it reads the language, builds the language manager, loads the full config, creates
 * the connection listener with this plugin instance, registers the listener and the reload
 * command, and schedules a cleanup every minute. reload() swaps in a new config object, and a new
 * language manager only when the language changed, then has the existing listener rebuild its bot
 * detector. The getters expose these swappable fields to the listener and command.
 */
package com.example.multilimit;

import com.example.multilimit.command.ReloadCommand;
import com.example.multilimit.config.PluginConfig;
import com.example.multilimit.lang.LanguageManager;
import com.example.multilimit.listener.ConnectionListener;
import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Velocity多账号限制插件 | Velocity Multi-Account Limiter Plugin
 *
 * 功能 | Features:
 * - 限制每个IP地址同时在线的账号数量 | Limit accounts per IP address
 * - 支持中英文双语 | Chinese & English bilingual support
 * - 支持热重载配置 | Hot-reload support via /vmultireload
 * - 自定义踢出消息 | Customizable kick messages
 */
@Plugin(
        id = "velocitymultilimit",
        name = "VelocityMultiAccountLimit",
        version = "1.2.0",
        description = "限制玩家同时进入多个账号 | Multi-account connection limiter for Velocity",
        url = "https://plugins.example/VelocityMultiAccountLimit",
        authors = {"ExampleTeam", "ExampleDev"}
)
public class VelocityMultiLimit {

    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;

    // These three stay null until onProxyInitialize runs, so the getters return null before that.
    // They are not final because reload() replaces config and languageManager.
    private PluginConfig config;
    private LanguageManager languageManager;
    private ConnectionListener connectionListener;

    // Velocity's injector supplies the proxy, the plugin logger and the plugin's data directory.
    @Inject
    public VelocityMultiLimit(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    // Order matters here. LanguageManager must exist before PluginConfig, since a blank kick
    // message makes PluginConfig ask it for the default text. The listener is built last because
    // it gets this instance. On first start there is no config file yet, so the language falls
    // back to zh_CN and PluginConfig then writes the default file.
    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        // 1. 首先确定语言设置 | First determine language
        String language = PluginConfig.loadLanguageFromConfig(dataDirectory);

        // 2. 初始化语言管理器 | Initialize language manager
        this.languageManager = new LanguageManager(language, logger, dataDirectory);

        // 3. 加载完整配置 | Load full configuration
        this.config = new PluginConfig(dataDirectory, languageManager, logger);

        // 4. 初始化连接监听器（含反机器人检测器）| Initialize connection listener (with anti-bot)
        this.connectionListener = new ConnectionListener(this);

        // 5. 注册事件监听器 | Register event listener
        server.getEventManager().register(this, connectionListener);

        // 6. 注册热重载命令 | Register reload command
        registerReloadCommand();

        // 7. 输出启动信息 | Log startup info
        logger.info("==============================================");
        logger.info("  VelocityMultiAccountLimit 已加载 / Loaded");
        logger.info("  " + languageManager.getMessage("plugin.loaded"));
        // -1 means unlimited. PluginConfig also stores -1 when the key is missing or not a number,
        // so those cases show the unlimited text too.
        if (config.getMaxConnectionsPerIP() == -1) {
            logger.info("  每个IP限制 / Per-IP limit: " +
                    languageManager.getMessage("config.unlimited"));
        } else {
            logger.info("  每个IP最多 / Max per IP: {}", config.getMaxConnectionsPerIP());
        }
        logger.info("  语言 / Language: {}", language);
        logger.info("  命令 / Command: /vmultireload (热重载配置)");
        logger.info("==============================================");

        // 8. 每分钟清理过期的反机器人记录；每次取当前检测器，重载后也清理新的
        //    Sweep expired anti-bot records every minute; the current detector is fetched each time,
        //    so after a reload the new one is swept
        server.getScheduler().buildTask(this, () -> connectionListener.getBotDetector().cleanup())
                .repeat(1, TimeUnit.MINUTES)
                .schedule();
    }

    /**
     * 注册热重载命令 | Register reload command
     */
    private void registerReloadCommand() {
        CommandManager cm = server.getCommandManager();

        // The command can be run as /vmultireload or /vmlreload.
        CommandMeta meta = cm.metaBuilder("vmultireload")
                .aliases("vmlreload")
                .plugin(this)
                .build();

        cm.register(meta, new ReloadCommand(this));
        logger.info("已注册热重载命令 / Registered reload command: /vmultireload");
    }

    /**
     * 重载配置（热重载）| Reload configuration (hot-reload)
     */
    public void reload() {
        // 确定新语言 | Determine new language
        String newLanguage = PluginConfig.loadLanguageFromConfig(dataDirectory);

        // 如果语言改变，重新加载语言 | If language changed, reload it
        if (!newLanguage.equals(languageManager.getCurrentLanguage())) {
            // The string comparison is case-sensitive, so "zh_cn" against "zh_CN" also builds a
            // new manager. When the language is unchanged, the existing instance is kept as is.
            this.languageManager = new LanguageManager(newLanguage, logger, dataDirectory);
            logger.info("语言已切换为 / Language switched to: {}", newLanguage);
        }

        // 重新加载配置 | Reload configuration
        this.config = new PluginConfig(dataDirectory, languageManager, logger);

        // 重新初始化反机器人检测器 | Re-init anti-bot detector with new config
        connectionListener.initBotDetector();

        logger.info("==============================================");
        logger.info("  配置已热重载 / Config hot-reloaded!");
        // Unlike the startup banner, this prints -1 as a number instead of the unlimited text.
        logger.info("  每个IP最多 / Max per IP: {}", config.getMaxConnectionsPerIP());
        // The threshold is clamped to 0.0–1.0 in PluginConfig and printed with two decimals, so
        // 0.555 shows as "0.56". The name-pattern state shows "-" when the master anti-bot switch
        // is off, because then it has no effect to report.
        logger.info("  反机器人 / Anti-Bot: {} (阈值/Threshold: {}, 名称模式/NamePattern: {})",
                config.isAntiBotEnabled() ? "ON" : "OFF",
                String.format("%.2f", config.getAntiBotScoreThreshold()),
                config.isAntiBotEnabled() ? (config.isAntiBotNamePatternEnabled() ? "ON" : "OFF") : "-");
        logger.info("  语言 / Language: {}", languageManager.getCurrentLanguage());
        logger.info("==============================================");
    }

    // ==================== Getters ====================

    public ProxyServer getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    public Path getDataDirectory() {
        return dataDirectory;
    }

    // Each reload returns a new object here. Code holding an earlier PluginConfig keeps seeing the
    // old values, so callers should fetch it again each time.
    public PluginConfig getPluginConfig() {
        return config;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public ConnectionListener getConnectionListener() {
        return connectionListener;
    }
}
