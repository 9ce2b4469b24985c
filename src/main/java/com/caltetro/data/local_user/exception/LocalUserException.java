/*
 * Checked exception with no message and no cause; callers must catch or declare it.
 */
package com.caltetro.data.local_user.exception;

public class LocalUserException extends Exception{

    public LocalUserException(){
	super();
    }
}
