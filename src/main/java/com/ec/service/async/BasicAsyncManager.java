/*
 * Runs submitted Runnables on worker threads held in a commons-pool GenericObjectPool sized by
 * poolSize. asyncRequest borrows an idle AsyncThread and hands it the target; the thread runs it,
 * returns itself to the pool and waits for the next one. When no thread can be borrowed, the
 * target goes to a QueueThread, which feeds queued jobs back to asyncRequest in order and stops
 * once its queue is empty. The pool is built on the first getThreadPool call with the poolSize
 * current at that moment, so setPoolSize must come before any request.
 */
package com.ec.service.async;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

public class BasicAsyncManager
    implements AsyncManager
{
    /**
     * A pooled worker that is started when constructed and sleeps until runTarget hands it work;
     * terminate ends its loop.
     */
    private final class AsyncThread extends Thread
    {

        /**
         * The notify wakes the wait in run. Null is refused because run treats a null target as a
         * wakeup with no work.
         */
        synchronized void runTarget(Runnable target)
        {
            if(target == null)
                throw new IllegalArgumentException();
            _target = target;
            notify();
        }

        /**
         * _running is set before super.start so the first check in run passes; a second start
         * throws IllegalStateException.
         */
        public synchronized void start()
        {
            if(_running)
            {
                throw new IllegalStateException();
            } else
            {
                _running = true;
                super.start();
            }
        }

        /**
         * After the wakeup, run finds no target, loops, sees _running false and returns.
         */
        synchronized void terminate()
        {
            _running = false;
            notify();
        }

        public void run()
        {
            while(true)
            {
                // Read outside the lock; the field is volatile so the write from terminate is seen
                // here.
                if(!_running)
                    return;
                Runnable target;
                synchronized(this)
                {
                    // wait until a target is handed over by runTarget
                    if(_target == null)
                    {
                        try
                        {
                            // wait releases the monitor so runTarget can enter and set _target;
                            // after an interrupt the loop starts over and rechecks _running.
                            wait();
                        }
                        catch(InterruptedException e)
                        {
                            continue;
                        }
                    }
                    // Taking and clearing the target under the lock makes each handed-over target
                    // run once.
                    target = _target;
                    _target = null;
                }
                // woken by terminate without a target
                if(target == null)
                    continue;
                try
                {
                    // Exceptions from the target are logged and do not end the worker.
                    target.run();
                }
                catch(Exception e)
                {
                    _logger.error("Error executing async request", e);
                }
                finally
                {
                    try
                    {
                        // In finally, so the thread goes back to the pool even when its target
                        // failed.
                        getThreadPool().returnObject(this);
                    }
                    catch(Exception e)
                    {
                        _logger.error("Error returning async thread to pool", e);
                    }
                }
            }
        }

        private Runnable _target;
        private volatile boolean _running;

        /**
         * Starting here means every object the pool creates is already waiting in run.
         */
        AsyncThread(ThreadGroup group, String name)
        {
            super(group, name);
            start();
        }
    }

    /**
     * Pool factory: new objects are running AsyncThreads sharing one thread group, and a dropped
     * object is terminated.
     */
    private class ThreadFactory extends BasePoolableObjectFactory
    {

        public Object makeObject()
            throws Exception
        {
            // Post-increment names the threads "thread-0", "thread-1" and so on.
            return new AsyncThread(_threadGroup, "thread-" + threadNum++);
        }

        public void destroyObject(Object obj)
        {
            // a thread the pool drops ends its loop
            ((AsyncThread) obj).terminate();
        }

        private final ThreadGroup _threadGroup;
        private int threadNum;

        private ThreadFactory()
        {
            _threadGroup = new ThreadGroup("tansun-async");
        }

    }

    /**
     * Holds targets that found no free pool thread and passes them back to asyncRequest from its
     * own thread, oldest first.
     */
    private final class QueueThread extends Thread
    {

        /**
         * Adds and starts under one lock; start does nothing while the thread runs. Once run has
         * finished, start on this Thread throws IllegalThreadStateException, which asyncRequest
         * catches.
         */
        synchronized void enqueue(Runnable target)
        {
            _queue.add(target);
            start();
        }

        public synchronized void start()
        {
            if(_running)
            {
                return;
            } else
            {
                _running = true;
                super.start();
            }
        }

        synchronized void terminate()
        {
            _running = false;
            notify();
        }

        public void run()
        {
            while(_running)
            {
                synchronized(this)
                {
                    // The empty check and the clearing of _running share the lock held by enqueue,
                    // so a job added at the same time is either seen here or finds _running false
                    // and triggers start.
                    if(_queue.isEmpty())
                    {
                        _running = false;
                        continue;
                    }
                }
                if(_running)
                {
                    try
                    {
                        // The job stays at the head until asyncRequest returns. While this thread
                        // is the manager's current queue and the pool is still exhausted,
                        // asyncRequest appends the job again, so removing the head copy moves it
                        // to the back.
                        Runnable job = (Runnable) _queue.peek();
                        if(job != null)
                        {
                            BasicAsyncManager.this.asyncRequest(job);
                            _queue.remove(job);
                        }
                    }
                    catch(Exception e)
                    {
                        _logger.info("Error executing async request from queue, wait 10seconds.", e);
                        try
                        {
                            wait(10000L);
                        }
                        catch(InterruptedException e1)
                        {
                        }
                    }
                }
            }
        }

        private ConcurrentLinkedQueue _queue;
        private volatile boolean _running;

        QueueThread(String name)
        {
            super(name);
            _queue = new ConcurrentLinkedQueue();
        }
    }


    /**
     * The pool is not built here but on the first getThreadPool call, which leaves room to call
     * setPoolSize first.
     */
    public BasicAsyncManager()
    {
        _factory = new ThreadFactory();
        queue = new QueueThread("AsyncManager's queue");
    }

    public void asyncRequest(Runnable target)
    {
        try
        {
            // With WHEN_EXHAUSTED_FAIL, borrowObject throws at once when poolSize threads are out
            // instead of blocking, which sends the target to the queue.
            AsyncThread thread = (AsyncThread)getThreadPool().borrowObject();
            if(_logger.isDebugEnabled())
                _logger.debug("Enqueuing request " + target + " on " + thread);
            thread.runTarget(target);
        }
        catch(Exception e)
        {
            _logger.info(e);
            try
            {
                // Throws IllegalThreadStateException when the queue thread has already finished,
                // since a Thread cannot start twice.
                queue.enqueue(target);
            }
            catch(IllegalThreadStateException ex)
            {
                // The queue thread ends once its queue is empty, and a thread cannot start twice.
                queue = new QueueThread("AsyncManager's queue");
                queue.enqueue(target);
            }
        }
    }

    public String getServiceName()
    {
        return SERVICE_NAME;
    }

    public int getPoolSize()
    {
        return poolSize;
    }

    public void setPoolSize(int poolSize)
    {
        this.poolSize = poolSize;
    }

    /**
     * Synchronized so concurrent first callers share one pool; poolSize is read only here, so
     * later setPoolSize calls do not resize it.
     */
    public synchronized ObjectPool getThreadPool()
    {
        if(_threadPool == null)
            _threadPool = new GenericObjectPool(_factory, poolSize, GenericObjectPool.WHEN_EXHAUSTED_FAIL, -1L);
        return _threadPool;
    }

    private static final Log _logger = LogFactory.getLog(BasicAsyncManager.class);
    private final PoolableObjectFactory _factory;
    private ObjectPool _threadPool;
    private QueueThread queue;
    private int poolSize;

}
