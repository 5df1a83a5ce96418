/*
 * Buffers log lines and control events in a fixed ring shared by any number of producer threads
 * and one daemon worker, which replays them in order on a wrapped Appender. Producers claim a slot
 * by advancing putIndex with compare-and-set and then store the entry. The worker reads at
 * takeIndex, clears the slot and advances takeIndex, so putIndex minus takeIndex is the number of
 * pending entries. When the ring is full, an entry is dropped at once or after waiting up to
 * maxWaitMillis, and the drop is counted in discardCount.
 */
package com.jalnelix.vtrace;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantLock;

/**
 * ringbuffer 异步写
 */
public class AsyncAppender implements Appender {


    /**
     * Ring entry. Type 0 is a plain message; the control events are the three marker instances
     * below, which the worker tells apart by identity, not by type.
     */
    class Log {
        int type;
        String message;

        public Log(int type, String message) {
            this.type = type;
            this.message = message;
        }
    }

    /* 刷日志 */
    final Log EVENT_LOG_FLUSH = new Log(1, null);
    /* 日志归档 */
    final Log EVENT_LOG_ROLLOVER = new Log(2, null);
    /* 日志重新加载 */
    final Log EVENT_LOG_RELOAD = new Log(3, null);

    /* 默认通知大小 */
    private static final int DEFAULT_NOTIFY_THRESHOLD = 512;

    /* 日志环数组 */
    private final Log[] logs;
    /* 队列大小 */
    private final int queueSize;
    /* index 掩码 */
    private final int indexMask;
    /* 通知阈值 */
    private final int notifyThreshold;
    /* 最大阻塞时间 */
    private final int maxWaitMillis;

    /**
     * Guards only the notEmpty wait and signal. Producers never block on it: they use tryLock and
     * skip the signal when the lock is held.
     */
    private final ReentrantLock lock;
    private final Condition notEmpty;

    /* 放对象指针 */
    private AtomicLong putIndex;
    /* 丢弃日志 */
    private AtomicLong discardCount;
    /* 取对象指针 */
    private AtomicLong takeIndex;
    /* 真正的写文件的实现 */
    private Appender appender;
    private String workerName;
    /* 单个线程 */
    private Thread worker;
    /**
     * True while the worker is draining; producers try to wake it only when this is false.
     */
    private AtomicBoolean running;


    /**
     * Rounds queueSize up to a power of two so indexMask can replace a modulo. For example, 1000
     * gives numberOfLeadingZeros(999) = 22 and a ring of 1 << 10 = 1024, while 1 gives a ring of
     * 1.
     */
    public AsyncAppender(int queueSize, int maxWaitMillis) {
        /* 计算queueSize,使其为2^n */
        this.queueSize = 1 << (32 - Integer.numberOfLeadingZeros(queueSize - 1));
        this.maxWaitMillis = maxWaitMillis;
        this.logs = new Log[this.queueSize];
        this.indexMask = this.queueSize - 1;
        // Uses the requested size, not the rounded one, so a request of 100 gives a threshold of
        // 100 in a 128-slot ring.
        this.notifyThreshold = Math.min(DEFAULT_NOTIFY_THRESHOLD, queueSize);
        putIndex = new AtomicLong(0l);
        discardCount = new AtomicLong(0l);
        takeIndex = new AtomicLong(0l);
        running = new AtomicBoolean(false);
        lock = new ReentrantLock(false);
        this.notEmpty = lock.newCondition();
    }

    /**
     * Rejects another AsyncAppender as the target, then starts the single worker. Entries appended
     * before this call stay queued until the worker drains them.
     */
    public void start(Appender appender, String workerName) {
        if (appender instanceof AsyncAppender) {
            throw new IllegalArgumentException("nested AsyncAppender is not allow: " + workerName);
        }
        this.appender = appender;
        this.workerName = workerName;
        this.worker = new Thread(new AsyncRunnable(), "Vtrace-AsyncAppender-" + workerName);
        // As a daemon, the worker does not keep the JVM alive.
        this.worker.setDaemon(true);
        this.worker.start();
    }

    public void append(String log) {
        append(new Log(0, log));
    }

    /**
     * Lock-free producer path for any number of threads: it retries until a slot is claimed or the
     * entry is dropped.
     */
    private void append(Log log) {
        long qsize = this.queueSize;
        long startTime = 0;

        for (; ; ) {
            long put = putIndex.get();
            long size = put - takeIndex.get();

            /* 队列已满 */
            if (size >= qsize) {
                // With no wait allowed, a full ring drops the entry at once.
                if (maxWaitMillis <= 0) {
                    discardCount.incrementAndGet();
                    break;
                }

                /* 已超过最大等待时间 */
                long now = System.currentTimeMillis();
                // The wait is measured from the first time this call sees the ring full. After
                // that it parks for about a microsecond per retry until a slot frees up or
                // maxWaitMillis (for example 100 ms) has passed, and then it drops the entry.
                if (startTime == 0) {
                    startTime = now;
                } else if (now - startTime >= maxWaitMillis) {
                    discardCount.incrementAndGet();
                    break;
                }

                LockSupport.parkNanos(1000l);
                continue;
            }

            // Winning the compare-and-set owns slot put, but the slot is written only afterwards,
            // so the worker may briefly see null there and has to wait for it.
            if (putIndex.compareAndSet(put, put + 1)) {
                logs[((int) put) & indexMask] = log;
                // Wakes an idle worker only when at least notifyThreshold entries were already
                // pending. Smaller backlogs are picked up when the worker's one-second wait times
                // out, and tryLock keeps producers from blocking behind the worker.
                if (size >= notifyThreshold && !running.get() && lock.tryLock()) {
                    try {
                        notEmpty.signal();
                    } catch (Exception e) {

                    } finally {
                        lock.unlock();
                    }
                }
                break;
            }
        }
    }

    /**
     * Control calls are queued as markers so they run on the worker after every entry appended
     * before them. Like messages, they can be dropped when the ring is full.
     */
    public void flush() {
        append(EVENT_LOG_FLUSH);
    }

    public void reload() {
        append(EVENT_LOG_RELOAD);
    }

    public void rollOver() {
        append(EVENT_LOG_ROLLOVER);
    }

    public void close() {

    }

    public void cleanup() {

    }

    class AsyncRunnable implements Runnable {

        /**
         * Each pass drains the whole backlog seen at its start and then flushes the target once
         * for that batch. With nothing pending, the worker parks on notEmpty for up to one second.
         */
        public void run() {
            int indexMask = AsyncAppender.this.indexMask;
            int queueSize = AsyncAppender.this.queueSize;
            String workerName = AsyncAppender.this.workerName;
            Log[] logs = AsyncAppender.this.logs;
            AtomicLong putIndex = AsyncAppender.this.putIndex;
            AtomicLong takeIndex = AsyncAppender.this.takeIndex;
            AtomicLong discardCount = AsyncAppender.this.discardCount;
            AtomicBoolean running = AsyncAppender.this.running;
            ReentrantLock lock = AsyncAppender.this.lock;
            Condition notEmpty = AsyncAppender.this.notEmpty;

            long outputSpan = TimeUnit.MINUTES.toMillis(1L);
            long lastOutputTime = System.currentTimeMillis();

            for (; ; ) {
                try {
                    // Set before the indexes are read, so producers stop signalling while a batch
                    // is in progress.
                    running.set(true);
                    long take = takeIndex.get();
                    long size = putIndex.get() - take;
                    if (size > 0) {
                        for (; size > 0; ) {
                            int idx = ((int) take) & indexMask;
                            Log log = logs[idx];
                            // A producer has claimed this slot but has not yet stored its entry.
                            while (log == null) {
                                Thread.yield();
                                log = logs[idx];
                            }

                            // The slot is cleared before takeIndex moves. Once takeIndex moves, a
                            // producer may refill this slot, and clearing it afterwards would
                            // erase that entry.
                            logs[idx] = null;
                            takeIndex.set(++take);
                            --size;
                            // If this throws, the entry has already been consumed, so it is
                            // skipped and the outer handler logs the error.
                            processContext(appender, log);
                        }
                        long discardNum = discardCount.get();
                        if (discardNum > 0l) {
                            long now = System.currentTimeMillis();
                            // Discard totals are reported at most once per minute.
                            if (now - lastOutputTime > outputSpan) {
                                // Read and reset in one step, so drops counted meanwhile are kept.
                                discardNum = discardCount.getAndSet(0l);
                                TraceLogger.log("discardNum " + discardNum);
                                lastOutputTime = now;
                            }
                        }
                        appender.flush();
                    } else {
                        // If a producer holds the lock, this pass is skipped and the loop retries
                        // at once.
                        if (lock.tryLock()) {
                            try {
                                // Cleared under the lock before waiting, so a producer that sees
                                // false can signal.
                                running.set(false);
                                notEmpty.await(1, TimeUnit.SECONDS);
                            } finally {
                                lock.unlock();
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // Interruption is the only way the worker stops; any other exception is logged
                    // and the loop carries on.
                    TraceLogger.log("[WARN] " + workerName + " async thread is iterrupted");
                    running.set(false);
                    return;
                } catch (Exception e) {
                    TraceLogger.log("[ERROR] Fail to async write log " + workerName + " " + e.getMessage());
                }
            }
        }

        /**
         * The three markers map to flush, rollOver and reload, and a message entry with null text
         * is ignored.
         */
        private void processContext(Appender appender, Log log) throws IOException {


            if (log == EVENT_LOG_FLUSH) {
                appender.flush();
            } else if (log == EVENT_LOG_ROLLOVER) {
                appender.rollOver();
            } else if (log == EVENT_LOG_RELOAD) {
                appender.reload();
            } else if (log.message != null) {
                appender.append(log.message);
            }

        }
    }
}
