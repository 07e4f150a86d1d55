/*
 * Unit tests for the rules under the event handlers: how PluginConfig falls back on bad values and
 * clamps out-of-range ones, how BotDetector scores usernames and honours its switches, and how
 * LanguageManager falls back on language, file and key. A last test checks that both bundled
 * language files carry the same keys. Each test gets a fresh temporary folder from JUnit, so files
 * one test writes never reach another.
 */
package com.example.multilimit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.multilimit.config.PluginConfig;
import com.example.multilimit.detection.BotDetector;
import com.example.multilimit.lang.LanguageManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The rules the jobs rest on: config parsing, username scores, language fallbacks. */
class RulesTest {

    private static final Logger LOGGER = LoggerFactory.getLogger("test");

    /**
     * JUnit makes a new directory for each test method; config() uses it both as the config folder
     * and as the language data folder.
     */
    @TempDir
    Path dir;

    /**
     * Each call overwrites config.properties with just these lines and builds a new PluginConfig
     * from it, with an English LanguageManager reading from the same folder.
     */
    private PluginConfig config(String... lines) throws IOException {
        Files.write(dir.resolve("config.properties"), List.of(lines));
        return new PluginConfig(dir, new LanguageManager("en_US", LOGGER, dir), LOGGER);
    }

    @Test
    void configFallsBackOnBadValuesAndClampsRanges() throws IOException {
        // Every value here is unparseable or blank, so the assertions below show what PluginConfig
        // falls back to: -1 connections, a 0.55 threshold, 5 attempts, 10 minutes, and false for
        // the name-pattern flag.
        PluginConfig bad = config("max-connections-per-ip=three", "anti-bot.score-threshold=high",
                "anti-bot.rapid-connect.max-attempts=many", "anti-bot.rapid-connect.window-minutes=soon",
                "anti-bot.name-pattern.enabled=yes", "kick-message=   ", "anti-bot.kick-message=&cNo &lbots");
        assertEquals(-1, bad.getMaxConnectionsPerIP());
        assertEquals(0.55, bad.getAntiBotScoreThreshold());
        assertEquals(5, bad.getAntiBotRapidConnectMaxAttempts());
        assertEquals(10, bad.getAntiBotRapidConnectWindowMinutes());
        assertFalse(bad.isAntiBotNamePatternEnabled());
        assertTrue(bad.isAntiBotEnabled());
        // The kick message that holds only spaces gives way to the default text, while the
        // anti-bot message keeps its own text with each & code turned into a § code.
        assertEquals("§cYou have §l%d §r§caccounts online from your IP!\n§eLimit: §6%d", bad.getKickMessage());
        assertEquals("§cNo §lbots", bad.getAntiBotKickMessage());

        // Numbers that parse but lie out of range are clamped rather than replaced. 0 connections
        // stays 0, 1.5 drops to 1.0, 1 attempt rises to 2, 0 minutes rises to 1, and -0.2 rises to
        // 0.0.
        PluginConfig out = config("max-connections-per-ip=0", "anti-bot.score-threshold=1.5",
                "anti-bot.rapid-connect.max-attempts=1", "anti-bot.rapid-connect.window-minutes=0");
        assertEquals(0, out.getMaxConnectionsPerIP());
        assertEquals(1.0, out.getAntiBotScoreThreshold());
        assertEquals(2, out.getAntiBotRapidConnectMaxAttempts());
        assertEquals(1, out.getAntiBotRapidConnectWindowMinutes());
        assertEquals(0.0, config("anti-bot.score-threshold=-0.2").getAntiBotScoreThreshold());
    }

    @Test
    void usernameScoresFallOnEitherSideOfTheDefaultThreshold() {
        // 0.55 is the default threshold asserted in the first test, so these names are checked
        // against the value a plain config would give.
        BotDetector detector = new BotDetector(LOGGER, true, true, 0.55, true, 5, 600_000L, "bot");
        assertTrue(detector.analyzeUsernamePattern("Jake_Smith") < 0.55);
        assertTrue(detector.analyzeUsernamePattern("xKcDqZpT") >= 0.55);
        // A two-letter name and a 25-letter name both score exactly 0.0, even though they use the
        // same letters as the name that scores above 0.55.
        assertEquals(0.0, detector.analyzeUsernamePattern("xK"));
        assertEquals(0.0, detector.analyzeUsernamePattern("xKcDqZpTxKcDqZpTxKcDqZpTx"));

        // off and patternOff each differ from detector in one of the first two flags. Each one
        // lets the high-scoring name through, so clearing either flag alone is enough for it to
        // pass.
        BotDetector off = new BotDetector(LOGGER, false, true, 0.55, true, 2, 600_000L, "bot");
        BotDetector patternOff = new BotDetector(LOGGER, true, false, 0.55, true, 2, 600_000L, "bot");
        assertTrue(off.check("xKcDqZpT", "127.0.0.2").isAllowed());
        assertTrue(patternOff.check("xKcDqZpT", "127.0.0.2").isAllowed());
    }

    @Test
    void languageFallsBackToChineseTheBundledFileAndTheKey() throws IOException {
        // fr_FR has no bundled file, so readBundled gives null and the manager switches to zh_CN.
        // A key that is in neither file comes back unchanged.
        LanguageManager unknown = new LanguageManager("fr_FR", LOGGER, dir);
        assertEquals("zh_CN", unknown.getCurrentLanguage());
        assertEquals("no.such.key", unknown.getMessage("no.such.key"));

        // The manager above already wrote lang/zh_CN.properties into dir, so this overwrite
        // survives the next construction. The one key in it wins, and login.reason.limit, which is
        // missing from the file, still comes from the jar through the Properties defaults.
        Files.writeString(dir.resolve("lang/zh_CN.properties"), "login.allowed=放行\n", StandardCharsets.UTF_8);
        LanguageManager edited = new LanguageManager("zh_CN", LOGGER, dir);
        assertEquals("放行", edited.getMessage("login.allowed"));
        // The varargs getMessage runs String.format on the bundled pattern, so 2 and 3 fill its
        // placeholders in order.
        assertEquals("该IP已有 2 个账号在线 (上限 3)", edited.getMessage("login.reason.limit", 2, 3));
    }

    @Test
    void bothLanguageFilesHoldTheSameKeys() throws IOException {
        // A key that is missing from one bundled file would show as the raw key in that language
        // only.
        assertEquals(bundled("zh_CN").keySet(), bundled("en_US").keySet());
    }

    /**
     * Reads the jar resource directly as UTF-8, bypassing LanguageManager and any copy in the data
     * folder. The leading slash makes the path absolute rather than relative to this package.
     */
    private static Properties bundled(String language) throws IOException {
        Properties props = new Properties();
        try (InputStreamReader reader = new InputStreamReader(
                RulesTest.class.getResourceAsStream("/lang/" + language + ".properties"), StandardCharsets.UTF_8)) {
            props.load(reader);
        }
        return props;
    }
}
