/*
 * Stand-in for the Bukkit server API: runs tasks on the server's ticks, after a delay and, for a
 * timer, again every period, both counted in ticks.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final List<Task> tasks = new ArrayList<>();
    private long now;

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable run, long delay) {
        return add(run, delay, 0);
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable run, long delay, long period) {
        return add(run, delay, period);
    }

    private Task add(Runnable run, long delay, long period) {
        Task task = new Task(run, now + delay, period);
        tasks.add(task);
        return task;
    }

    /** One server tick: the due tasks run in the order they were scheduled. */
    public void tick() {
        now++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.cancelled || task.due > now) {
                continue;
            }
            task.run.run();
            task.due = now + task.period;
            task.cancelled |= task.period <= 0;
        }
        tasks.removeIf(task -> task.cancelled);
    }

    private static class Task implements BukkitTask {
        final Runnable run;
        long due;
        final long period;
        boolean cancelled;

        Task(Runnable run, long due, long period) {
            this.run = run;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
