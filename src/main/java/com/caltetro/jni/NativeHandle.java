/*
 * Base for wrappers of native long handles: finalize calls the subclass release with the handle
 * unless it is -1, then runs Object.finalize.
 */
package com.caltetro.jni;

public abstract class  NativeHandle {
    private long handle =-1;
    public NativeHandle(long handle) {
        this.handle = handle;
    }

    public  long getHandle(){
        return  handle;
    }

    protected abstract void release(long handle);

    @Override
    protected void finalize() throws Throwable {

        if(handle!=-1){
            release(handle);//非JVM回收，需要手动调用
        }



        super.finalize();
    }
}
