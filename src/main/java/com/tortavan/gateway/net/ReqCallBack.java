/*
 * Reports a request's outcome: typed result, failure message, or exception.
 */
package com.tortavan.gateway.net;

public interface ReqCallBack<T> {
    void onReqSuccess(T result);
    void onReqFailed(String errorMsg);
    void onReqError(Exception e);
}
