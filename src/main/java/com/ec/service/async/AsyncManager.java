package com.ec.service.async;

import java.io.Serializable;

public interface AsyncManager {
    /**
     * The name returned by BasicAsyncManager.getServiceName().
     */
    String SERVICE_NAME = "AsyncManager";

    /**
     * Make an asynchronous request.
     */
    public void asyncRequest(Runnable target);

    /**
     * Represents a runnable that can be queued for the
     * {@link AsyncManager} to execute.
     */
    public interface AsyncRequest extends Runnable, Serializable {
    }
}
