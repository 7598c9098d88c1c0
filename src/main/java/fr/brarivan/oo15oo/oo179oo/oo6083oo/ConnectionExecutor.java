package fr.brarivan.oo15oo.oo179oo.oo6083oo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ConnectionExecutor  {
    
    /**
     * Incremented on every run or execute and never decremented, so it counts total connections
     * served, not open ones.
     */
    int connectionCount = 0;    
    private int maxConnections;
    private Oo41186oo manager;
    private ExecutorService executor = Executors.newFixedThreadPool(5);
    
    public ConnectionExecutor(Oo41186oo manager) {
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
        // Once the lifetime count reaches the limit, this stays false for good because the count
        // only grows.
        if (this.maxConnections != -1 && connectionCount >= maxConnections) {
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
        // ++connectionCount is not atomic, so concurrent callers can hand out the same number.
        Runnable worker = new Oo41185oo(connection, this.getManager(), (++connectionCount), logger);
        worker.run();
    }
    
    /**
     * Run in a separate thread in the pool
     * @param connection incoming connection
     * @param logger logger
     */
    public void execute(Connection connection, LicenseLogger logger) {
        Runnable worker = new Oo41185oo(connection, this.getManager(), (++connectionCount), logger);
        executor.execute(worker);
    }

    public Oo41186oo getManager() {
        return manager;
    }

}
