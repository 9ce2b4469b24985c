/*
 * Wraps a native filter library that turns raw ECG bytes into data objects, feeds them to an
 * analyser, a heart-rate calculator and a real-time disposer, and reads recorded ECG files. Each
 * native object comes back as a long and is wrapped in a NativeHandle subclass, whose release
 * calls the matching native free when the wrapper is finalized. EcgDataHandle links the parts:
 * allocEcgData and getFileData produce it, and getAnalyserResult, calculateHeartRate and
 * disposeRealTimeData consume it. The calculator's average, maximum and minimum are read on demand
 * through the getters.
 */
package com.caltetro.jni;

public class HKFilterUtils {

    static {
        // Loaded on first use of the class; a missing library makes class initialization fail.
        System.loadLibrary("hklib_hk_filter");
    }

    /**
     * Wraps one native ECG data object; finalization frees it through _release_ecg_data.
     */
    public static class EcgDataHandle  extends NativeHandle {

        public EcgDataHandle(long handle) {
            super(handle);
        }

        @Override
        protected void release(long handle) {
            _release_ecg_data(handle);
        }
    }

    /**
     * Finalization frees the calculator through _release_heart_rate_caculator.
     */
    public static class HeartRateCalculatorHandle  extends NativeHandle {

        public HeartRateCalculatorHandle(long handle) {
            super(handle);
        }

        @Override
        protected void release(long handle) {
            _release_heart_rate_caculator(handle);
        }
    }

    /**
     * Finalization frees the reader through _release_ecg_file_reader; closeFile is a separate
     * native call and leaves this wrapper in place.
     */
    public static class EcgFileReaderHandle  extends NativeHandle {

        public EcgFileReaderHandle(long handle) {
            super(handle);
        }

        @Override
        protected void release(long handle) {
            _release_ecg_file_reader(handle);
        }
    }

    /**
     * Finalization frees the disposer through _relrese_real_time_disposer.
     */
    public static class RealTimeDisposerHandle  extends NativeHandle {

        public RealTimeDisposerHandle(long handle) {
            super(handle);
        }

        @Override
        protected void release(long handle) {
            _relrese_real_time_disposer(handle);
        }
    }

    /**
     * Finalization frees the analyser through _release_ar_analyser.
     */
    public static class AnalyserHandle  extends NativeHandle {

        public AnalyserHandle(long handle) {
            super(handle);
        }

        @Override
        protected void release(long handle) {
            _release_ar_analyser(handle);
        }
    }

    //////////////////////////////////////////////////////////////////
    public static int calculateBaselineValue(byte lsb, byte msb){
        // Both parameters are bytes, so the compiler cannot catch a swapped lsb and msb; pass them
        // in the declared order.
        return _caculate_baseline_value(lsb,msb);
    }

    //////////////////////////////////////////////////////////////////
    public static AnalyserHandle allocArAnalyser( String path){
        // No check is made on the returned value before it is wrapped.
        long h = _alloc_ar_analyser(path);
        return new AnalyserHandle(h);
    }

    /**
     * Both wrappers must be non-null, or getHandle throws NullPointerException before the native
     * call.
     */
    public static int getAnalyserResult(AnalyserHandle analyser,EcgDataHandle data){
        return _get_analyser_result(analyser.getHandle(),data.getHandle());
    }


    //////////////////////////////////////////////////////////////////
    public static HeartRateCalculatorHandle allocHeartRateCalculator(
            onHeartRateCaculateListener listener ,int listener_interval){
        // A null listener short-circuits: nothing is allocated and null is returned. Later calls
        // such as getAvgHeartRate with that result then throw NullPointerException.
        if(listener ==null){
            return null;
        }else {
            long h = _alloc_heart_rate_caculator(listener,listener_interval);
            return new HeartRateCalculatorHandle(h);
        }
    }
    public static int getAvgHeartRate(HeartRateCalculatorHandle caculator){
        return _get_avg_heart_rate(caculator.getHandle());
    }
    public static int getMaxHeartRate(HeartRateCalculatorHandle caculator){
        return _get_max_heart_rate(caculator.getHandle());
    }
    public static int getMinHeartRate(HeartRateCalculatorHandle caculator){
        return _get_min_heart_rate(caculator.getHandle());
    }
    /**
     * Feeds one data block to the calculator and returns nothing; results are read back with the
     * getters above or through the listener given at allocation.
     */
    public static void calculateHeartRate(HeartRateCalculatorHandle caculator,EcgDataHandle raw){
        _caculate_heart_rate(caculator.getHandle(),raw.getHandle());
    }
    //////////////////////////////////////////////////////////////////
    public static EcgDataHandle allocEcgData(byte[] b){
        // Each call makes a new native object, so every byte block gets its own wrapper and is
        // freed separately on finalization.
        long h = _alloc_ecg_data(b);
        return new EcgDataHandle(h);
    }

    public static double[] getDisposedData(EcgDataHandle data){
        return _get_disposed_data(data.getHandle());
    }
    //////////////////////////////////////////////////////////////////
    public static EcgFileReaderHandle allocEcgFileReader(String path,int filterType){
        long h = _alloc_ecg_file_reader(path,filterType);
        return new EcgFileReaderHandle(h);
    }
    public static void closeFile(EcgFileReaderHandle file){
        _close_file(file.getHandle());
    }

    /**
     * index and length go to the native reader unchecked; the returned block is a new
     * EcgDataHandle that is freed on its own.
     */
    public  static   EcgDataHandle getFileData( EcgFileReaderHandle file ,int index , int length){
        long h = _get_file_data(file.getHandle(),index,length);
        return new EcgDataHandle(h);
    }
    public static int getFileSize(EcgFileReaderHandle handle){
       return  _get_file_size(handle.getHandle());
    }
    /**
     * offset is passed in the native index slot. filter picks the filtering for this call only,
     * separate from the filterType given to allocEcgFileReader.
     */
    public static  double[] getEcgFileDataWithFilter(EcgFileReaderHandle handle
            , int offset , int length ,int filter ){
        return _get_ecg_file_data_with_filter(handle.getHandle(),offset,length,filter);

    }


    //////////////////////////////////////////////////////////

    public static RealTimeDisposerHandle allocRealTimeDisposer(int filterType){
        // filterType is given only here; disposeRealTimeData takes no filter argument.
        long h = _alloc_real_time_disposer(filterType);
        return new RealTimeDisposerHandle(h);
    }

    public static  void disposeRealTimeData(RealTimeDisposerHandle disposer
            ,EcgDataHandle previous ,EcgDataHandle current,EcgDataHandle next, int baseline){
        // All four handles must be non-null. The native call takes them in the order previous,
        // current, next, so keep current in the middle slot.
        _dispose_real_time_data(disposer.getHandle(),previous.getHandle(),current.getHandle(),next.getHandle()
                ,baseline);
    }

    /////////////////////////////////////////////////////////

    protected static native int _caculate_baseline_value(byte lsb, byte msb);
    //1.AR分析
    protected static native long _alloc_ar_analyser( String path );
    protected static native int _get_analyser_result(long analyser,long data);
    protected static native void _release_ar_analyser(long analyser);

    //2.心率计算
    protected static native long _alloc_heart_rate_caculator(onHeartRateCaculateListener listener,int listener_interval);
    protected static native int _get_avg_heart_rate(long caculator);
    protected static native int _get_max_heart_rate(long caculator);
    protected static native int _get_min_heart_rate(long caculator);
    protected static native void _caculate_heart_rate(long caculator , long data);
    protected static native void _release_heart_rate_caculator(long caculator);

    //3.ECG数据处理
    protected static native long _alloc_ecg_data(byte[] data);
    protected static native  double[] _get_disposed_data( long data);
    protected static native  void _release_ecg_data(long data);


    //4.ECG文件读取

    protected static native long _alloc_ecg_file_reader(String path,int filterType);
    protected static native void _close_file(long reader);
    protected  static native long _get_file_data(long reader ,int index , int length);
    protected static native int _get_file_size(long reader) ;
    protected static native double[] _get_ecg_file_data_with_filter(long reader ,int index , int length ,int filter);
    protected static native void _release_ecg_file_reader(long reader);


    ///5 实时处理
    protected static native long _alloc_real_time_disposer(int filterType);
    protected static native void _dispose_real_time_data(long disposer,long previous,long current ,long next,int baseline);
    protected static native void _relrese_real_time_disposer(long disposer);
}
