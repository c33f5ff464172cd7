// Stand-in for the Velocity proxy, the host program: it loads the plug-in as the proxy would, hands it
// its ProxyServer, logger and data directory, fires its events and runs its command from a console.
package com.velocitypowered.proxy;

import com.mojang.brigadier.CommandDispatcher;
import com.velocitypowered.api.command.BrigadierCommand;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import org.slf4j.LoggerFactory;
import org.vallerix.vallerix.Vallerix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class ConsoleProxy implements ProxyServer, ProxyConfig, CommandManager, CommandSource {
    private static final int SHOW_MAX_PLAYERS = 100;

    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final CommandDispatcher<CommandSource> dispatcher = new CommandDispatcher<>();
    private final Set<Thread> hostThreads = Thread.getAllStackTraces().keySet();
    public final Vallerix plugin;

    public ConsoleProxy(Path dataDirectory) throws InterruptedException {
        // Velocity creates the plug-in by injection; here the server, logger and folder go
        // straight to its constructor.
        plugin = new Vallerix(this, LoggerFactory.getLogger("vallerix"), dataDirectory);
        plugin.onProxyInitialization(new ProxyInitializeEvent());
        settle();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        // Run inside Maven (exec:java), the plug-in's log would follow Maven's own -q level.
        System.setProperty("org.slf4j.simpleLogger.log.vallerix", "info");
        ConsoleProxy proxy = new ConsoleProxy(Path.of("plugins", "vallerix"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            proxy.handle(line);
        }
    }

    /** One console line: join name ip [permission ...], tab command line, or a command. */
    public void handle(String line) throws IOException, InterruptedException {
        String[] words = line.strip().split(" +");
        if (words[0].equals("join") && words.length >= 3) {
            Player player = new ConsolePlayer(words[1], new InetSocketAddress(InetAddress.getByName(words[2]), 25565),
                    List.of(words).subList(3, words.length));
            players.add(player);
            // Velocity fires the event through its event manager; here the plug-in's handler is
            // called directly on this thread.
            plugin.onPostLogin(new PostLoginEvent(player));
        } else if (words[0].equals("tab")) {
            System.out.println(String.join(" ", dispatcher.getCompletionSuggestions(line.stripLeading().substring(3).stripLeading(), this)));
        } else if (!line.isBlank()) {
            run(line, this);
        }
        settle();
    }

    /** Runs a command line as the given source; a line that no command takes is reported. */
    public void run(String line, CommandSource source) {
        try {
            dispatcher.execute(line, source);
        } catch (IllegalArgumentException e) {
            System.out.println(e.getMessage());
        }
    }

    /** Waits for the plug-in's background tasks, the time a typed console session gives them. */
    private void settle() throws InterruptedException {
        // Velocity never waits for plug-in tasks; this stub blocks until the common pool is idle
        // and each new non-daemon thread ends, up to 30 seconds each.
        ForkJoinPool.commonPool().awaitQuiescence(30, TimeUnit.SECONDS);
        // Machines with few cores run each async task on a thread of its own.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!thread.isDaemon() && !hostThreads.contains(thread) && thread != Thread.currentThread()) {
                thread.join(30000);
            }
        }
    }

    private static String plain(Component component) {
        // Only a TextComponent's own content prints; other components throw ClassCastException,
        // while Velocity renders any component.
        return ((TextComponent) component).content();
    }

    @Override
    public int getPlayerCount() {
        return players.size();
    }

    @Override
    public ProxyConfig getConfiguration() {
        return this;
    }

    @Override
    public int getShowMaxPlayers() {
        // Fixed here; Velocity reads this from show-max-players in its configuration.
        return SHOW_MAX_PLAYERS;
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return players;
    }

    @Override
    public Optional<Player> getPlayer(String username) {
        return players.stream().filter(player -> player.getUsername().equalsIgnoreCase(username)).findFirst();
    }

    @Override
    public void register(BrigadierCommand command) {
        dispatcher.register(command.getNode());
    }

    /** The console holds every permission. */
    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void sendMessage(Component message) {
        System.out.println(plain(message));
    }

    private final class ConsolePlayer implements Player {
        private final String username;
        private final InetSocketAddress address;
        private final Collection<String> permissions;

        ConsolePlayer(String username, InetSocketAddress address, Collection<String> permissions) {
            this.username = username;
            this.address = address;
            this.permissions = permissions;
        }

        @Override
        public String getUsername() {
            return username;
        }

        @Override
        public InetSocketAddress getRemoteAddress() {
            return address;
        }

        @Override
        public void disconnect(Component reason) {
            System.out.println(username + " disconnected: " + plain(reason));
            players.remove(this);
        }

        @Override
        public boolean hasPermission(String permission) {
            return permissions.contains(permission);
        }

        @Override
        public void sendMessage(Component message) {
            System.out.println("[to " + username + "] " + plain(message));
        }
    }
}
