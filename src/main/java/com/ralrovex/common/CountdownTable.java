/*
 * Keeps a countdown for each integer id in a flat list of id/value pairs. Once restartTimer has
 * started a java.util.Timer, every positive value drops by one each second, and onExpired runs for
 * any id whose value reaches zero. Each list access is synchronized on the instance, so onExpired
 * runs on the timer thread while that lock is held.
 */
package com.ralrovex.common;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

abstract class CountdownTable {

    Timer timer = null;
    // flat list of (id, remaining ticks) pairs
    ArrayList<Integer> entries = new ArrayList<Integer>();

    abstract public void onExpired(int id);

    class DecayTask extends TimerTask {
        @Override
        public void run() {
            tickCountdowns();
        }
    }

    void restartTimer(){
        if (timer!=null) {
            timer.cancel();
            timer.purge();
        }
        timer = new Timer();
        // The first tick comes one second after the restart. Cancelling the old timer first keeps
        // two timers from ticking at once.
        timer.schedule(new DecayTask(), 1 * 1000, 1 * 1000);
    }

    synchronized void setCountdown(int id, int val) {
        // Each id sits at an even index and its value at the next index. An unknown id is
        // appended, so ids stay unique, and entries are never removed.
        for (int a = 0; a< entries.size()/2; a++) {
            if (entries.get(a*2) == id) {
                entries.set(a*2 + 1, val);
                return;
            }
        }
        entries.add(id);
        entries.add(val);
    }

    void stopTimer() {
        if (timer!=null) {
            timer.cancel();
            timer.purge();
        }
        timer = null;
    }

    public synchronized void cancelCountdown(int id) {
        for (int a = 0; a< entries.size()/2; a++) {
            if (entries.get(a*2) == id) {
                // Zero stops the countdown without calling onExpired.
                entries.set(a*2 + 1, 0);
                return;
            }
        }
    }

    synchronized int getCountdown(int id) {
        for (int a = 0; a< entries.size()/2; a++) {
            if (entries.get(a*2) == id)
                return entries.get(a*2 + 1);
        }
        // An unknown id reads as zero, the same as an expired one.
        return 0;
    }

    synchronized void tickCountdowns() {
        for (int a = 0; a< entries.size()/2; a++) {
            int id = entries.get(a*2);
            int val = entries.get(a*2 + 1);
            if (val>0) {
                entries.set(a*2 + 1, val-1);
                if (val-1 == 0) {
                    onExpired(id);
                }
            }
        }
    }

}
