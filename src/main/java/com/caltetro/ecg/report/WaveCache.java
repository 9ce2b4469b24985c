/*
 * Serves ECG samples from a recorded file in ten-second windows, loading missing windows in the
 * background into a bounded in-memory cache. The constructor checks the path, opens a reader, and
 * derives totalSeconds and the window counts from the byte size, reporting through Listener.
 * getSegment returns a cached window, or queues its index and starts a LoadTask. The task drains
 * the queue on the executor, stores filtered data and broadcasts an intent so views can redraw and
 * ask again. getWindow cuts one second out of a window, together with the sample before it. The
 * pendingIndexes monitor guards cache, pendingIndexes and loadedIndexes together.
 */
package com.caltetro.ecg.report;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.caltetro.arrhythmia.FilterResult;
import com.caltetro.data.local_record.type.EcgRecordInfoType;
import com.caltetro.filemanager.util.FileUtils;
import com.caltetro.jni.HKFilterUtils;
import com.caltetro.myheart.AppConfig;
import com.caltetro.myheart.ExportSettings;
import com.caltetro.navigation.BaseTask;

import java.util.LinkedList;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class WaveCache {

    protected static final boolean debug = AppConfig.DEBUG;
    /**
     * Up to 20 threads, but startLoading submits a LoadTask only while none is running.
     */
    protected ExecutorService executor;
    /**
     * 10秒窗数据缓存
     **/
    SparseArray<double[]> cache;
    /**
     * 缓存是否正在加载数据
     **/
    protected boolean loading;
    /**
     * 加载任务缓存
     **/
    protected LinkedList<Integer> pendingIndexes;
    /**
     * 已经加载 的区块索引
     */
    protected TreeSet<Integer> loadedIndexes;
    /**
     * 生命周期Context
     **/
    protected Context context;
    /**
     * 数据源大小
     **/
    int fileSize;
    /**
     * 波形采样率
     **/
    int samplesPerSecond;
    /**
     * 回调接口
     **/
    Listener listener;
    /**
     * 数据总秒数
     **/
    float totalSeconds;
    /**
     * 数据文件路径
     **/
    String filePath;
    /**
     * 十秒窗个数
     **/
    int tenSecondCount;
    /**
     * 定义绘制通道
     */
    int channel;

    int oneSecondCount;
    /**
     * Opened by openFile; it stays null when the path check fails or allocation returns null, and
     * release closes it.
     */
    HKFilterUtils.EcgFileReaderHandle fileHandle;


    public WaveCache(Context context, String filePath, int samplesPerSecond, int channel, Listener listener) {
        this.executor = Executors.newFixedThreadPool(20);
        this.filePath = filePath;
        this.samplesPerSecond = samplesPerSecond;
        this.cache = new SparseArray<double[]>();
        this.loadedIndexes = new TreeSet<Integer>();
        this.pendingIndexes = new LinkedList<Integer>();
        this.loading = false;
        this.context = context;
        this.fileSize = 0;
        this.channel = channel;
        this.listener = listener;
        // Runs after listener is assigned, because checkPath may call onInvalidPath. For an
        // invalid path fileHandle stays null and every count stays 0, so getSegment returns null
        // for every area from 0 up.
        if (checkPath(filePath)) {
            openFile(filePath);
        }

    }

    /**
     * Rounds a positive quotient up: 95.5 / 10 gives 9 with remainder 5.5, so 10, while 100 / 10
     * gives exactly 10.
     */
    private int ceilDivide(float dividend, int divisor) {
        int quotient = (int) (dividend / divisor);
        float remainder = dividend - ((float) (divisor * quotient));
        if (remainder != 0f) {
            quotient += 1;
        }
        return quotient;
    }

    /**
     * 获取指定区域指定长度的滤波后波形数据.
     *
     * @param context
     * @param recordInfo   记录信息, 提供文件路径和通道
     * @param start        起始位置
     * @param leadLength   长度
     * @param sampleFactor 采样率因子.
     * @return 过滤过的数据, 文件无效时为null
     */
    public static double[] loadFilteredSamples(Context context, EcgRecordInfoType recordInfo, int start, int leadLength, int sampleFactor) {
        String recordPath = recordInfo.contentFilePath;
        if (!FileUtils.isFileNotEmpty(recordPath)) {
            return null;
        }
        // Opens its own reader, separate from fileHandle, and closes it after a single read, so no
        // WaveCache instance is needed.
        HKFilterUtils.EcgFileReaderHandle fileReader = HKFilterUtils.allocEcgFileReader(recordPath, ExportSettings.getEcgFlitterType(context));
        // Multiplication binds tighter than the shift, so each position is (value * sampleFactor)
        // doubled: start 100 with factor 500 reads from 100000.
        double[] filteredSamples = HKFilterUtils.getEcgFileDataWithFilter(fileReader, start * sampleFactor << 1, leadLength * sampleFactor << 1, recordInfo.isFlitter);
        HKFilterUtils.closeFile(fileReader);
        return filteredSamples;
    }

    /**
     * 秒转换为样本数.
     */
    protected int toSample(int second) {
        return second * samplesPerSecond;
    }

    protected int startSample(int sample, int area) {
        // Gives the offset of sample inside area's window, clamped at 0: at 500 per second, sample
        // 12500 in area 2 gives 12500 - 10000 = 2500.
        int offset = sample - area * samplesPerSecond * WindowSize.TEN_SECOND.getSeconds();
        if (offset < 0) {
            offset = 0;
        }
        return offset;
    }

    /**
     * 只负责取十秒窗长度的波形.
     *
     * @param area 区域
     * @return 十秒窗波形
     */
    protected Segment getSegment(int area, boolean fetch) {
        // Any area at or past tenSecondCount returns null without queuing anything.
        if ((area + 1) > tenSecondCount) {
            return null;
        }
        double[] samples;
        synchronized (pendingIndexes) {
            samples = cache.get(area);
        }
        if (samples != null) {
            // Wraps the cached array itself, not a copy, in a fresh Segment, so getWindow can
            // change offset and length without affecting other callers.
            Segment out = new Segment();
            out.samples = samples;
            out.offset = 0;
            out.length = samples.length;
            return out;
        }
        synchronized (pendingIndexes) {
            // An area already queued, or already in loadedIndexes, is not queued twice; LoadTask
            // marks an area there as soon as it takes it. addFirst makes the latest request load
            // next. With fetch false nothing is queued or started.
            if (!pendingIndexes.contains(area) && !loadedIndexes.contains(area) && fetch) {
                pendingIndexes.addFirst(area);
            }
            if (fetch) {
                startLoading();
            }
        }
        return null;
    }

    /**
     * 按窗类型获取波形段.
     **/
    public Segment getSegmentForSpan(WindowSize span, int area, boolean fetch) {
        // For TEN_SECOND, area counts ten-second windows; for ONE_SECOND it counts seconds. A null
        // span gives null.
        if (span == WindowSize.TEN_SECOND) {
            return getSegment(area, fetch);
        } else if (span == WindowSize.ONE_SECOND) {
            return getWindow(area, fetch);
        }
        return null;
    }

    /**
     * 读取数据源大小(字节)
     */
    protected void readFileSize() {
        // Size is in bytes; computeTotalSeconds counts two bytes per sample.
        fileSize = HKFilterUtils.getFileSize(fileHandle);
    }

    /**
     * @return true 如果文件路径有效. false 如果文件路径无效
     */
    protected boolean checkPath(String path) {
        // Returns false, and tells the listener when one is set, whenever FileUtils.isFileNotEmpty
        // fails.
        if (!FileUtils.isFileNotEmpty(path)) {
            if (listener != null) {
                listener.onInvalidPath();
            }
            return false;
        }
        return true;
    }

    /**
     * 给定样本点, 计算其所属的10秒窗区域.
     */
    protected int segmentOf(int sample) {
        // Integer division truncates toward zero: at 500 per second, samples 0 to 4999 are area 0,
        // 5000 is area 1, and -1 is also area 0.
        return sample / (samplesPerSecond * WindowSize.TEN_SECOND.getSeconds());
    }

    /**
     * 取一秒窗长度的波形, 并带上前一个样本的值作为边界值.
     *
     * @param index 秒坐标
     * @param fetch 数据未缓存时是否加载
     * @return 一秒窗波形, 数据不足时为null
     **/
    protected Segment getWindow(int index, boolean fetch) {
        int sample = toSample(index);
        int currSegment = segmentOf(sample);
        Segment segment = getSegment(currSegment, fetch);
        if (segment == null) {
            return null;
        }
        // Worked example at 500 per second, index 12: sample 6000, area 1, currStart 1000. If the
        // window holds 5000 samples, availForSecond is 4000, so the slice is 500 samples from
        // offset 1000.
        int currStart = startSample(sample, currSegment);
        int availForSecond = segment.length - currStart;
        int availForWindow = Math.min(availForSecond, samplesPerSecond);
        if (segment.length - currStart < availForWindow) {
            return null;
        }
        // A final window shorter than currStart leaves nothing for this second, so the method
        // returns null.
        if (availForSecond > 0) {
            segment.offset = currStart;
            segment.length = availForWindow;
            // The boundary is the sample just before this second: for index 12 it is sample 5999,
            // at position 999 of the same window. For index 0, sample -1 maps to area 0 with a
            // start clamped to 0, so the first sample is its own boundary.
            int lastSample = sample - 1;
            int lastSegment = segmentOf(lastSample);
            int lastStart = startSample(lastSample, lastSegment);
            double boundaryValue = 0;
            if (lastSegment == currSegment) {
                boundaryValue = segment.samples[lastStart];
            } else {
                double[] lastData;
                synchronized (pendingIndexes) {
                    lastData = cache.get(lastSegment);
                }
                // Index 10 starts a window, so its boundary, sample 4999, lives in area 0. If that
                // window is not cached or is too short, it is requested and null is returned until
                // a later call.
                if (lastData == null || lastStart >= lastData.length) {
                    getSegment(lastSegment, true);
                    return null;
                }
                boundaryValue = lastData[lastStart];
            }
            segment.boundaryValue = boundaryValue;
            return segment;
        }
        return null;
    }

    /**
     * 计算数据总秒数
     */
    protected void computeTotalSeconds() {
        // Bytes per second are samplesPerSecond doubled: 1,000,000 bytes at 500 per second give
        // 1000 s, hence 100 ten-second windows and 1000 one-second ones.
        this.totalSeconds = (float) (fileSize) / (samplesPerSecond << 1);
    }

    /**
     * 打开数据文件
     */
    protected void openFile(String path) {
        // The size must be read before totalSeconds, and totalSeconds before the counts. The
        // listener hears nothing if the handle is null.
        fileHandle = HKFilterUtils.allocEcgFileReader(path, ExportSettings.getEcgFlitterType(context));
        if (fileHandle != null) {
            readFileSize();
            computeTotalSeconds();
            updateOneSecondCount();
            updateTenSecondCount();
            if (listener != null) {
                listener.onTotalSecondsReady(totalSeconds);
            }
        }
    }

    /**
     * 读取滤波器结果
     */
    public FilterResult readFilterResult(int startAt, int span) {
        float offsetX = computeOffsetX(startAt, span);
        FilterResult result = new FilterResult();
        int pivot = (int) offsetX;
        // Offsets are bytes (2 per sample): 500 samples per second, offsetX 20 and span 10 start
        // at 20000 and read 10000.
        result.data = HKFilterUtils.getFileData(this.fileHandle, (int) (offsetX * (samplesPerSecond << 1)), ((samplesPerSecond << 1) * span));
        result.offset = pivot;
        // offset is offsetX truncated, e.g. 44.5 gives 44. length is the end second, offsetX +
        // span truncated, e.g. 54.5 gives 54, not a sample count.
        result.length = (int) (offsetX + span);
        return result;
    }

    /**
     * Centres the window on the segment and clamps it at both ends. With totalSeconds 100 and
     * window 10: segment 3 gives 0, 50 gives 45, 98 gives 90. A file shorter than the window
     * always gives 0.
     */
    public float computeOffsetX(int segment, int windowSize) {
        // The shift halves and truncates, so window 11 gives halfWindow 5.
        int halfWindow = windowSize >> 1;
        float offsetX = 0f;
        if (!(totalSeconds < windowSize) && segment > halfWindow) {
            // 在末尾向前移动
            if ((totalSeconds - segment) <= halfWindow) {
                offsetX = totalSeconds - windowSize;
            } else {// 移动
                offsetX = segment - halfWindow;
            }
        } else {// 起始部分
            offsetX = 0;
        }
        return offsetX;
    }

    /**
     * 更新窗范围
     */
    protected void updateTenSecondCount() {
        // totalSeconds 95.5 gives 10 windows, the last one partial.
        tenSecondCount = ceilDivide(totalSeconds, WindowSize.TEN_SECOND.getSeconds());
    }

    protected void updateOneSecondCount() {
        oneSecondCount = ceilDivide(totalSeconds, WindowSize.ONE_SECOND.getSeconds());
    }

    public int getTenSecondCount() {
        return tenSecondCount;
    }

    public int getOneSecondCount() {
        return oneSecondCount;
    }

    public void startLoading() {
        // getSegment calls this under the pendingIndexes lock. The loading flag keeps one LoadTask
        // at a time, and LoadTask clears it under the same lock once the queue is empty.
        if (!loading) {
            loading = true;
            executor.execute(new LoadTask(context, channel));
        }
    }

    public void release() {
        // The loader takes no more areas and its threads end; the file is closed only once a
        // running load has finished with it.
        executor.shutdown();
        synchronized (pendingIndexes) {
            pendingIndexes.clear();
        }
        try {
            // Waits at most 10 seconds; if the wait is interrupted the thread's flag is restored
            // and the file is still closed.
            executor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (fileHandle != null) {
            HKFilterUtils.closeFile(fileHandle);
        }
        clearCache();
    }

    protected void clearCache() {
        synchronized (pendingIndexes) {
            cache.clear();
        }
    }

    /**
     * 波形段
     */
    public class Segment {
        /**
         * samples is the whole ten-second array; offset and length select the part a caller should
         * draw.
         */
        public double[] samples;
        /**
         * 前一个样本的值, 作为边界值
         **/
        public double boundaryValue;
        /**
         * 第一个样本与其父窗起始样本的偏移个数
         **/
        public int offset;
        /**
         * 样本集的长度
         **/
        public int length;
    }

    /**
     * 定义波形窗的显示区域
     */
    public enum WindowSize {

        /**
         * getSeconds is the divisor for the window counts and the span of one window.
         */
        TEN_SECOND(10), ONE_SECOND(1);
        private int seconds;

        WindowSize(int seconds) {
            this.seconds = seconds;
        }

        public int getSeconds() {
            return this.seconds;
        }

    }

    /**
     * 异步加载十秒窗数据.
     */
    protected class LoadTask extends BaseTask {

        int channel;

        public LoadTask(Context context, int channel) {
            this.context = context;
            this.channel = channel;
        }

        @Override
        protected void execute() {
            // Bytes per ten-second window: 500 per second gives 10000, so area 3 starts at byte
            // 30000.
            int leadLength = (samplesPerSecond << 1) * WindowSize.TEN_SECOND.getSeconds();
            double[] data;
            Integer next = 0;
            while (true) {
                synchronized (pendingIndexes) {
                    if (pendingIndexes.isEmpty()) {
                        loading = false;
                        break;
                    }
                    // Taking an area and marking it loaded happen in one locked step, so
                    // getSegment cannot queue it again while it is being read.
                    next = pendingIndexes.poll();
                    loadedIndexes.add(next);
                }
                // The read runs outside the lock, so callers of getSegment are not held up by file
                // access.
                data = HKFilterUtils.getEcgFileDataWithFilter(fileHandle, (next * leadLength), leadLength, channel);
                synchronized (pendingIndexes) {
                    pendingIndexes.remove(next);
                    // Past 32 cached windows the lowest loaded area, or the highest when next is the
                    // lowest (scrolling back), leaves both cache and loadedIndexes, so that area can
                    // be requested again.
                    if (cache.size() > 32) {
                        int evicted = next > loadedIndexes.first() ? loadedIndexes.first() : loadedIndexes.last();
                        cache.remove(evicted);
                        loadedIndexes.remove(evicted);
                    }
                    // The size check comes before the put, so with 33 windows cached one is
                    // dropped before the new one goes in. Adding next again keeps it marked even
                    // when the eviction chose it.
                    cache.put(next, data);
                    loadedIndexes.add(next);
                }
                // 刷新
                Intent intent = new Intent("com.caltetro.action.read_static_file_data_finish");
                // One broadcast goes out per loaded window, and one more after the queue is empty.
                context.sendBroadcast(intent);
            }
            Intent intent = new Intent("com.caltetro.action.read_static_file_data_finish");
            context.sendBroadcast(intent);
        }

    }

    public interface Listener {
        /**
         * Both callbacks can fire inside the constructor, on the thread that builds the WaveCache.
         */
        void onInvalidPath();

        void onTotalSecondsReady(float totalSeconds);
    }

}
