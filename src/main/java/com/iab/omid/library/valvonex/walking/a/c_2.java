/*
 * Runs b_2 tasks one at a time, in submission order. b queues a task, registers this object as its
 * listener, and starts it at once if none is current. When a task finishes, the callback clears
 * the current task and starts the next, on a single-thread pool.
 */
package com.iab.omid.library.valvonex.walking.a;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class c_2 implements b_2.a_2 {

    private final ArrayDeque<b_2> c;
    private b_2 d;

    private final BlockingQueue<Runnable> a;
    private final ThreadPoolExecutor b;

    public c_2() {
        c = new ArrayDeque<b_2>();
        d = null;
        a = new LinkedBlockingQueue<Runnable>();
        b = new ThreadPoolExecutor(1, 1, 1,  TimeUnit.SECONDS, a);
    }

    private void a() {
        d = c.poll();
        if (d != null) {
            d.a(b);
        }
    }

    @Override
    public void a(b_2 finishedTask) {
        d = null;
        a();
    }

    public void b(b_2 task) {
        task.a(this);
        c.add(task);
        if (d == null) {
            a();
        }
    }

}
