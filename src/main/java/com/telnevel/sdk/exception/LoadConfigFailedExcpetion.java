/*
 * TelneVelException subtype built from a message alone, with no cause attached.
 */
package com.telnevel.sdk.exception;

import com.telnevel.sdk.TelneVelException;

public class LoadConfigFailedExcpetion extends TelneVelException {

    public LoadConfigFailedExcpetion(String msg){
        super(msg);
    }
}
