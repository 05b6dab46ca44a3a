/*
 * Carries the outcome of an SDK call back to the client: an integer status code, a message, a
 * string payload and an optional object. Success depends only on the status code being zero.
 */
package com.telnevel.sdk;

/**
 * the general result returned to
 * the client after the method calling in the sdk.
 */
public class CallBackResult {

    /**
     * 失败标识
     */
    public static final int FAILURE=-1;
    /**
     * 成功标识
     */
    public static final int SUCCESS=0;


    /**
     * The status code, the payload and the object are set by the constructors. Afterwards only the
     * message and the object can be changed, through their setters.
     */
    int statusCode;
    String statusMessage;
    String data;
    Object obj;

    public CallBackResult(int statusCode, String statusMessage,
                          String data) {
        // Delegates with a null object, so getObj returns null until setObj is called.
        this(statusCode,statusMessage,data,null);
    }

    public CallBackResult(int statusCode, String statusMessage,
                          String data, Object obj) {
        super();
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.data = data;
        this.obj = obj;

    }

    public boolean isSuccess(){
        // Compares with the literal 0, the value of SUCCESS.
        return statusCode==0;
    }

    /**
     * 是否失败
     */
    public boolean isFailure(){
        // This is the plain negation of isSuccess, so any nonzero code counts as failure,
        // including codes other than FAILURE such as 5.
        return !isSuccess();
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public  void setStatusMessage(String msg){
        this.statusMessage=msg;
    }

    public String getData() {
        return data;
    }

    public Object getObj() {
        return obj;
    }

    public void setObj(Object obj){
        this.obj=obj;
    }

    @Override
    public String toString() {
        // The class name comes first, then every field, so an absent payload prints as data=null.
        return (new StringBuilder())
                .append(getClass())
                .append(":")
                .append("{statusCode=").append(statusCode)
                .append(",statusMessage=").append(statusMessage)
                .append(",data=").append(data)
                .append(",obj=").append(obj)
                .append("}")
                .toString();
    }

}
