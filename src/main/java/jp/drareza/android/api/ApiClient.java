package jp.drareza.android.api;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.drareza.android.net.OfflineQueueDatabase;
import jp.drareza.android.net.QueueSenderTask;
import jp.drareza.android.net.RequestBuilder;
import jp.drareza.android.net.RequestRetryTask;

/**
 * Entry point for API calls. Requests go through a persistent offline queue unless a listener asks
 * for a direct send.
 */
public final class ApiClient {

    private ExecutorService executor;

    private RequestBuilder requestBuilder;

    private OfflineQueueDatabase requestQueue;

    private Context context;

    /**
     * ApiClient constructor
     * @param context Context
     * @param requestBuilder RequestBuilder
     */
    public ApiClient(Context context, RequestBuilder requestBuilder) {
        this.requestBuilder = requestBuilder;
        this.context = context;
        this.requestQueue = new OfflineQueueDatabase(context, requestBuilder);
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Recreated lazily after shutdown, so send() still works after cancel().
     */
    private synchronized ExecutorService getExecutor() {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    /**
     * Queues the request and sends the queue when online and a user id is stored
     * @param request
     */
    public void send(ApiRequest request) {
        // A null request skips enqueueing and only starts a sender for what is already queued.
        if (request != null) {
            requestQueue.enqueue(request);
        }

        // The request is stored before this check, so an offline request stays queued for
        // flushPending().
        if (!ApiUtils.isNetworkConnected(context)) return;

        AppPreferences preferences = new AppPreferences(context);
        // With no user id the queue is kept but not sent.
        if (preferences.getUserId().isEmpty()) return;

        getExecutor().execute(new QueueSenderTask(this.requestQueue));
    }

    public void flushPending() {
        if (!ApiUtils.isNetworkConnected(context)) return;

        long count = requestQueue.countPending();
        // Nothing to enqueue here, so send(null) only starts the sender.
        if (count > 0L) send(null);
    }

    /**
     * Sends a single request on a new thread and reports to the listener;
     * without a listener the request is queued
     * @param request Request object
     * @param listener ApiResponseHandler
     */
    public void sendWithListener(ApiRequest request, ApiResponseHandler listener) {

        if (listener != null) {
            // A fresh executor per call, independent of the queue's executor.
            ExecutorService executor = Executors.newSingleThreadExecutor();

            // the queue builds its requests with the same builder under this lock
            synchronized (requestQueue.lock) {
                // Every builder field is reset, so nothing from a previous request carries over.
                requestBuilder.setRetryCount(0);
                requestBuilder.setPath(request.getPath());
                requestBuilder.setMethod(request.getMethod());
                requestBuilder.setHeaders(request.headers);
                requestBuilder.setBody(request.getPayload());
                requestBuilder.setQueueId(0);

                executor.execute(new RequestRetryTask(requestBuilder.createRequest(listener)));
            }
            // shutdown() lets the submitted task finish, then the thread ends.
            executor.shutdown();

        } else {
            this.send(request);
        }
    }

    /**
     * Schedules cleanup of the request queue and shuts down the executor.
     */
    public void cancel() {
        requestQueue.scheduleCleanup();
        shutdownExecutor();
    }

    private void shutdownExecutor() {
        try {
            if (executor != null && !executor.isShutdown()) executor.shutdown();
        }
        catch(Exception e) {
            // ignore
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            super.finalize();
        } finally {
            try {
                this.requestQueue.close();
            } catch(Exception e) {
                // ignore
            }

            shutdownExecutor();
            this.requestQueue = null;
            this.requestBuilder = null;
            this.context = null;
        }
    }
}
