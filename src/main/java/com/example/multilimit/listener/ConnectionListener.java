/*
 * Handles Velocity login, disconnect and server-kick events to screen players for bots and cap how
 * many players share one IP. On login, the BotDetector runs first; only a login it allows goes on
 * to the per-IP limit, which reads and updates two shared maps: ipCounts (IP to live player count)
 * and playerIps (username to the IP it is counted under). Disconnects undo that bookkeeping, and
 * server kicks whose reason looks like a ban are passed to the detector so that IP is refused for
 * a while.
 */
package com.example.multilimit.listener;

import com.example.multilimit.VelocityMultiLimit;
import com.example.multilimit.config.PluginConfig;
import com.example.multilimit.detection.BotDetector;
import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.player.KickedFromServerEvent;

import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * 连接监听器
 * Connection listener
 */
public class ConnectionListener {

    private final VelocityMultiLimit plugin;
    // IP -> 当前连接数 / IP -> current connection count
    private final ConcurrentHashMap<String, Integer> ipCounts = new ConcurrentHashMap<>();
    // 玩家 -> IP / Player -> IP
    private final ConcurrentHashMap<String, String> playerIps = new ConcurrentHashMap<>();
    /**
     * Guards compound steps across both maps, such as remove old record, check count, then put.
     * Each map is thread-safe alone, but two logins from one IP could otherwise both read the same
     * count and both pass the limit.
     */
    private final Object ipLock = new Object();
    
    // Bot 检测器 / Bot detector
    private BotDetector botDetector;

    public ConnectionListener(VelocityMultiLimit plugin) {
        this.plugin = plugin;
        // Reads the plugin config at construction, so the config must already be loaded when the
        // listener is created.
        initBotDetector();
    }
    
    /**
     * 初始化 Bot 检测器
     * Initialize the Bot Detector
     */
    public void initBotDetector() {
        PluginConfig cfg = plugin.getPluginConfig();
        // Calling this again replaces the detector, so its rapid-connect history, banned-IP marks
        // and check/block totals all start empty. The window is given in minutes: 5 becomes 5 × 60
        // × 1000 = 300000 ms, and the long literals keep the product from overflowing int.
        this.botDetector = new BotDetector(
            plugin.getLogger(),
            cfg.isAntiBotEnabled(),
            cfg.isAntiBotNamePatternEnabled(),
            cfg.getAntiBotScoreThreshold(),
            cfg.isAntiBotRapidConnectEnabled(),
            cfg.getAntiBotRapidConnectMaxAttempts(),
            cfg.getAntiBotRapidConnectWindowMinutes() * 60L * 1000L,
            cfg.getAntiBotKickMessage()
        );
    }
    
    /**
     * 获取 Bot 检测器实例
     * Get BotDetector instance
     */
    public BotDetector getBotDetector() {
        return botDetector;
    }
    
    /**
     * 向控制台发送带颜色的消息
     * Send a colored message to the console
     */
    private void sendColoredMessage(String statusText, NamedTextColor statusColor, Component... detailParts) {
        // Detail parts are appended in order after the coloured status text, and the whole line
        // gets a dark-gray plugin tag before it is sent to the console.
        Component message = Component.text(statusText).color(statusColor);
        for (Component part : detailParts) {
            message = message.append(part);
        }
        plugin.getServer().getConsoleCommandSource().sendMessage(
            Component.text("[VelocityMultiLimit] ")
                .color(NamedTextColor.DARK_GRAY)
                .append(message)
        );
    }
    
    /**
     * 获取语言消息（简写）
     * Get language message (shorthand)
     */
    private String msg(String key) {
        return plugin.getLanguageManager().getMessage(key);
    }
    
    /**
     * 获取语言消息（带参数）
     * Get language message with arguments
     */
    private String msg(String key, Object... args) {
        return plugin.getLanguageManager().getMessage(key, args);
    }

    @Subscribe
    public void onLogin(LoginEvent event) {
        String ip = getRealIp(event.getPlayer().getRemoteAddress());
        String username = event.getPlayer().getUsername();
        PluginConfig config = plugin.getPluginConfig();
        
        // 【Bot 检测】优先检测 Bot / Bot detection first
        BotDetector.CheckResult botResult = botDetector.check(username, ip);
        // A bot block returns before any IP bookkeeping, so blocked logins never appear in
        // ipCounts or playerIps. The reason (pattern, rapid-connect or banned-ip) selects the
        // message key, filled with the score and threshold at two decimals.
        if (botResult.isBlocked()) {
            sendColoredMessage(
                msg("anti-bot.blocked") + ": ", NamedTextColor.RED,
                Component.text(username).color(NamedTextColor.YELLOW),
                Component.text(" (IP: " + ip + ")").color(NamedTextColor.GRAY),
                Component.newline(),
                Component.text("  └─ " + msg("anti-bot.reason." + botResult.getReason(), 
                    String.format("%.2f", botResult.getScore()),
                    String.format("%.2f", botDetector.getScoreThreshold()))).color(NamedTextColor.RED)
            );
            
            // The kick text is parsed with section-sign colour codes.
            event.setResult(ResultedEvent.ComponentResult.denied(
                LegacyComponentSerializer.legacySection().deserialize(botResult.getKickMessage())
            ));
            return;
        }
        
        // 【IP 限制】如果 Bot 检测通过，继续进行 maxConnectionsPerIP 限制
        int max = config.getMaxConnectionsPerIP();

        // 如果设置为 -1，跳过同 IP 限制 / If set to -1, skip per-IP limit
        if (max == -1) {
            synchronized (ipLock) {
                // 仍然记录 IP 数量以备不时之需 / Still track IP count for reference
                String oldIp = playerIps.remove(username);
                if (oldIp != null) {
                    decrementIpCount(oldIp);
                }
                ipCounts.put(ip, ipCounts.getOrDefault(ip, 0) + 1);
                playerIps.put(username, ip);
                
                sendColoredMessage(
                    msg("login.allowed") + ": ", NamedTextColor.GREEN,
                    Component.text(username).color(NamedTextColor.YELLOW),
                    Component.text(" (IP: " + ip + ")").color(NamedTextColor.GRAY),
                    Component.text(" - " + msg("login.current.online", ipCounts.get(ip))).color(NamedTextColor.GREEN)
                );
            }
            return;
        }

        String kickMsg = config.getKickMessage();

        synchronized (ipLock) {
            // 清除旧连接记录（如果有）/ Clear old connection record (if any)
            String oldIp = playerIps.remove(username);
            if (oldIp != null) {
                decrementIpCount(oldIp);
            }

            // 检查同 IP 连接数 / Check same IP connection count
            int current = ipCounts.getOrDefault(ip, 0);
            // A maximum of 0 denies every login.
            if (current >= max) {
                // 被拒的重复登录不影响在线会话 / A refused re-login leaves the online session counted
                if (oldIp != null) {
                    // merge rather than put, because decrementIpCount may have removed the key
                    // when the count reached zero; this puts back exactly the one count taken
                    // away.
                    ipCounts.merge(oldIp, 1, Integer::sum);
                    playerIps.put(username, oldIp);
                }
                sendColoredMessage(
                    msg("login.blocked") + ": ", NamedTextColor.RED,
                    Component.text(username).color(NamedTextColor.YELLOW),
                    Component.text(" (IP: " + ip + ")").color(NamedTextColor.GRAY),
                    Component.newline(),
                    Component.text("  └─ " + msg("login.reason.limit", current, max)).color(NamedTextColor.RED)
                );
                // 踢出消息的 %d 依次填入当前数和上限 / The kick message's %d take the count, then the limit
                event.setResult(ResultedEvent.ComponentResult.denied(
                    LegacyComponentSerializer.legacySection().deserialize(String.format(kickMsg, current, max))
                ));
                return;
            }

            // 记录新连接 / Record new connection
            ipCounts.put(ip, current + 1);
            playerIps.put(username, ip);

            sendColoredMessage(
                msg("login.allowed") + ": ", NamedTextColor.GREEN,
                Component.text(username).color(NamedTextColor.YELLOW),
                Component.text(" (IP: " + ip + ")").color(NamedTextColor.GRAY),
                Component.text(" - " + msg("login.current.online", current + 1)).color(NamedTextColor.GREEN)
            );
        }
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        String username = event.getPlayer().getUsername();
        // Nothing is found for a login denied by the bot check or the limit, since those never
        // recorded the player, so no count is decremented.
        String ip = playerIps.remove(username);

        if (ip != null) {
            synchronized (ipLock) {
                decrementIpCount(ip);
            }
            
            // 检查登录状态 / Check login status
            DisconnectEvent.LoginStatus loginStatus = event.getLoginStatus();
            // The count was already released above; this only decides whether to log the
            // disconnect.
            if (loginStatus != DisconnectEvent.LoginStatus.SUCCESSFUL_LOGIN) {
                // 未成功登录的玩家不打印断开日志
                return;
            }
            
            sendColoredMessage(
                msg("disconnect.voluntary") + ": ", NamedTextColor.RED,
                Component.text(username).color(NamedTextColor.YELLOW),
                Component.text(" (IP: " + ip + ")").color(NamedTextColor.GRAY)
            );
        }
    }
    
    @Subscribe
    public void onKickedFromServer(KickedFromServerEvent event) {
        // 玩家被踢下线，通知 BotDetector
        String username = event.getPlayer().getUsername();
        // Prefers the IP the player is counted under and falls back to the socket address when
        // there is no record.
        String ip = playerIps.get(username);
        if (ip == null) {
            ip = getRealIp(event.getPlayer().getRemoteAddress());
        }
        
        // 判断是否为服务器封禁
        boolean isBan = event.getServerKickReason()
            .map(reason -> {
                // A kick counts as a ban when the lowercased text of the reason contains "ban" or
                // one of the listed Chinese terms.
                String reasonStr = reason.toString().toLowerCase();
                return reasonStr.contains("ban") || reasonStr.contains("封禁") ||
                       reasonStr.contains("禁止") || reasonStr.contains("banned");
            })
            .orElse(false);
        
        // The detector ignores this call when rapid-connect detection is off.
        botDetector.onPlayerKicked(ip, username, isBan);
    }

    private void decrementIpCount(String ip) {
        // A count of 1 or less is removed instead of stored, so ipCounts only holds positive
        // counts; an IP with no entry is left unchanged.
        ipCounts.computeIfPresent(ip, (k, v) -> {
            int newVal = v - 1;
            return newVal <= 0 ? null : newVal; // 返回 null 会移除 Key / Returning null removes the key
        });
    }
    
    /**
     * 获取真实 IP / Get real IP
     * 处理 IPv6-mapped IPv4 地址 / Handle IPv6-mapped IPv4 addresses
     * 例如：::ffff:127.0.0.1 -> 127.0.0.1 / e.g. ::ffff:127.0.0.1 -> 127.0.0.1
     */
    private String getRealIp(InetSocketAddress address) {
        String ip = address.getAddress().getHostAddress();
        
        if (ip != null && ip.startsWith("::ffff:")) {
            // 7 is the length of the "::ffff:" prefix.
            ip = ip.substring(7);
        }
        
        return ip;
    }

    // 访问计数器方法 / Counter accessor methods
    public int getIpCount(String ip) {
        // IPs with no live players have no entry, so this returns 0 for them.
        return ipCounts.getOrDefault(ip, 0);
    }
    
    public int getTrackedIpCount() {
        // Counts only IPs with at least one live player, because zero counts are removed.
        return ipCounts.size();
    }
    
    public int getTrackedPlayerCount() {
        return playerIps.size();
    }
}
