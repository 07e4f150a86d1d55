// Stand-in for the Velocity API (no registry reachable here serves it): only what the plugin and the stand-in proxy call.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.ConsoleCommandSource;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.scheduler.Scheduler;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** The proxy as a plugin sees it; the console prints messages as plain text on standard output. */
public class ProxyServer {

    private final EventManager eventManager = new EventManager();
    private final CommandManager commandManager = new CommandManager();
    private final Scheduler scheduler = new Scheduler();
    private final ConsoleCommandSource console = new ConsoleCommandSource() {
        @Override
        public void sendMessage(Component message) {
            System.out.println(PlainTextComponentSerializer.plainText().serialize(message));
        }
    };

    public EventManager getEventManager() {
        return eventManager;
    }

    public CommandManager getCommandManager() {
        return commandManager;
    }

    public ConsoleCommandSource getConsoleCommandSource() {
        return console;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }
}
