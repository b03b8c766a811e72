/*
 * Keeps one process-wide pool of JceService sessions in a bounded blocking queue. getJceService
 * hands sessions out, creating new ones until currentSize reaches queueCapacity and blocking on
 * the queue after that, while putSession and dropSession give them back. The static lock keeps
 * hand-out and the idle sweep from running at the same time. A daemon scheduler runs that sweep
 * every ten minutes, closing sessions left unused past the threshold. shutdown stops the scheduler
 * and sets a flag, and the next getInstance call runs init again on the same instance.
 */
package cn.com.ixvolio.jce.pool;

import cn.com.ixvolio.jce.service.JceService;
import cn.com.ixvolio.jce.service.impl.JceServiceImpl;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SessionPool {

    private static final Logger LOGGER = Logger.getLogger(SessionPool.class.getName());
    /**
     * The queue's bound is read only once, when the holder builds the pool on the first
     * getInstance call, so setQueueCapacity must run before then to change it; later calls change
     * only the creation limit and the pooled/unpooled choice.
     */
    private static int queueCapacity = 500;

    /**
     * Set when currentSize reaches capacity while the queue is empty; from then on getJceService
     * only blocks on the queue until checkIdleSessions removes a session and clears it.
     */
    private boolean isFirstFull = false;
    /**
     * Counts sessions created by getJceService; guarded by lock and lowered by the idle sweep.
     */
    private int currentSize = 0;
    private final LinkedBlockingQueue<JceService> queue = new LinkedBlockingQueue<>(queueCapacity);
    /**
     * Held across the blocking take in getJceService; putSession does not take it, which is what
     * lets a returned session wake that waiter.
     */
    private static final Object lock = new Object();
    private ScheduledExecutorService scheduler;
    private boolean isShutdown = false;

    /**
     * 600000 ms; because the sweep also runs every 10 minutes, a session idle just under the
     * threshold at one sweep is closed at the next, roughly 20 minutes after last use.
     */
    private static final long IDLE_TIME_THRESHOLD = 10 * 60 * 1000; // 闲置时间阈值：10分钟

    // 静态内部类实现 单例模式
    private static class SessionPoolHolder {
        /**
         * Built by class initialisation on first access, which makes creation lazy and
         * thread-safe.
         */
        private static final SessionPool holder = new SessionPool();
    }

    /**
     * Runs from the constructor and again after shutdown, creating a new scheduler each time.
     */
    private void init() {
        //连接池使用了
        JceServiceImpl.setIsOpenConnectionPool(true);

        // 初始化定时任务
        scheduler = new ScheduledThreadPoolExecutor(1, r -> {
            // Daemon, so the sweep thread does not keep the JVM alive.
            Thread t = Executors.defaultThreadFactory().newThread(r);
            // 设置守护线程
            t.setDaemon(true);
            return t;
        });
        // 定时检查连接池中的空闲连接
        scheduler.scheduleAtFixedRate(this::checkIdleSessions, 0, 10, TimeUnit.MINUTES);
        isShutdown = false;
    }
    private SessionPool() {
        // 初始化定时任务
        init();
    }


    /**
     * 获取单例，若已关闭则重新初始化
     * @return SessionPool单例
     */
    public static synchronized SessionPool getInstance() {

        // synchronized stops two callers from running init twice on a shut-down instance.
        SessionPool instance = SessionPoolHolder.holder;
        if (instance.isShutdown) {
            instance.init();
        }
        return instance;
    }

    /**
     * 将 JceService 实例放回队列
     * @param jceService JceService实例
     */
    public void putSession(JceService jceService) {

        try {
            // 清除当前线程的中断标志
            if (Thread.currentThread().isInterrupted()) {
                // put throws InterruptedException at once if the flag is set, so the flag is
                // cleared first and the caller's interrupt status is dropped.
                Thread.interrupted();
            }
            queue.put(jceService);

        } catch (InterruptedException e) {

            // 记录异常信息
            LOGGER.log(Level.SEVERE, "Interrupted while putting session into queue", e);
            // A session that could not be queued is closed, and the interrupt flag is restored.
            jceService.closeSession();
            Thread.currentThread().interrupt();
        }
    }

  /**
   * 关闭 JceService 的会话，容量有效时放回队列
   * @param jceService JceService实例
   */
  public void dropSession(JceService jceService) {
      if(jceService == null) {
          return ;
      }
    if (queueCapacity > 0) {
        // The session is closed before it is queued, so getJceService reopens it through its
        // isOpenSession check.
        jceService.closeSession();
        putSession(jceService);

    } else {
        jceService.closeSession();
    }
  }

    /**
     * 弹出一个JceService对象，会在当Session没打开的情况下进行打开操作
     * @return JceService对象
     */
    public JceService getJceService() {

        synchronized (lock) {
            JceService jceService = null;
            if (queueCapacity > 0) {


                if (!isFirstFull) {
                    jceService = queue.poll();

                    // 队列为空时判定是否超出容量，未超出则新建，超出则改为阻塞调用
                    if (jceService == null) {

                        // This means currentSize >= queueCapacity; with capacity 500 and
                        // currentSize 499, an empty poll creates session 500, and the next empty
                        // poll sets isFirstFull and blocks.
                        if( currentSize > queueCapacity-1){
                            currentSize = queueCapacity;
                            isFirstFull = true;

                            try {

                                jceService = queue.take();
                            } catch (InterruptedException e) {
                                // 记录异常信息
                                LOGGER.log(Level.SEVERE, "Interrupted while taking session from queue", e);
                                // On interrupt the caller still gets a fresh JceServiceImpl that
                                // is not counted and skips the open and updateLastUsed steps
                                // below.
                                Thread.currentThread().interrupt();
                                // 返回一个新的 JceServiceImpl 实例
                                return new JceServiceImpl();
                            }

                        }else {
                            // 默认情况，新建
                            jceService = new JceServiceImpl();
                            currentSize = currentSize + 1;
                        }


                    }

                } else {
                    // 正常get

                    try {
                        jceService = queue.take();

                    } catch (InterruptedException e) {
                        // 记录异常信息
                        LOGGER.log(Level.SEVERE, "Interrupted while taking session from queue", e);
                        Thread.currentThread().interrupt();
                        return new JceServiceImpl();
                    }
                }

                // Any session that is not open, such as one dropped or closed by shutdown, is
                // opened before hand-out.
                if (!jceService.isOpenSession()) {
                    LOGGER.log(Level.SEVERE,"openSession");
                    jceService.openSession();
                }
                // Sets the timestamp that checkIdleSessions compares against.
                jceService.updateLastUsed();

                return jceService;
            } else {

                // 缓冲池无效，直接返回JceService对象
                jceService = new JceServiceImpl();
                jceService.updateLastUsed();
                return jceService;
            }
        }
    }


    /**
     * 设置队列容量
     * @param queueCapacity 队列容量
     */
    public static void setQueueCapacity(int queueCapacity) {
        SessionPool.queueCapacity = queueCapacity;
    }


    /**
     * 检查空闲连接
     * 关闭闲置超过阈值的会话并将其移出队列，同时将 isFirstFull 置为 false，
     * 使后续请求可以新建连接而不是一直阻塞。
     */
    private void checkIdleSessions() {

        // Read before locking, so time spent waiting for lock is not counted as idle time.
        long now = System.currentTimeMillis();
        synchronized (lock) {
            // The queue's weakly consistent iterator tolerates the remove below; only queued
            // sessions are checked, not ones handed out.
            for (JceService jceService : queue) {
                if (now - jceService.getLastUsed().getTime() > IDLE_TIME_THRESHOLD  ) {
                    jceService.closeSession();
                    queue.remove(jceService);
                    isFirstFull = false;
                    currentSize--;
                    LOGGER.info("Closed idle session: " + jceService);
                }
            }
        }
    }



    /**
     * 关闭定时任务和所有 JceService 实例
     */
    public void shutdown() {

        if (scheduler != null) {
            scheduler.shutdown();
        }
        // Each queued session is closed and stays queued, closed, for getJceService to reopen.
        for (JceService jceService : queue) {
            jceService.closeSession();
        }

        // getInstance checks this flag to run init again.
        isShutdown = true;
    }
}
