// Stand-in for Bukkit's scheduler: repeating tasks on a clock that moves only when the server ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private static final class Task {
        final Runnable runnable;
        final long period;
        long due;

        Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }
    }

    private final Map<Integer, Task> tasks = new TreeMap<>();
    private long now;
    private int nextId = 1;

    /** Runs the task delay ticks from now, then every period ticks; returns its id. */
    public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.put(nextId, new Task(task, now + Math.max(1, delay), Math.max(1, period)));
        return nextId++;
    }

    public void cancelTask(int id) {
        tasks.remove(id);
    }

    /** Advances the clock, running each task as it falls due. */
    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            now++;
            for (int id : new ArrayList<>(tasks.keySet())) {
                Task task = tasks.get(id);
                if (task != null && task.due <= now) {
                    task.due += task.period;
                    task.runnable.run();
                }
            }
        }
    }
}
