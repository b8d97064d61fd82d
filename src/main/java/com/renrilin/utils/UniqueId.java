package com.renrilin.utils;

import com.renrilin.logging.Logger;

import java.net.InetAddress;
import java.util.Random;

public class UniqueId {

    private static final long BASE_TIME = 1020747600139L;
    private static final long MIN_TIME = 1080453600000L; // around Mar 2004 -- anything lower is assumed to belong to a bad system clock

    private static int hostId; // last 3 bytes of IP address
    private static long lastTime;
    private static final Logger log = Logger.getLogger(UniqueId.class.getName());    

    static int idCounter = 0;

    /**
     * Upper bits hold 10 ms ticks since BASE_TIME; the low 24 bits hold the host id.
     */
    public static final long generateId() {
        long e = System.currentTimeMillis();
        // A clock below MIN_TIME is replaced by MIN_TIME plus up to 32766 ms of random jitter.
        if (e < MIN_TIME) e = MIN_TIME + (new Random()).nextInt(Short.MAX_VALUE);
        e = (e - BASE_TIME) / 10;
        long result;
        synchronized (lastTimeMonitor) {
            // Ticks strictly increase within this process. A repeated or earlier tick is bumped by
            // 1, so values can run ahead of the clock.
            if (lastTime < e)
                lastTime = e;
            else
                lastTime++;
            result = lastTime;
        }

       return result << 24 | getHostId();
    }

    private static synchronized int getHostId() {
        if (hostId == 0) {
            int id = 0;
            try {
                byte[] addr = InetAddress.getLocalHost().getAddress();
                for (int i = 0; i < 4; i++) {
                    int b = addr[i];
                    id = id << 8 | (b < 0 ? b + 256 : b);
                }
            } catch (Exception e) {
                // this should never happen. have a fallback, just in case
                // log it so we know about it
                log.warn("critical error converting IP address into int");
                id = (int)System.currentTimeMillis();
            }
            // Keeps the low 24 bits. A result of 0 is recomputed on the next call.
            hostId = id & 0xFFFFFF;
        }
        return hostId;
    }

    private static class Monitor {}
    private static Monitor lastTimeMonitor = new Monitor();

    public static void main(String[] args) {
        System.out.println(generateId());
    }

}
