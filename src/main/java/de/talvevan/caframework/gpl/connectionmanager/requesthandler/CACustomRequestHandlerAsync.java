package de.talvevan.caframework.gpl.connectionmanager.requesthandler;

import android.content.Context;

import de.talvevan.caframework.CAServerConnectionConfig;
import de.talvevan.caframework.LibraryInterface;

import java.util.Collection;
import java.util.LinkedList;

import timber.log.Timber;

/**
 * Runs requests off the caller's thread. In serial mode one worker drains a shared queue in order.
 * In full-async mode each added request starts its own thread. Listeners are called on the worker
 * thread.
 */
public class CACustomRequestHandlerAsync {
    private final CACustomRequestHandler mRequestHandler;
    private final LibraryInterface mLibraryInterface;

    private RequestsHandlerThread mRequestsHandlerThread;
    private final Object mRequestsLock = new Object();
    private final LinkedList<RequestDataHolder> mRequestsQueue = new LinkedList<>();
    private final boolean mFullAsync;

    private static class RequestDataHolder {
        private final CARequest mRequest;
        private final OnCARequestResultListener mOnRequestResultListener;

        RequestDataHolder(CARequest request, OnCARequestResultListener onRequestResultListener) {
            mRequest = request;
            mOnRequestResultListener = onRequestResultListener;
        }

        CARequest getRequest() {
            return mRequest;
        }

        OnCARequestResultListener getRequestResultListener() {
            return mOnRequestResultListener;
        }
    }

    /**
     * Construct an asynchronous request handler
     *
     * @param libraryInterface the interface to the library
     * @param serverConnectionConfig the connection config
     * @param fullAsync indicate if each request is running in his own thread or all requests in one thread
     * @param context the context
     */
    public CACustomRequestHandlerAsync(LibraryInterface libraryInterface, CAServerConnectionConfig serverConnectionConfig,
                                       boolean fullAsync, Context context) {
        super();

        mRequestHandler = new CACustomRequestHandler(serverConnectionConfig, context);
        mLibraryInterface = libraryInterface;
        mFullAsync = fullAsync;
    }

    /**
     * create the runnable which holds the request handling
     *
     * @return the configures runnable
     */
    private Runnable getRequestExecutionRunnable() {
        // Takes exactly one request from the head of the queue. In full-async mode that head need
        // not be the request whose add started this thread. An empty queue makes this a no-op.
        return () -> {
            Timber.v("getRequestExecutionRunnable(): run()");
            CARequest request;
            CAResponse response = null;
            OnCARequestResultListener resultListener;
            RequestDataHolder requestDataHolder = null;

            synchronized (mRequestsLock) {
                if (!mRequestsQueue.isEmpty()) {
                    requestDataHolder = mRequestsQueue.removeFirst();
                }
            }

            if (requestDataHolder != null) {
                resultListener = requestDataHolder.getRequestResultListener();

                request = requestDataHolder.getRequest();

                // Only requests not yet canceled are executed. A canceled one leaves the response
                // null, and its listener gets that null.
                if(request.isNotCanceled()) {
                    response = mRequestHandler.handleRequest(request);

                    // A request without a listener is still executed, but its result is dropped.
                    if(resultListener == null){
                        return;
                    }
                }
                else if(resultListener == null){
                    return;
                }

                resultListener.onRequestResultReady(request, response);
            }
        };
    }

    /**
     * general add of a request into the queues
     *
     * @param insertFirst should the request be placed in the front of the queue
     * @param request the request to add
     * @param listener the listener for the result
     */
    private void putRequest(boolean insertFirst, CARequest request, OnCARequestResultListener listener) {
        // A null request is ignored and starts no thread.
        if (request != null) {
            // The request is queued before a thread starts, so the runnable always finds an entry
            // for this call.
            synchronized (mRequestsLock) {
                if (insertFirst) {
                    mRequestsQueue.addFirst(new RequestDataHolder(request, listener));
                } else {
                    mRequestsQueue.addLast(new RequestDataHolder(request, listener));
                }
            }

            Thread th;
            if (mFullAsync) {
                th = new Thread(getRequestExecutionRunnable());
            } else {
                // A serial worker that is still running will pick up the new entry itself, so no
                // second thread is started.
                if (mRequestsHandlerThread != null && !mRequestsHandlerThread.isFinished()) {
                    return;
                }

                // The field keeps the new worker so later calls can tell whether it is still
                // draining.
                th = mRequestsHandlerThread = new RequestsHandlerThread();
            }

            th.start();
        }
    }

    /**
     * Add request to queue and preserve the list order.
     *
     * @param request the request
     * @param onRequestResultListener the response listener
     */
    public void addRequest(CARequest request, OnCARequestResultListener onRequestResultListener) {
        putRequest(false, request, onRequestResultListener);
    }

    /**
     * add the given request to the front of the queue.
     *
     * @param request the request
     * @param onRequestResultListener the response listener
     */
    public void insertRequest(CARequest request, OnCARequestResultListener onRequestResultListener) {
        putRequest(true, request, onRequestResultListener);
    }

    /**
     * Cancels all queued requests and notifies their listeners with a null response.
     */
    public void cancelAllRequests() {
        Timber.v("cancelAllRequests()");
        Collection<RequestDataHolder> canceledRequestHolders;

        synchronized (mRequestsLock) {
            // The queue is copied and cleared under the lock, so listeners are called without
            // holding it.
            canceledRequestHolders = new LinkedList<>(mRequestsQueue);
            mRequestsQueue.clear();
        }

        CARequest request;
        OnCARequestResultListener resultListener;

        for (RequestDataHolder requestDataHolder : canceledRequestHolders) {
            request = requestDataHolder.getRequest();
            request.cancel();
            resultListener = requestDataHolder.getRequestResultListener();

            if (resultListener != null) {
                resultListener.onRequestResultReady(request, null);
            }
        }
    }

    /**
     * the requests processing thread
     */
    class RequestsHandlerThread extends Thread {
        private boolean mIsFinished = false;

        synchronized boolean isFinished() {
            return mIsFinished;
        }

        @Override
        public void run() {
            while (!isFinished()) {
                getRequestExecutionRunnable().run();
                synchronized (mRequestsLock) {
                    // The queue is checked under the queue lock after each request. A worker
                    // marked finished is never restarted; the next put creates a new one.
                    setFinished(mRequestsQueue.isEmpty());
                }
            }
        }

        synchronized void setFinished(boolean isFinished) {
            mIsFinished = isFinished;
        }
    }
}
