package com.renrilin.messaging.nio;

import com.renrilin.exception.DebugException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.Session;
import com.renrilin.queue.Queue;
import com.renrilin.queue.QueueWorker;
import com.renrilin.utils.Counter;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.SystemProperties;
import com.renrilin.watcher.ISystemCheck;
import com.renrilin.watcher.SystemWatcher;

import java.text.DecimalFormat;

/**
 * A queue of message packets drained by a fixed pool of worker threads, with periodic throughput
 * stats and a stalled-worker watchdog registered with the system watcher.
 */
class MessageQueue extends Queue<MessageQueuePacket> {

    /**
     * Aggregates per-worker counts and times once per stats period; only the system check reads or
     * writes it.
     */
    private final static class MessageQueueStats {

        private final Counter handling;

        private int numMessagesSinceLast;

        private int totalNumMessages;

        private final Counter waiting;

        public MessageQueueStats() {
            // default values every 1 minute (60000ms) over the last 5 minutes
            long rateInterval = SystemProperties.getOptionalLong(Properties.RATE_INTERVAL, 60000L);
            int numRatesForAvg = SystemProperties.getOptionalInt(Properties.NUM_RATES, 5);
            // Each counter keeps one rate per rateInterval and averages the last numRatesForAvg of
            // them, so the defaults give one-minute rates over five minutes.
            this.handling = new Counter(rateInterval, numRatesForAvg);
            this.waiting = new Counter(rateInterval, numRatesForAvg);
        }

        /**
         * Reset the message counts
         */
        void resetMsgCounts() {
            // Totals are rebuilt from the workers every period, so they are zeroed first rather
            // than accumulated.
            totalNumMessages = 0;
            numMessagesSinceLast = 0;
        }

        /**
         * Append the stats from the {@link MessageWorker} to the current stats counts.
         */
        void appendWorkerStats(MessageWorker w) {
            synchronized (w) {
                // append the message counts
                totalNumMessages += w.totalNumMessages;
                numMessagesSinceLast += w.numMessagesSinceLast;

                // One timestamp for both counters so handling and waiting land in the same rate
                // interval.
                long now = System.currentTimeMillis();

                // append individual times
                handling.add(w.handlingTime, now);
                waiting.add(w.waitingTime, now);

                // reset the worker times and num messages
                w.handlingTime = 0;
                w.waitingTime = 0;
                w.numMessagesSinceLast = 0;
            }
        }

        @Override
        public String toString() {
            DecimalFormat df = new DecimalFormat("0.000");
            StringBuilder builder = new StringBuilder("MessageQueueStats[");
            // number of messages handled since beginning of time
            builder.append("num=").append(totalNumMessages);
            // number of messages since the last stats
            builder.append(", numSinceLast=").append(numMessagesSinceLast);
            // handling and waiting stats
            double avgHandling = handling.getAverageRate();
            double avgWaiting = waiting.getAverageRate();
            builder.append(", handling=").append(handling);
            builder.append(", waiting=").append(waiting);
            // workload is the ratio of the average handling and waiting rates
            builder.append(", workload=").append(df.format(MathUtils.getRatio(avgHandling, avgWaiting)));
            builder.append("]");
            return builder.toString();
        }
    }

    /**
     * Runs every statsDelay ms. Each run refreshes the stats, and a run more than checkDelay ms
     * after the previous stalled check also looks for stalled workers and logs the stats.
     */
    private final static class MessageQueueSystemCheck implements ISystemCheck {

        private long lastCheckTimestamp = System.currentTimeMillis();

        private long lastCheckStalledTimestamp = System.currentTimeMillis();

        private MessageQueueStats stats = new MessageQueueStats();

        private final long statsDelay = SystemProperties.getOptionalLong(Properties.STATS_DELAY, 60000L);

        /**
         * With the defaults, stats refresh every 60 s, and the stalled check and stats log run
         * about every 5 minutes.
         */
        private final long checkDelay = SystemProperties.getOptionalLong(Properties.CHECK_DELAY, 300000L);

        private final MessageQueue mq;

        public MessageQueueSystemCheck(MessageQueue mq) {
            this.mq = mq;
        }

        @Override
        public long getDelay() {
            return statsDelay; // delay in milliseconds
        }

        @Override
        public boolean performCheck() {
            try {
                // immediately stop checking if we've been closed
                if (mq.isClosed()) {
                    // Returning false ends this check, so a closed queue is never polled again.
                    return false;
                }
                // ignore the stats if we were asleep, to avoid skewed delta computations
                boolean wasAsleep = wasAsleep();
                if (!wasAsleep) {
                    // reset the message count
                    stats.resetMsgCounts();
                    // for each worker
                    for (MessageWorker worker : mq.workers) {
                        // append the statistics to the overall stats
                        stats.appendWorkerStats(worker);
                    }
                    // check for stalled threads periodically
                    boolean check = System.currentTimeMillis() - lastCheckStalledTimestamp > checkDelay;
                    // The stalled-check timestamp starts when this check is created, so the first
                    // stalled check runs checkDelay after that.
                    if (check) {
                        for (MessageWorker worker : mq.workers) {
                            if (worker.handling) {
                                // we are still handling a worker so compute how long by looking
                                // at the start handle time to now
                                long now = System.currentTimeMillis();
                                // 60 * 60000 ms is one hour. handlingStartTime is reset per
                                // message, so only the message in progress is timed, not the whole
                                // packet.
                                if (now - worker.handlingStartTime >= 60 * 60000L) {
                                    // log a warning and close the session
                                    String msg =
                                            "MW:: MessageWorker has stalled?! Started handling >= 60 minutes ago. duration(ms)="
                                                    + (now - worker.handlingStartTime) + " Interrupting and closing session! - message="
                                                    + worker.message + ", session=" + worker.session + ",  worker=" + worker;
                                    // log the exception with the thread dump
                                    log.warn(msg, new DebugException(msg + ", THREADS: " + ThreadUtils.dumpThreads(true)));
                                    // try to interrupt the thread
                                    worker.interrupt();
                                    // and close the session
                                    worker.session.close();
                                } else if (log.isDebugEnabled()) {
                                    // log a debug message
                                    log.debug("MW:: MessageWorker is handling - " + worker);
                                }
                            }
                        }
                        // update the last check stalled check timestamp
                        lastCheckStalledTimestamp = System.currentTimeMillis();
                        // info about the workers
                        log.info("MW:: STATS:" + this.mq.name + ": numWorkers=" + mq.workers.length + ", queue.size=" + mq.size() + ", "
                                + stats);
                    }
                }
                // A run skipped as asleep still returns true, so checking resumes next period.
                return true; // continue
            } finally {
                // always make sure we update the last check timestamp for every check
                // even on exceptions
                lastCheckTimestamp = System.currentTimeMillis();
            }
        }

        /**
         * A gap over 2.5 periods counts as a sleep; with the default 60 s delay, any gap above 150
         * s skips that round.
         */
        private boolean wasAsleep() {
            long now = System.currentTimeMillis();
            // 250% is a good margin
            return (now - lastCheckTimestamp) > (2.5 * statsDelay);
        }
    }

    private static interface Properties {

        final static String CHECK_DELAY = "c42.messageQueue.checkDelay";

        final static String STATS_DELAY = "c42.messageQueue.statsDelay";

        final static String NUM_RATES = "c42.messageQueue.numRatesForAverage";

        final static String RATE_INTERVAL = "c42.messageQueue.rateInterval";
    }

    private static final Logger log = Logger.getLogger(MessageQueue.class.getName());

    /**
     * Built with the queue, but only registered in start() and removed in close().
     */
    private final MessageQueueSystemCheck systemCheck = new MessageQueueSystemCheck(this);

    private final String name;

    private MessageWorker[] workers;

    private final int numWorkers;

    MessageQueue(String name, int numWorkers) {
        this.name = name;
        this.numWorkers = numWorkers;
    }

    /**
     * The workers array is null until this runs. A second call would start another set of workers
     * and replace the array. Threads are named like MQ-name-0.
     */
    void start() {
        workers = new MessageWorker[numWorkers];
        for (int i = 0; i < numWorkers; i++) {
            MessageWorker worker = new MessageWorker("MQ-" + name + "-" + i, this);
            workers[i] = worker;
            worker.start();
        }
        // Registered after every worker exists, so the check never iterates a partly filled array.
        SystemWatcher.addSystemCheck(systemCheck);
    }

    @Override
    public void close() {
        super.close();
        SystemWatcher.removeSystemCheck(systemCheck);
    }

    /**
     * One pool thread. Its fields are written here and read by the system check for stats and
     * stall detection.
     */
    private static class MessageWorker extends QueueWorker<MessageQueuePacket> {

        boolean handling;

        long handlingStartTime = System.currentTimeMillis();

        long waitingStartTime = System.currentTimeMillis();

        private long handlingTime;

        private IMessage message;

        private int numMessagesSinceLast;

        private Session session;

        private int totalNumMessages;

        private long waitingTime;

        public MessageWorker(String threadName, MessageQueue queue) {
            super(threadName, queue);
        }

        @Override
        protected void handle(MessageQueuePacket packet) {
            handlingStartTime = System.currentTimeMillis();
            // Set first so the stall check sees this worker busy for the whole packet; the finally
            // block clears it.
            handling = true;
            // start handling / stop waiting
            synchronized (this) {
                waitingTime += (System.currentTimeMillis() - waitingStartTime);
            }
            // start handling
            Session s = null;
            try {
                // for DEBUG, keep track of message queue dequeuing time
                // if it took too long, we can log a warning
                if (log.isInfoEnabled()) {
                    logEnqueuedTime(packet);
                }
                int numMessages = packet.messages.size();
                for (int i = 0; i < numMessages; i++) {
                    // process the message
                    message = packet.messages.get(i);
                    // message stays set during handling so stall warnings and slow-handling logs
                    // can name it; the finally block clears it.
                    s = message.getSession();
                    // A message with no session is logged and skipped, and the rest of the packet
                    // still runs.
                    if (s == null) {
                        log.warn("MessageWorker.handle(): No session for message " + message + ", " + this);
                    } else if (s.isClosed()) {
                        // A closed session ends the packet: the remaining messages are dropped,
                        // but the connection is still told the packet was handled.
                        log.info("MessageWorker.handle(): Session is closed! message " + message + ", " + s + ", " + this);
                        // stop handling the remaining messages of this packet
                        break;
                    } else {
                        // Remembered so the stall check can close the session of the message in
                        // progress.
                        session = s;
                        // update the last activity time
                        handlingStartTime = System.currentTimeMillis();
                        // The handling start time also serves as the connection's last read time.
                        packet.connection.setLastReadTime(handlingStartTime);
                        // handle the message
                        s.receiveMessage(message);
                        // compute the total handling time - NOTE could still be off
                        // some between messages but it's close enough
                        long duration = System.currentTimeMillis() - handlingStartTime;
                        // Only time inside receiveMessage is summed; gaps between messages are not
                        // counted.
                        synchronized (this) {
                            handlingTime += duration;
                            // append to the number of messages
                            totalNumMessages++;
                            numMessagesSinceLast++;
                        }
                        // for DEBUG, keep track of message handling time
                        // if it took a long time, we may want to log a warning
                        if (log.isInfoEnabled()) {
                            logHandlingTime(s, duration);
                        }
                    }
                }
                // let's tell the connection we handled the messages of this packet
                packet.connection.messagesHandled();
            } catch (Throwable e) {
                // Any Throwable closes the current session, drops the rest of the packet and skips
                // messagesHandled().
                String msg = "Caught exception handling message(s)!  Closing session=" + s + ", " + this;
                log.error(msg, new DebugException(msg, e));
                if (s != null) {
                    // close the session due to the exception
                    try {
                        s.close();
                    } catch (Throwable t) {
                        // A failure while closing is only printed, so handle() itself never
                        // throws.
                        t.printStackTrace();
                    }
                }
            } finally {
                // Always cleared, so a failed packet is not later taken for a stalled worker.
                handling = false;
                message = null;
                // start waiting
                waitingStartTime = System.currentTimeMillis();
            }
        }

        /**
         * Queue delay runs from enqueuedTime to dequeue; nothing is logged at or below one second.
         */
        private void logEnqueuedTime(MessageQueuePacket packet) {
            long duration = System.currentTimeMillis() - packet.enqueuedTime;
            if (duration > 1000) {
                if (log.isTraceEnabled()) {
                    log.trace("MW:: Message dequeuing took > 1 second - duration(ms)=" + duration + ", #messages="
                            + packet.messages.size() + ", session=" + packet.connection.getSession() + ", " + this);
                } else if (duration > 10000) {
                    if (log.isTraceEnabled()) {
                        log.trace("MW:: Message dequeuing took > 10 seconds - duration(ms)=" + duration + ", #messages="
                                + packet.messages.size() + ", session=" + packet.connection.getSession() + ", " + this);
                    } else if (duration > 30000) {
                        log.info("MW:: Message dequeuing took > 30 seconds - duration(ms)=" + duration + ", #messages="
                                + packet.messages.size() + ", session=" + packet.connection.getSession() + ", " + this);
                    }
                }

            }
        }

        /**
         * Duration is the time spent in receiveMessage for one message; nothing is logged at or
         * below one second.
         */
        private void logHandlingTime(Session s, long duration) {
            if (duration > 1000) {
                if (log.isTraceEnabled()) {
                    log.trace("MW:: Message handling took > 1 second - duration(ms)=" + duration + ", sessionId=" + s.getSessionId()
                            + ", message=" + message + ", " + this);
                } else if (duration > 10000) {
                    if (log.isTraceEnabled()) {
                        log.trace("MW:: Message handling took > 10 seconds - duration(ms)=" + duration + ", sessionId="
                                + s.getSessionId() + ", message=" + message + ", " + this);
                    } else if (duration > 30000) {
                        log.info("MW:: Message handling took > 30 seconds - duration(ms)=" + duration + ", sessionId="
                                + s.getSessionId() + ", message=" + message + ", " + this);
                    }
                }
            }
        }

        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("MessageWorker[");
            buffer.append(super.getName());
            buffer.append(", handling = ").append(handling);
            buffer.append(", handlingStartTime = ").append(handlingStartTime);
            buffer.append(", waitingStartTime = ").append(waitingStartTime);
            buffer.append(", handlingTime = ").append(handlingTime);
            buffer.append(", waitingTime = ").append(waitingTime);
            buffer.append(", totalNumMessages = ").append(totalNumMessages);
            buffer.append(", numMessagesSinceLast = ").append(numMessagesSinceLast);
            buffer.append("]");
            return buffer.toString();
        }
    }
}
