/*
 * Abstract listener whose onComplete receives a finished request's result and error text.
 */
package com.brivivex.meotalk.Net;

public abstract class INetCallBack {
    public abstract void onComplete(Object result, String errString);
}
