// Stand-in for a Bukkit/Paper server (none can be had here): the host's part only. It loads
// plugins/*.jar by their plugin.yml, runs tasks on one main thread and dispatches console lines
// through its command map.
package dev.brimedor.kaizen.standin;

import java.io.File;
import java.io.InputStreamReader;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.jar.JarFile;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInServer implements Server, PluginManager, BukkitScheduler {
    private final File root;
    private final Logger logger = Logger.getLogger("Minecraft");
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final ConsoleCommandSender console = new ConsoleSender(this);
    private final Thread mainThread = new Thread(this::runMainLoop, "Server thread");
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile boolean running = true;

    /** A server whose folder is [root]: plugins come from root/plugins. */
    public StandInServer(File root) {
        this.root = root;
        logger.setUseParentHandlers(false);
        for (java.util.logging.Handler old : logger.getHandlers()) logger.removeHandler(old);
        ConsoleHandler handler = new ConsoleHandler() {{ setOutputStream(System.out); }};
        handler.setFormatter(new Formatter() {
            @Override public String format(LogRecord r) {
                String text = "[" + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + " " + r.getLevel() + "]: " + r.getMessage() + "\n";
                if (r.getThrown() != null) {
                    java.io.StringWriter trace = new java.io.StringWriter();
                    r.getThrown().printStackTrace(new java.io.PrintWriter(trace));
                    text += trace;
                }
                return text;
            }
        });
        handler.setLevel(Level.ALL);
        logger.addHandler(handler);
    }

    /** Starts the main thread, loads and enables the plugins, and returns once they are enabled. */
    public void start() throws InterruptedException {
        Bukkit.setServer(this);
        mainThread.start();
        started.await();
    }

    /** Runs [commandLine] as [sender] on the main thread. */
    public void dispatch(CommandSender sender, String commandLine) {
        tasks.add(() -> {
            if (commandLine.isBlank()) return;
            if (!commandMap.dispatch(sender, commandLine)) sender.sendMessage("Unknown command. Type \"/help\" for help.");
        });
    }

    /** Disables the plugins in reverse order on the main thread and waits until it has ended. */
    public void stop() throws InterruptedException {
        tasks.add(() -> {
            logger.info("Stopping server");
            for (int i = plugins.size() - 1; i >= 0; i--) disablePlugin(plugins.get(i));
            running = false;
        });
        mainThread.join();
        Bukkit.setServer(null);
    }

    private void runMainLoop() {
        logger.info("Starting stand-in server in " + root.getAbsolutePath());
        loadPlugins();
        for (JavaPlugin plugin : new ArrayList<>(plugins)) enablePlugin(plugin);
        logger.info("Done! Type \"stop\" to stop the server.");
        started.countDown();
        while (running) {
            try {
                tasks.take().run();
            } catch (InterruptedException e) {
                return;
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "A task on the main thread failed", t);
            }
        }
    }

    private void loadPlugins() {
        File folder = new File(root, "plugins");
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) return;
        // Jars load, and later enable, in file-name order only. The depend and softdepend lists of
        // plugin.yml, which Bukkit uses to order loading, are not read.
        java.util.Arrays.sort(jars);
        for (File jar : jars) {
            try {
                PluginDescriptionFile description;
                try (JarFile file = new JarFile(jar)) {
                    if (file.getEntry("plugin.yml") == null) throw new IllegalArgumentException("the jar has no plugin.yml");
                    description = new PluginDescriptionFile(new InputStreamReader(file.getInputStream(file.getEntry("plugin.yml")), StandardCharsets.UTF_8));
                }
                URLClassLoader loader = new URLClassLoader(new java.net.URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
                JavaPlugin plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
                plugin.init(this, description, new File(folder, description.getName()), jar);
                logger.info("[" + description.getName() + "] Loading " + description.getFullName());
                plugins.add(plugin);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Could not load '" + jar.getPath() + "' in folder '" + folder.getPath() + "'", t);
            }
        }
    }

    /** Reached by cloud through reflection. */
    public SimpleCommandMap getCommandMap() { return commandMap; }

    /**
     * These are fixed values, where a real server reports its own implementation name and Bukkit
     * version.
     */
    @Override public String getName() { return "StandIn"; }
    @Override public String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }
    @Override public Logger getLogger() { return logger; }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return this; }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    /**
     * This is always empty in this stub, whereas a real server lists the players online.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.of(); }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    private void enablePlugin(Plugin plugin) {
        logger.info("[" + plugin.getName() + "] Enabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName(), t);
            disablePlugin(plugin);
        }
    }

    /**
     * This only flips the enabled flag, whereas Bukkit's plugin manager also cancels the plugin's
     * tasks and unregisters its listeners. Tasks queued by runTask are still skipped, since they
     * check isEnabled when run.
     */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        logger.info("[" + plugin.getName() + "] Disabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), t);
        }
    }

    /** No events are fired here: listeners are accepted and kept by nobody. */
    @Override public void registerEvents(Listener listener, Plugin plugin) {}

    /**
     * This drops the executor as well, where Bukkit would call it for each matching event.
     */
    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {}

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        tasks.add(() -> { if (plugin.isEnabled()) task.run(); });
        return new BukkitTask() {};
    }

    /** The console: every permission, and what it is sent goes to the log without colour codes. */
    static final class ConsoleSender implements ConsoleCommandSender {
        private final StandInServer server;

        ConsoleSender(StandInServer server) { this.server = server; }

        @Override public void sendMessage(String message) { server.logger.info(ChatColor.stripColor(message)); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean isPermissionSet(String name) { return true; }
        @Override public boolean hasPermission(String name) { return true; }
    }
}
