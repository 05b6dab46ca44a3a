package com.telnevel.sdk;

/**
 * the callback interface for the SDK client to use.
 *
 */
public interface ICallBack<T> {

    /**
     * while the all the inner steps were done successfully, the onSuccess should be called on UI_THREAD asap.
     * @param obj
     */
    void onSuccess(T obj);

    /**
     * while the operation is aborted, this method should be called synchronously on UI_THREAD asap.
     *
     *
     * The ABORT could started from either the Client side or the Server side while certain half-success situation occurred in the inner steps.
     * 1) Client side, for example, when the user aborted the operation in the UI_THREAD, usually workflow will be aborted.
     * 2) Server side, such as the server response is not as expected, which indicates the interactions between the client and
     * the server losses the control.
     *
     */
    void onAbort();


    /**
     *
     * while the exception occurred during the processing of the inner processes, this method will be invoked synchronously on UI_THREAD asap
     * and all the further inner steps will be cancelled.
     *
     * The FAILURE could be started from either the Client or the Server
     * 1) Client side,such as the user aborted the operation in the UI_THREAD, usually workflow will be aborted.
     * 2) Server side, such as the server response is not as expected, which indicates the interactions between the client and
     * the server losses the control.
     *
     * @param t :the exception thrown from the internal processing.
     * @param errorCode : error code
     * @param msg : error msg
     */
    void onFailure(Throwable t, final int errorCode, final String msg);
}
