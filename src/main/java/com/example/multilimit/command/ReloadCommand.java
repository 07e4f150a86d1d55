package com.example.multilimit.command;

import com.example.multilimit.VelocityMultiLimit;
import com.velocitypowered.api.command.SimpleCommand;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

/**
 * 热重载命令 | Hot-reload command
 * /vmultireload (别名 / alias /vmlreload)
 */
public class ReloadCommand implements SimpleCommand {

    private final VelocityMultiLimit plugin;

    public ReloadCommand(VelocityMultiLimit plugin) {
        this.plugin = plugin;
    }

    @Override
    public void execute(Invocation invocation) {
        plugin.reload();
        // 重载后取当前语言的消息 | Message taken from the language in force after the reload
        invocation.source().sendMessage(
                Component.text(plugin.getLanguageManager().getMessage("command.reload.success"))
                        .color(NamedTextColor.GREEN));
    }
}
