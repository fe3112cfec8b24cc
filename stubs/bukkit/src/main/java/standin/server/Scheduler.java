// Stand-in server part (not Bukkit API): the task scheduler run by the primary thread, for the 9000MCAuth tests and console.
package standin.server;

import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Sync tasks run on the primary thread at their tick; async tasks on worker threads. */
final class Scheduler implements BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger workers = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final PriorityQueue<Task> due = new PriorityQueue<>((a, b) -> a.nextTick != b.nextTick ? Long.compare(a.nextTick, b.nextTick) : Integer.compare(a.id, b.id));
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Craft Scheduler Thread - " + workers.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable body;
        final boolean sync;
        final long period;
        long nextTick;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, boolean sync, long period) {
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.period = period;
        }

        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public boolean isSync() { return sync; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelTask(id); }

        void run() {
            try {
                body.run();
            } catch (Throwable error) {
                owner.getLogger().log(Level.WARNING, "Plugin " + owner.getDescription().getFullName() + " generated an exception while executing task " + id, error);
            }
        }
    }

    private static void check(Plugin plugin, Runnable task) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (task == null) throw new IllegalArgumentException("Task cannot be null");
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
    }

    private BukkitTask sync(Plugin plugin, Runnable body, long delay, long period) {
        check(plugin, body);
        Task task = new Task(plugin, body, true, period == 0 ? 1 : Math.max(-1, period));
        synchronized (due) {
            task.nextTick = currentTick + Math.max(1, delay);
            tasks.put(task.id, task);
            due.add(task);
        }
        return task;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return sync(plugin, task, 0, -1); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return sync(plugin, task, delay, -1); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return sync(plugin, task, delay, period); }
    @Override public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) { return sync(plugin, task, delay, period).getTaskId(); }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable body) {
        check(plugin, body);
        Task task = new Task(plugin, body, false, -1);
        tasks.put(task.id, task);
        // The body starts on a worker thread as soon as it is submitted. The server instead queues
        // an async task until the next tick and then hands it to a worker from the primary thread.
        async.execute(() -> {
            try {
                if (!task.cancelled) task.run();
            } finally {
                tasks.remove(task.id);
            }
        });
        return task;
    }

    @Override
    public void cancelTask(int taskId) {
        Task task = tasks.remove(taskId);
        if (task == null) return;
        task.cancelled = true;
        synchronized (due) {
            due.remove(task);
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task task : tasks.values()) if (task.owner == plugin) cancelTask(task.id);
    }


    /** One server tick, on the primary thread: runs every sync task that is due. */
    void tick() {
        long tick = ++currentTick;
        while (true) {
            Task task;
            synchronized (due) {
                task = due.peek();
                if (task == null || task.nextTick > tick) return;
                due.poll();
            }
            if (task.cancelled) continue;
            if (task.period <= 0) tasks.remove(task.id);
            task.run();
            if (task.period > 0 && !task.cancelled) {
                synchronized (due) {
                    task.nextTick = tick + task.period;
                    due.add(task);
                }
            }
        }
    }

    void shutdown() {
        async.shutdown();
        try {
            if (!async.awaitTermination(5, TimeUnit.SECONDS)) async.shutdownNow();
        } catch (InterruptedException interrupted) {
            async.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
