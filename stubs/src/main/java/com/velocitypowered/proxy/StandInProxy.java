// Stand-in for the Velocity proxy (no registry reachable here serves it): a console program that
// loads one plugin and plays the host's part for it, driven by lines on standard input.
package com.velocitypowered.proxy;

import com.google.inject.Guice;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.player.KickedFromServerEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Usage: StandInProxy PLUGIN_CLASS, then on standard input, until it ends:
 * login NAME IP | quit NAME | kick NAME REASON... | any other line: a console command.
 */
public class StandInProxy {

    private final ProxyServer server = new ProxyServer();
    private final Map<String, Player> online = new ConcurrentHashMap<>();

    /** Builds the plugin with its data folder pluginsFolder/ID, registers it and fires ProxyInitializeEvent. */
    public StandInProxy(Class<?> pluginClass, Path pluginsFolder) {
        String id = pluginClass.getAnnotation(Plugin.class).id();
        Logger logger = LoggerFactory.getLogger(id);
        Object plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(server);
            binder.bind(Logger.class).toInstance(logger);
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(pluginsFolder.resolve(id));
        }).getInstance(pluginClass);
        server.getEventManager().register(plugin, plugin);
        server.getEventManager().fire(new ProxyInitializeEvent());
    }

    public ProxyServer getServer() {
        return server;
    }

    /** Carries out one console line. */
    public void handle(String line) throws IOException {
        String[] words = line.strip().split("\\s+", 3);
        switch (words[0]) {
            case "" -> { }
            case "login" -> login(words[1], words[2]);
            case "quit" -> quit(words[1]);
            case "kick" -> {
                Player player = online.get(words[1]);
                if (player == null) {
                    say(words[1] + " is not online");
                    return;
                }
                server.getEventManager().fire(new KickedFromServerEvent(player,
                        Component.text(words.length > 2 ? words[2] : "")));
                // Every kick here also removes the player from the proxy, whereas in Velocity a
                // backend kick can instead send the player to another server.
                quit(words[1]);
            }
            default -> {
                if (!server.getCommandManager().execute(server.getConsoleCommandSource(), line)) {
                    say("Unknown command: " + line.strip());
                }
            }
        }
    }

    private void login(String name, String ip) throws IOException {
        // Addresses are labels here: a host name would be looked up, so only literals are taken.
        if (!ip.matches("[0-9.]+|.*:.*")) {
            say(ip + " is not an IP literal");
            return;
        }
        // Every player gets port 25565 whatever the input, unlike Velocity, where the address is
        // the player's real connection.
        Player player = new Player(name, new InetSocketAddress(InetAddress.getByName(ip), 25565));
        // Handlers run on this thread and the result is read straight away, unlike Velocity, whose
        // fire returns a CompletableFuture and may run handlers asynchronously.
        LoginEvent event = server.getEventManager().fire(new LoginEvent(player));
        if (event.getResult().isAllowed()) {
            online.put(name, player);
            say(name + " is online");
        } else {
            say(name + " was denied: " + event.getResult().getReasonComponent()
                    .map(PlainTextComponentSerializer.plainText()::serialize).orElse(""));
        }
    }

    private void quit(String name) {
        Player player = online.remove(name);
        if (player == null) {
            say(name + " is not online");
            return;
        }
        // Always reports SUCCESSFUL_LOGIN, while Velocity also fires disconnects with other login
        // statuses, such as for logins that never completed.
        server.getEventManager().fire(new DisconnectEvent(player, DisconnectEvent.LoginStatus.SUCCESSFUL_LOGIN));
        say(name + " left");
    }

    private static void say(String text) {
        System.out.println("[proxy] " + text);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.showThreadName", "false");
        StandInProxy proxy = new StandInProxy(Class.forName(args[0]), Path.of("plugins"));
        say("Ready: login NAME IP | quit NAME | kick NAME REASON | vmultireload");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            try {
                proxy.handle(line);
            } catch (ArrayIndexOutOfBoundsException | IOException e) {
                say("Cannot run \"" + line.strip() + "\": " + e);
            }
        }
    }
}
