package fr.brarivan.oo15oo.oo179oo.oo6083oo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ConnectionExecutor  {
    
    /**
     * Connections being served: incremented on every run or execute, decremented when it ends.
     */
    AtomicInteger connectionCount = new AtomicInteger();    
    private int maxConnections;
    private LicenseManager manager;
    private ExecutorService executor = Executors.newFixedThreadPool(5);
    
    public ConnectionExecutor(LicenseManager manager) {
        this.manager = manager;
        // -1 means no connection limit.
        this.maxConnections = -1;
    }
    
    public ConnectionExecutor setMaxConnection(int max) {
        this.maxConnections = max;
        return this;
    }
    
    public void shutdown(int graceTime) throws InterruptedException {
        executor.shutdown();
        executor.awaitTermination(graceTime, TimeUnit.MILLISECONDS);
    }
    
    public void shutdown()  {
        executor.shutdown();
        // Busy-waits, using a full CPU, until all pooled tasks finish.
        while (!executor.isTerminated()) {
            
        }
    }

    /**
     * Is the pool still accepting new jobs ? (ie the max number of connections is not reached)
     * @return true if there is a free slot in the connection pool
     */
    public boolean canAcceptNewConnections() {
        if (this.maxConnections != -1 && connectionCount.get() >= maxConnections) {
            return false;
        } else {
            return true;
        }
        
    }
    
    /**
     * Underlying executor status (see {@link ExecutorService#isShutdown()} ).
     */
    public boolean isShutdown() {
        return executor.isShutdown();
    }

    /**
     * Run in the current thread
     * @param connection incoming connection
     * @param logger logger
     */
    public void run(Connection connection, LicenseLogger logger) {
        Runnable worker = new ConnectionWorker(connection, this.getManager(), connectionCount.incrementAndGet(), logger);
        try {
            worker.run();
        } finally {
            connectionCount.decrementAndGet();
        }
    }
    
    /**
     * Run in a separate thread in the pool
     * @param connection incoming connection
     * @param logger logger
     */
    public void execute(Connection connection, LicenseLogger logger) {
        Runnable worker = new ConnectionWorker(connection, this.getManager(), connectionCount.incrementAndGet(), logger);
        executor.execute(() -> {
            try {
                worker.run();
            } finally {
                connectionCount.decrementAndGet();
            }
        });
    }

    public LicenseManager getManager() {
        return manager;
    }

}
