/*
 * End-to-end tests that load VelocityMultiLimit through StandInProxy and drive it by firing login,
 * disconnect and kick events and by running commands. Results and replies are compared as plain
 * text. Any config lines are written before the proxy is built, because the plugin sets up its
 * data files while StandInProxy constructs it. A new Player object is made for every event, so the
 * plugin can match players only by their name and address.
 */
package com.example.multilimit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.ResultedEvent.ComponentResult;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.player.KickedFromServerEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.proxy.StandInProxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job through the plugin as the stand-in proxy loads it. */
class VelocityMultiLimitTest {

    /**
     * StandInProxy resolves each plugin's data folder under this one, which gives
     * plugins/velocitymultilimit here.
     */
    @TempDir
    Path plugins;
    private StandInProxy proxy;
    private final List<String> replies = new ArrayList<>();
    /**
     * Collects every command reply in order as plain text, so the tests compare wording without
     * colours.
     */
    private final CommandSource sender = new CommandSource() {
        @Override
        public void sendMessage(Component message) {
            replies.add(plain(message));
        }
    };

    private Path dataFile(String name) {
        return plugins.resolve("velocitymultilimit").resolve(name);
    }

    /**
     * The data folder has to be created here because config lines are written before the plugin
     * exists to create it.
     */
    private void writeConfig(String... lines) throws IOException {
        Files.createDirectories(plugins.resolve("velocitymultilimit"));
        Files.write(dataFile("config.properties"), List.of(lines));
    }

    /**
     * Each test calls this once. With no lines, the plugin starts on the default config it writes
     * itself.
     */
    private void start(String... configLines) throws IOException {
        if (configLines.length > 0) {
            writeConfig(configLines);
        }
        proxy = new StandInProxy(VelocityMultiLimit.class, plugins);
    }

    /**
     * The port is always 25565, so only the name and IP vary between players.
     */
    private static Player player(String name, String ip) throws IOException {
        return new Player(name, new InetSocketAddress(InetAddress.getByName(ip), 25565));
    }

    private ComponentResult login(String name, String ip) throws IOException {
        return proxy.getServer().getEventManager().fire(new LoginEvent(player(name, ip))).getResult();
    }

    /**
     * orElseThrow fails the test when the login was allowed, since an allowed result carries no
     * reason.
     */
    private String denial(String name, String ip) throws IOException {
        return plain(login(name, ip).getReasonComponent().orElseThrow());
    }

    /**
     * Nothing checks that this player logged in first; the event is simply fired.
     */
    private void quit(String name, String ip) throws IOException {
        proxy.getServer().getEventManager().fire(
                new DisconnectEvent(player(name, ip), DisconnectEvent.LoginStatus.SUCCESSFUL_LOGIN));
    }

    /**
     * Follows the same order as StandInProxy's kick: the KickedFromServerEvent carrying the reason
     * goes first, then the disconnect.
     */
    private void kick(String name, String ip, String reason) throws IOException {
        proxy.getServer().getEventManager().fire(new KickedFromServerEvent(player(name, ip), Component.text(reason)));
        quit(name, ip);
    }

    /**
     * Returns false when no command has that name. The leading slash is optional, as /vmlreload
     * below shows.
     */
    private boolean command(String line) {
        return proxy.getServer().getCommandManager().execute(sender, line);
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Test
    void startWritesDefaultFilesAndRegistersBothCommandNames() throws IOException {
        start();
        // The default config sets a limit of 3, and the language file written is zh_CN, which is
        // LanguageManager's default.
        assertTrue(Files.readString(dataFile("config.properties")).contains("max-connections-per-ip=3"));
        assertTrue(Files.exists(dataFile("lang/zh_CN.properties")));
        assertTrue(command("vmultireload"));
        assertTrue(command("/vmlreload"));
        // Both names reach the same ReloadCommand, and both replies are in zh_CN because no
        // language was configured.
        assertEquals(List.of("配置已重载！", "配置已重载！"), replies);
    }

    @Test
    void perIpLimitDeniesWithFilledCustomKickMessageAndQuitFreesSlot() throws IOException {
        // The two %d in the custom message take the online count and then the limit, and each &
        // code becomes a § code.
        start("max-connections-per-ip=2", "kick-message=&cOnline: &l%d&r, limit %d");
        assertTrue(login("Steve", "127.0.0.2").isAllowed());
        assertTrue(login("Alex", "127.0.0.2").isAllowed());
        assertTrue(login("Notch", "127.0.0.5").isAllowed());

        // With 2 online and a limit of 2, the third login is denied. The expected value is a
        // Component built from the legacy § string, so colours and bold are compared along with
        // the text.
        assertEquals(LegacyComponentSerializer.legacySection().deserialize("§cOnline: §l2§r, limit 2"),
                login("Notch", "127.0.0.2").getReasonComponent().orElseThrow());
        // Once Steve quits, the count drops to 1, which is below the limit, so the same name that
        // was denied now gets in.
        quit("Steve", "127.0.0.2");
        assertTrue(login("Notch", "127.0.0.2").isAllowed());
    }

    @Test
    void namePatternDeniesRandomLookingName() throws IOException {
        start();
        // Under the default settings, the random-looking name is refused with the zh_CN
        // suspicious-connection text, while a plain name from the same IP passes.
        assertEquals("检测到可疑连接，已拒绝登录。", denial("xKcDqZpT", "127.0.0.3"));
        assertTrue(login("Jake_Smith", "127.0.0.3").isAllowed());
    }

    @Test
    void rapidConnectDeniesLoginsOverMaxAttemptsFromOneIp() throws IOException {
        // With -1, six logins from one IP are not stopped by the per-IP count. The sixth is still
        // denied, which matches the default of 5 rapid-connect attempts, and a different IP is
        // unaffected.
        start("max-connections-per-ip=-1");
        for (int i = 1; i <= 5; i++) {
            assertTrue(login("Player" + i, "127.0.0.4").isAllowed());
        }
        assertFalse(login("Player6", "127.0.0.4").isAllowed());
        assertTrue(login("Player6", "127.0.0.6").isAllowed());
    }

    @Test
    void banKickMarksTheIpButOtherKicksDoNot() throws IOException {
        start();
        login("Alice", "127.0.0.2");
        kick("Alice", "127.0.0.2", "Server restarting");
        assertTrue(login("Bob", "127.0.0.2").isAllowed());
        kick("Bob", "127.0.0.2", "You are banned from this server");
        assertEquals("检测到可疑连接，已拒绝登录。", denial("Carol", "127.0.0.2"));
    }

    @Test
    void reloadAppliesChangedLimitAndLanguage() throws IOException {
        start();
        // Alice stays online across the reload, so under the new limit of 1 she alone fills
        // 127.0.0.2.
        login("Alice", "127.0.0.2");
        // The new file also turns the name check off, which the last assertion confirms by letting
        // the random-looking name in.
        writeConfig("language=en_US", "max-connections-per-ip=1", "anti-bot.name-pattern.enabled=false");
        assertTrue(command("vmultireload"));
        // replies holds only this line because start() ran no command. It is in English because
        // the message is looked up after the reload.
        assertEquals(List.of("Configuration reloaded!"), replies);
        // The denial counts Alice, who logged in before the reload, against the new limit and
        // words it in the new language.
        assertEquals("You have 1 accounts online from your IP!\nLimit: 1", denial("Bob", "127.0.0.2"));
        assertTrue(login("xKcDqZpT", "127.0.0.3").isAllowed());
    }

    @Test
    void englishMessagesWhenConfigured() throws IOException {
        start("language=en_US");
        // Choosing en_US makes the plugin write its English language file into the data folder and
        // answer in English.
        assertTrue(Files.exists(dataFile("lang/en_US.properties")));
        assertEquals("Suspicious connection detected, login denied.", denial("xKcDqZpT", "127.0.0.3"));
    }
}
