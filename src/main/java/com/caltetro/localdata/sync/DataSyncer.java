/*
 * Runs a list of local data scanners one after another in list order, either on the calling thread
 * or on a new thread that calls a listener at the end.
 */
package com.caltetro.localdata.sync;

import com.caltetro.localdata.scanner.LocalDataScanner;

import java.util.ArrayList;

public class DataSyncer {

    /**
     * 文件目录扫描处理器集合执行后回调方法
     */
    public interface OnFinishedListener {
        void onFinished();
    }

    /**
     * 本地文件管理器扫描目录
     *
     * @param tasks 文件目录处理器集合
     */
    public static void runAllSequentially(ArrayList<LocalDataScanner<?>> tasks) {

        for (LocalDataScanner<?> task : tasks) {
            try {
                task.scan();
            } catch (Exception e) {
                // Any exception skips all remaining scanners and is neither logged nor rethrown.
                break;
            }
        }
    }

    /**
     * 本地数据同步,如果同步过程中发生异常主动退出
     *
     * @param tasks    文件目录扫描处理器集合
     * @param listener 扫描处理器集合执行后回调方法
     */
    public static void syncInBackground(final ArrayList<LocalDataScanner<?>> tasks, final OnFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runAllSequentially(tasks);
                // The listener runs on the worker thread, even after a failed scan, and must not
                // be null.
                listener.onFinished();
            }
        }).start();
    }
}
