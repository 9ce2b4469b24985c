/*
 * Bridges Java to a native protocol library: bytes are fed to parseData one at a time, and each
 * call returns null, throws, or yields a handle to a parsed packet. A packet handle can be queried
 * for its type, ECG bytes and baseline bytes. It can also be written to a file storer, which is
 * opened with initFileStorer and closed with closeStorerFile. Native objects are held as long
 * handles inside NativeHandle subclasses, whose release hooks free them when the wrapper is
 * finalized.
 */
package com.caltetro.jni;

import com.caltetro.realtime.WalkScopeDataCounter;

import java.io.OutputStream;

public class HKECGProtocalUtils {
    static {
        // Runs when the class is first used; if the library cannot be found, class initialization
        // fails and no method here can be called.
        System.loadLibrary("hklib_protocal");
    }



    /**
     * Thrown only by parseData, when the native parser returns -2; it carries no message.
     */
    public static class EcgParseException extends  Exception{

    }

    public static class EcgParsedPacketHandle  extends NativeHandle {

        public EcgParsedPacketHandle(long handle) {
            super(handle);
        }

        @Override
        protected void release(long handle) {
            releaseDataObj(handle);
        }
    }

    public static class EcgStorerHandle  extends NativeHandle {

        public EcgStorerHandle(long handle) {
            super(handle);
        }

        @Override
        protected void release(long handle) {
            releaseStorer(handle);
        }
    }


    //////////////数据解析///////////////
    public static EcgParsedPacketHandle parseData(byte data) throws EcgParseException {
        // -1 gives null, -2 throws, and any other value is wrapped; for example, a return of 5
        // becomes a handle holding 5. Callers must check for null before using the result.
        long handle = _parse_data(data);

        if(handle ==-1){
            return null;
        }else if(handle == -2){
            throw new EcgParseException();
        }else{
            return new EcgParsedPacketHandle(handle);
        }
    }

    public static int getDataType(EcgParsedPacketHandle handle){
        return _get_data_type(handle.getHandle());
    }


    //////////////数据存储/////////////////

    public static EcgStorerHandle initFileStorer(String path){
        // Unlike parseData, the returned value is wrapped without any check.
        long handle =  _init_file_storer(path);
        return new EcgStorerHandle(handle);
    }
    public static void writeDataToStorer(EcgStorerHandle storer,EcgParsedPacketHandle data){
        _write_data_to_file_storer(storer.getHandle(),
                data.getHandle());
    }
    public static void closeStorerFile(EcgStorerHandle storer){
        _close_storer_file(storer.getHandle());
    }



    /////////////////封包发送////////////////
    public static void setSender(OutputStream sender){
        _setSender(sender);
    }


    ///////////////JNI外部接口声明/////////////
    
    //数据解析
    protected static native long _parse_data(byte data);
    protected static native int _get_data_type(long handle);
    protected static native void _realse_data_obj(long handle);
    protected  static native void _init_parser(WalkScopeDataCounter counter);
    protected static native byte[] _get_ecg_data(long handle);
    protected static native byte[] _get_baseline_data(long handle);

    //数据存储
    protected static native long _init_file_storer(String path);
    protected static native void _write_data_to_file_storer(long storer,long data);
    protected static native void _close_storer_file(long storer);
    protected  static native void _release_storer(long handle);

    //封包发送
    protected static native void _setSender(OutputStream sender);


    protected static void releaseDataObj(long handle) {
        _realse_data_obj(handle);
    }

    protected static void releaseStorer(long handle){
        _release_storer(handle);
    }


    public static void initParser(WalkScopeDataCounter counter){
        _init_parser(counter);
    }

    public static byte[] getEcgData(EcgParsedPacketHandle handle){
        return _get_ecg_data(handle.getHandle());
    }

    public static byte[] getBaselineData(EcgParsedPacketHandle handle){
        return _get_baseline_data(handle.getHandle());
    }
}
