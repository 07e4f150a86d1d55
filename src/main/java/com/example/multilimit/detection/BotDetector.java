package com.example.multilimit.detection;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * 传入 Bot 检测器
 * Incoming Bot detector
 *
 * 当前检测维度 / Current detection dimensions:
 * 1. 用户名模式分析 / Username pattern analysis — 检测随机字符用户名 / Detect random-character usernames
 * 2. 短时间快速连接检测 / Rapid connect detection — 短时间内从同一 IP 高频连接 / High-frequency connect from same IP in short time
 */
public class BotDetector {

    private final Logger logger;

    // 检测开关 / Detection toggles
    private final boolean enabled;
    private final boolean namePatternEnabled;
    private final double scoreThreshold;
    private final boolean rapidConnectEnabled;
    private final int rapidConnectMaxAttempts;
    private final long rapidConnectWindowMs;
    private final String kickMessage;

    // 统计 / Statistics
    private final AtomicInteger totalChecked = new AtomicInteger();
    private final AtomicInteger totalBlocked = new AtomicInteger();

    // IP 连接追踪 / IP connection tracking
    // Key: IP, Value: Deque of recent connection attempts
    private final ConcurrentHashMap<String, Deque<ConnectionAttempt>> recentAttempts = new ConcurrentHashMap<>();
    // 被封禁的 IP 追踪 / Banned IP tracking
    private final ConcurrentHashMap<String, Instant> bannedIps = new ConcurrentHashMap<>();

    public BotDetector(Logger logger,
                       boolean enabled,
                       boolean namePatternEnabled,
                       double scoreThreshold,
                       boolean rapidConnectEnabled,
                       int rapidConnectMaxAttempts,
                       long rapidConnectWindowMs,
                       String kickMessage) {
        this.logger = logger;
        this.enabled = enabled;
        this.namePatternEnabled = namePatternEnabled;
        this.scoreThreshold = scoreThreshold;
        this.rapidConnectEnabled = rapidConnectEnabled;
        this.rapidConnectMaxAttempts = rapidConnectMaxAttempts;
        this.rapidConnectWindowMs = rapidConnectWindowMs;
        this.kickMessage = kickMessage;
    }

    /**
     * 检测结果 / Detection result
     */
    public static class CheckResult {
        private final boolean allowed;
        private final String reason;
        private final double score;
        private final String kickMessage;

        private CheckResult(boolean allowed, String reason, double score, String kickMessage) {
            this.allowed = allowed;
            this.reason = reason;
            this.score = score;
            this.kickMessage = kickMessage;
        }

        public static CheckResult allowed() {
            return new CheckResult(true, null, 0.0, null);
        }

        public static CheckResult blocked(String reason, double score, String kickMessage) {
            return new CheckResult(false, reason, score, kickMessage);
        }

        public boolean isAllowed() {
            return allowed;
        }

        public boolean isBlocked() {
            return !allowed;
        }

        public String getReason() {
            return reason;
        }

        public double getScore() {
            return score;
        }

        public String getKickMessage() {
            return kickMessage;
        }
    }

    /**
     * 检查玩家是否为 Bot
     * Check if a player is a Bot
     *
     * @param username    玩家用户名 / Player username
     * @param ip          玩家 IP / Player IP
     * @return 检测结果 / Detection result
     */
    public CheckResult check(String username, String ip) {
        // Counted before the enabled test, so totalChecked also includes calls that return allowed
        // only because detection is off.
        totalChecked.incrementAndGet();

        if (!enabled) {
            return CheckResult.allowed();
        }

        // 1. 用户名模式分析 / Username pattern analysis
        if (namePatternEnabled) {
            // Pattern scoring runs first. A login blocked here never reaches checkRapidConnect, so
            // it adds no attempt to that IP's window.
            double patternScore = analyzeUsernamePattern(username);
            if (patternScore >= scoreThreshold) {
                totalBlocked.incrementAndGet();
                if (logger.isDebugEnabled()) {
                    logger.debug("[BotDetector] 模式检测拦截 / Pattern block: {} (score: {}/{})",
                        username, String.format("%.2f", patternScore), String.format("%.2f", scoreThreshold));
                }
                return CheckResult.blocked("pattern", patternScore, kickMessage);
            }
        }

        // 2. 快速连接检测 / Rapid connect detection
        if (rapidConnectEnabled) {
            // checkRapidConnect records this attempt before the banned-IP test below, so
            // reconnects from a banned IP still fill the IP's window. The banned-IP test only runs
            // while rapid connect is enabled.
            RapidConnectResult rapidResult = checkRapidConnect(ip, username);
            if (rapidResult.isBlocked()) {
                totalBlocked.incrementAndGet();
                return CheckResult.blocked("rapid-connect", rapidResult.getScore(), kickMessage);
            }
            // 3. 封禁 IP 重连检测 / Banned IP re-connect detection
            if (isBannedIpRecently(ip)) {
                totalBlocked.incrementAndGet();
                if (logger.isDebugEnabled()) {
                    logger.debug("[BotDetector] 封禁IP重连拦截 / Banned-IP block: {} (IP: {})", username, ip);
                }
                return CheckResult.blocked("banned-ip", 1.0, kickMessage);
            }
        }

        return CheckResult.allowed();
    }

    /**
     * 用户名模式分析
     * Username pattern analysis
     *
     * 通过元音占比、大写切换次数、最长连续辅音、下划线、数字等特征判断随机用户名。
     * Evaluate whether the username looks random by vowel ratio, case transitions,
     * longest consonant-only run, underscore usage, and digits.
     *
     * 输出值范围为 [0, 1]，越高表示越像随机用户。
     * The returned score ranges from [0, 1], where higher means more likely random / suspicious.
     */
    public double analyzeUsernamePattern(String username) {
        // Null names and names under 3 characters score 0.0, as do names over 24 characters below,
        // so the pattern stage never blocks them while the threshold is above 0.
        if (username == null || username.length() < 3) {
            return 0.0;
        }

        int len = username.length();
        if (len > 24) {
            // 超过 24 个字符的用户名不评分。/ Usernames longer than 24 characters are not scored.
            return 0.0;
        }

        int vowelCount = 0;
        int caseSegments = 0;
        int maxConsonantRun = 0;
        int currentConsonantRun = 0;
        // Null means no letter yet, or a non-letter just closed the segment. The next letter then
        // always opens a new segment.
        Boolean lastIsUpper = null;

        for (int i = 0; i < len; i++) {
            char c = username.charAt(i);
            if (isVowel(c)) {
                vowelCount++;
            }

            if (Character.isLetter(c)) {
                boolean isUpper = Character.isUpperCase(c);
                // Every switch between upper and lower case opens a segment, and a non-letter
                // after letters adds one more. For example, "Jake_Smith" splits as J|ake|_|S|mith,
                // giving 5.
                if (lastIsUpper == null || isUpper != lastIsUpper) {
                    caseSegments++;
                    lastIsUpper = isUpper;
                }
            } else if (lastIsUpper != null) {
                // 非字母字符也会结束当前大小写段 / A non-letter also ends the current case segment
                caseSegments++;
                lastIsUpper = null;
            }

            // Vowels, digits and underscores all reset the run. For example, "xkcdq" has a run of
            // 5.
            if (Character.isLetter(c) && !isVowel(c)) {
                currentConsonantRun++;
                maxConsonantRun = Math.max(maxConsonantRun, currentConsonantRun);
            } else {
                currentConsonantRun = 0;
            }
        }

        boolean hasUnderscore = username.contains("_");
        boolean hasDigit = false;
        for (int i = 0; i < len; i++) {
            if (Character.isDigit(username.charAt(i))) {
                hasDigit = true;
                break;
            }
        }

        // The +1 on both sides smooths short names. For example, "Jake_Smith" has 3 vowels in 10
        // characters, giving 4/11 ≈ 0.36 and a vowelScore of 0. Any ratio of 0.25 or more scores
        // 0.
        double vowelRatio = (vowelCount + 1.0) / (len + 1.0);
        double vowelScore = Math.max(0.0, Math.min(1.0, (0.25 - vowelRatio) / 0.25));
        // Vowelless names of 6 or more characters are floored at 0.85. For example, "xkcdqz" has a
        // ratio of 1/7 ≈ 0.14, which alone would give only about 0.43.
        if (vowelCount == 0 && len >= 6) {
            vowelScore = Math.max(vowelScore, 0.85);
        }

        int letterCount = 0;
        for (int i = 0; i < len; i++) {
            if (Character.isLetter(username.charAt(i))) {
                letterCount++;
            }
        }

        double casePatternScore;
        if (letterCount > 1 && caseSegments > 1) {
            // Not clamped. Because segments closed by non-letters are counted, this can exceed 1:
            // "a1b2c3" gives 6/3 = 2.0. "Jake_Smith" gives 5/9 ≈ 0.56.
            casePatternScore = (double) caseSegments / letterCount;
        } else {
            casePatternScore = 0.0;
        }

        double consonantScore;
        if (maxConsonantRun <= 3) {
            consonantScore = 0.0;
        } else if (maxConsonantRun >= 8) {
            consonantScore = 1.0;
        } else {
            // Linear between runs of 3 and 8. For example, a run of 5 gives (5 - 3) / 5 = 0.4.
            consonantScore = (maxConsonantRun - 3) / 5.0;
        }

        double structureScore = 0.0;
        if (hasUnderscore) {
            // `Jake_Smith` 这类常见昵称结构不应因为下划线本身而被重判。 / Names like `Jake_Smith` should not be over-penalized for underscores.
            structureScore -= 0.30;
        }
        // After the clamp, a digit alone gives 0.10. A digit with no underscore in 8+ characters
        // gives 0.25. Neither digit nor underscore in 8+ characters gives 0.15. Any underscore
        // with or without a digit ends at 0.
        if (hasDigit) {
            structureScore += 0.10;
            if (!hasUnderscore && len >= 8) {
                structureScore += 0.15;
            }
        }
        if (!hasUnderscore && !hasDigit && len >= 8) {
            structureScore = Math.max(structureScore, 0.15);
        }
        structureScore = Math.max(0.0, Math.min(1.0, structureScore));

        // The weights sum to 1.0. For example, "Jake_Smith" scores 0 * 0.30 + 0.56 * 0.35 + 0 *
        // 0.20 + 0 * 0.15 ≈ 0.19.
        double totalScore = vowelScore * 0.30
            + casePatternScore * 0.35
            + consonantScore * 0.20
            + structureScore * 0.15;

        // This clamp is what keeps the result in [0, 1], since casePatternScore can go above 1.
        return Math.max(0.0, Math.min(1.0, totalScore));
    }

    /**
     * 快速连接检测结果 / Rapid connect detection result
     */
    public static class RapidConnectResult {
        private final boolean blocked;
        private final double score;

        private RapidConnectResult(boolean blocked, double score) {
            this.blocked = blocked;
            this.score = score;
        }

        public static RapidConnectResult notBlocked() {
            return new RapidConnectResult(false, 0.0);
        }

        public static RapidConnectResult blocked(double score) {
            return new RapidConnectResult(true, score);
        }

        public boolean isBlocked() {
            return blocked;
        }

        public double getScore() {
            return score;
        }
    }

    /**
     * 检查快速连接
     * Check rapid connect
     */
    public RapidConnectResult checkRapidConnect(String ip, String username) {
        if (ip == null || username == null) {
            return RapidConnectResult.notBlocked();
        }

        Instant now = Instant.now();
        // Each IP has its own deque, locked per IP, so pruning, the size test and the append act
        // as one step for that IP.
        Deque<ConnectionAttempt> attempts = recentAttempts.computeIfAbsent(ip, k -> new ArrayDeque<>());
        synchronized (attempts) {
            // cleanup() 可能已移除这个空队列，则重取 / cleanup() may have dropped this empty deque: fetch again
            if (recentAttempts.get(ip) != attempts) {
                return checkRapidConnect(ip, username);
            }
            // Attempts are appended in time order, so expired ones always sit at the head and
            // pruning can stop at the first live one.
            while (!attempts.isEmpty() && isExpired(attempts.peekFirst(), now)) {
                attempts.pollFirst();
            }

            // A blocked attempt is not appended, so the deque never grows past the maximum. The IP
            // is let in again once old attempts age out. With a positive maximum, the reported
            // score is therefore always 1.0.
            if (attempts.size() >= rapidConnectMaxAttempts) {
                return RapidConnectResult.blocked((double) attempts.size() / rapidConnectMaxAttempts);
            }

            attempts.addLast(new ConnectionAttempt(username, now));
        }

        return RapidConnectResult.notBlocked();
    }

    /**
     * 标记 IP 已被服务器封禁
     * Mark IP as recently server-banned
     */
    public void markIpBanned(String ip) {
        if (ip != null) {
            // Re-marking an IP restarts its memory window from now.
            bannedIps.put(ip, Instant.now());
            if (logger.isDebugEnabled()) {
                logger.debug("[BotDetector] 已标记封禁IP / Marked banned IP: {}", ip);
            }
        }
    }

    /**
     * 检查 IP 是否最近被封禁
     * Check if IP was recently banned
     */
    private boolean isBannedIpRecently(String ip) {
        if (ip == null) {
            return false;
        }

        Instant bannedAt = bannedIps.get(ip);
        if (bannedAt == null) {
            return false;
        }

        // 使用快速连接窗口作为封禁记忆窗口。/ Reuse the rapid-connect window as the banned-memory window.
        if (Instant.now().toEpochMilli() - bannedAt.toEpochMilli() > rapidConnectWindowMs) {
            // The two-argument remove drops the entry only if it still holds this timestamp, so a
            // ban re-marked in the meantime survives.
            bannedIps.remove(ip, bannedAt);
            return false;
        }
        return true;
    }

    /**
     * 玩家断开连接回调
     * Called when a player disconnects
     */
    public void onPlayerDisconnected(String ip, String username) {
        // 当前版本不在断开时立即封禁 IP。 / The current version does not immediately ban the IP on disconnect.
        // 封禁应由上游连接层在 kick 时明确触发。 / Banning is explicitly triggered at the upper connection layer when a kick is observed.
    }

    /**
     * 玩家被踢下线回调
     * Called when a player is kicked
     * 由 ConnectionListener 在处理 KickedFromServerEvent 时调用
     * Called by ConnectionListener when handling KickedFromServerEvent
     *
     * 如果是封禁（isBan=true），markIpBanned(ip) 会标记此 IP，配合 rapid connect 形成二次屏障
     * On a ban (isBan=true), markIpBanned(ip) marks this IP to form a two-tier barrier with rapid connect
     */
    public void onPlayerKicked(String ip, String username, boolean isBan) {
        // Bans are recorded only while rapid connect is enabled, matching check(), which consults
        // them only in that branch.
        if (ip == null || username == null || !rapidConnectEnabled) {
            return;
        }

        if (isBan) {
            markIpBanned(ip);
        }
    }

    /**
     * 检查连接尝试是否过期
     * Check if a connection attempt has expired
     */
    private boolean isExpired(ConnectionAttempt attempt, Instant now) {
        // Strictly greater than: an attempt exactly one window old still counts.
        return now.toEpochMilli() - attempt.timestamp.toEpochMilli() > rapidConnectWindowMs;
    }

    private boolean isVowel(char c) {
        c = Character.toLowerCase(c);
        return c == 'a' || c == 'e' || c == 'i' || c == 'o' || c == 'u';
    }

    /**
     * 获取检测统计信息
     * Get detection statistics
     */
    public int getTotalChecked() {
        return totalChecked.get();
    }

    public int getTotalBlocked() {
        return totalBlocked.get();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public double getScoreThreshold() {
        return scoreThreshold;
    }

    /**
     * 清理过期数据
     * Clean expired data
     */
    public void cleanup() {
        Instant now = Instant.now();

        for (Map.Entry<String, Deque<ConnectionAttempt>> entry : recentAttempts.entrySet()) {
            Deque<ConnectionAttempt> attempts = entry.getValue();
            synchronized (attempts) {
                while (!attempts.isEmpty() && isExpired(attempts.peekFirst(), now)) {
                    attempts.pollFirst();
                }
                if (attempts.isEmpty()) {
                    // The two-argument remove leaves the key alone if a different deque has been
                    // stored under it.
                    recentAttempts.remove(entry.getKey(), attempts);
                }
            }
        }

        // 清理过期的封禁 IP。/ Clean expired banned IP records.
        bannedIps.entrySet().removeIf(entry ->
            Instant.now().toEpochMilli() - entry.getValue().toEpochMilli() > rapidConnectWindowMs
        );
    }

    /**
     * 连接尝试记录 / Connection attempt record
     */
    private static class ConnectionAttempt {
        final String username;
        final Instant timestamp;

        ConnectionAttempt(String username, Instant timestamp) {
            this.username = username;
            this.timestamp = timestamp;
        }
    }
}
