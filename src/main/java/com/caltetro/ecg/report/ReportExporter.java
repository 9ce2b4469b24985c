/*
 * Exports an ECG record as JPEG report pages on a shared pool of ten threads. exportReport gives
 * the params to an ExportTask, sets its callback and queues it; the task loads up to 600 seconds
 * of filtered samples, cuts them into 60-second pages, renders each with ReportRenderer and saves
 * it to the export directory. The task rewrites startOffset, durationSeconds and pageIndex on the
 * caller's ReportParams for each page. The callback gets one onError at the first failure, or one
 * onSuccess once every page is saved.
 */
package com.caltetro.ecg.report;

import android.content.Context;
import android.graphics.Bitmap;

import com.caltetro.filemanager.util.FileLocation;
import com.caltetro.filemanager.util.FileUtils;
import com.caltetro.navigation.BaseTask;
import com.caltetro.navigation.ImageUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 报告导出工具类
 * 封装后台线程处理、异常捕获和回调，对外提供简洁的静态调用
 */
public class ReportExporter {

	
	/**
	 * 导出回调接口
	 * 用于监听异步导出任务的结果
	 */
	public interface ExportCallback {
		/**
		 * filePaths lists pages in the order they were written, last page first.
		 */
		void onSuccess(String exportDir, ArrayList<String> filePaths);
		/**
		 * errorMessage is the caught exception's message, which is the file path when saving fails
		 * and can be null for other exceptions.
		 */
		void onError(String errorMessage);
	}
	
	/** 使用线程池以重用线程，避免多次创建线程而使性能降低 */
	static ExecutorService executor = Executors.newFixedThreadPool(10);
	
	/**
	 * 异步导出报告（对外唯一调用入口）
	 * @param context 上下文
	 * @param params 报告参数
	 * @param callback 结果回调
	 */
	public static BaseTask exportReport(Context context,ReportParams params, ExportCallback callback) {
		// 启动异步任务
		ExportTask task = new ExportTask(context,params);
		// The callback is set before the task is queued, so the worker thread sees it when execute
		// runs.
		task.setCallback(callback);
		executor.execute(task);
		return task;
	}
	

	
	/**
	 * 后台导出任务
	 */
	protected static class ExportTask extends BaseTask {

		/** 报告参数 */
		protected ReportParams params;
		/** 外部回调接口实例 */
		protected ExportCallback callback;
		/** 总页数 */
		protected int pageCount = 0;
		/** 当前处理到第几页了 */
		protected int currentPage = 0;
		
		/**
		 * 构造方法
		 * @param context 上下文
		 * @param params 报告渲染参数
		 */
		public ExportTask(Context context, ReportParams params) {
			this.params = params;
			this.context = context;
		}
		
		/**
		 * 执行导出核心逻辑，每60秒数据导出为一页
		 */
		@Override
		protected void execute(){

			// 1. 加载并预处理数据（最多600秒）
			final double [] filtreredData = WaveCache.loadFilteredSamples(context, 
					params.record, 
					params.startOffset, 600, params.sampleRate);
			ArrayList<String> filePaths = new ArrayList<String>();
			// 获取要分割的起始点
			int start = params.startOffset;
			// 按实际数据长度计算总时长
			int duration = filtreredData.length/params.sampleRate;
			// Whole seconds only: 125 seconds plus 100 samples at 512 Hz gives 125.
			params.durationSeconds = duration;			
			initPaging(params);
			// Pages run from last to first; 125 seconds gives pageCount 3, so i takes 2, 1, 0.
			for(int i = pageCount - 1;i > -1; i --) {
				// 要分割的段起始点
				params.startOffset = i*60 + start;
				params.durationSeconds = 60;
				// The renderer uses pageIndex both to pick this page's 60-second slice of
				// filtreredData and to append a page number to the file name.
				params.pageIndex = i;
				ReportRenderer renderer = new ReportRenderer(context,params);	
				
				try {
					// 2. 生成Bitmap
					Bitmap bitmap = renderer.renderBitmap(filtreredData);
					// 确保导出目录存在
					FileUtils.ensureDirectory(FileLocation.getDirectory(FileLocation.FileType.EXPORT_FILE));
					// 构建导出文件路径
					String filePath = renderer.buildExportPath();
					// The path is recorded before saving; if saving fails, the list is dropped,
					// because only onError is called.
					filePaths.add(filePath);
					// 覆盖重新导出时，先删掉旧文件
					if(FileUtils.isFileNotEmpty(filePath))
						FileUtils.deleteFile(filePath);
					// 保存Bitmap到文件
					if(!ImageUtil.saveBitmap(
							bitmap,
							Bitmap.CompressFormat.JPEG,
							filePath,
							100
							))
						throw new IOException(filePath);
					// 刷新媒体库
					ImageUtil.scanFile(context, filePath);
				} catch (Exception e) {
					// An error ends the export: onError is called and onSuccess is not.
					if (callback != null) {
						callback.onError(e.getMessage());
					}
					// Pages already written stay on disk.
					return;
				}
			}
			
			if (callback != null) {
				callback.onSuccess(FileLocation.getDirectory(FileLocation.FileType.EXPORT_FILE), filePaths);
			}
		}
		
		/**
		 * 初始化分页参数，按每页60秒计算总页数
		 * @param params 报告参数
		 */
		protected void initPaging(ReportParams params) {
			currentPage = 0;
			int duration = params.durationSeconds;
			// Rounds up: 125 seconds gives 2 full pages plus 1, so 3. Zero seconds gives 0 pages,
			// so the loop is skipped and onSuccess gets an empty list.
			pageCount = duration%60 == 0 ?
			duration/60:duration/60 + 1;
		}
		
		/**
		 * 设置回调接口
		 * @param callback 导出结果回调
		 */
		public void setCallback(ExportCallback callback) {
			this.callback = callback;
		}

	}



}
