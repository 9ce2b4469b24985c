package com.caltetro.ecg.report;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;

import com.caltetro.data.local_record.type.EcgRecordInfoType;
import com.caltetro.db.exception.DataNotFoundException;
import com.caltetro.db.exception.MultipleDataException;
import com.caltetro.filemanager.util.FileLocation;
import com.caltetro.filemanager.util.FileUtils;
import com.caltetro.localdata.facade.LocalDataFacade;
import com.caltetro.myheart.AppConfig;
import com.caltetro.navigation.BaseTask;
import com.caltetro.navigation.ImageUtil;
import com.caltetro.xml.error.SerializeException;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 示波图缓存工具类
 * 用于管理ECG记录对应的缓存图片
 */
public class ScopeCacheImage {
	/** 标签 */
	public static String tag = "ScopeCacheImageUtils";

	/** 调试开关 */
	public static Boolean debugEnabled = AppConfig.DEBUG;
	
	/** 使用线程池以重用线程，避免多次创建线程而使性能降低 */
	static ExecutorService executor = Executors.newFixedThreadPool(10);

	/**
	 * This flag is true while a BitmapRenderTask drains the queue. It is read and written only
	 * under the pendingTids lock, so loadBitmap starts at most one task at a time.
	 */
	protected static Boolean generating = false;
	
	//待生成缓存图的记录TID
	protected static LinkedList<String> pendingTids = new LinkedList<String>();
	//已经处理过的记录TID，避免重复生成
	protected static LinkedList<String> loadedTids = new LinkedList<String>();
	//内存缓存，减少IO操作
	// Synchronized, as the render task stores into it while the UI thread reads it.
	protected static Map<String, SoftReference<Bitmap>> memoryCache
		= Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	
	/**
	 * 加载ECG记录对应的缓存图片
	 * @param context 上下文
	 * @param record ECG记录信息
	 * @param size 视图尺寸
	 * @return 加载的Bitmap，若不存在则返回null
	 */
	public static Bitmap loadBitmap(Context context, EcgRecordInfoType record, Pair<Float> size){
		//获取缓存路径
		String cachePath = record.cachePath;
		//如果缓存文件不存在，将该记录添加到待处理队列
		if(isFileMissingOrEmpty(record.cachePath)){
			// isFileMissingOrEmpty is true when the file is missing or empty. The record is queued and null
			// returned; the image arrives after the finish broadcast.
			synchronized(pendingTids) {
				// A tid is skipped if it is already queued or processed. loadedTids only empties
				// in clearCache, so each record is attempted once per clear.
				if(!pendingTids.contains(record.tid)
						&& !loadedTids.contains(record.tid)){
					// addFirst together with poll serves the newest request first.
					pendingTids.addFirst(record.tid);
					if(!generating){
						generating = true;
						// A task that is already running keeps looping until the queue is empty,
						// so it also picks up this entry.
						executor.execute(new BitmapRenderTask(context, size));
					}
				}
				return null;
			}
		}else if(memoryCache.containsKey(cachePath)){
			// The GC may clear soft references under memory pressure. A cleared entry is removed
			// and the file is decoded again below.
			Bitmap bitmap = memoryCache.get(cachePath).get();
			if(bitmap != null){
				return bitmap;
			}else{
				memoryCache.remove(cachePath);
			}
		}
		Bitmap bitmap = null;
		try {
			//加载图片文件
			FileInputStream fis = new FileInputStream(record.cachePath);
			bitmap = ImageUtil.decodeStream(fis);
			memoryCache.put(cachePath, new SoftReference<Bitmap>(bitmap));
			//关闭文件流
			fis.close();
		} catch (IOException e) {
			// 读取失败时返回已解码的结果或null
		}
		
		return bitmap;
	}

	/**
	 * 判断缓存文件是否不存在或为空
	 * @param filePath 文件路径
	 * @return true=文件不存在或为空 false=文件存在且不为空
	 */
	public static boolean isFileMissingOrEmpty(String filePath) {
		// This returns the inverse of isFileNotEmpty: true for a missing or empty file.
		return !FileUtils.isFileNotEmpty(filePath);
	}

	/**
	 * 确保ECG记录有对应的缓存文件
	 * @param context 上下文
	 * @param record ECG记录信息
	 * @return 新创建的缓存文件，若已存在则返回null
	 * @throws SerializeException 序列化异常
	 * @throws FileNotFoundException 文件未找到异常
	 */
	public static File ensureCacheFile(Context context, EcgRecordInfoType record) throws SerializeException, FileNotFoundException {
		// A new file is created only when cachePath is null or points to nothing. An existing
		// empty file keeps its path, and the method returns null.
		if(record.cachePath == null 
				|| new File(record.cachePath).exists() == false){
			String pathDir = FileLocation.getDirectory(FileLocation.FileType.CACHE_FILE);
			//确保目录存在
			FileUtils.ensureDirectory(pathDir);
			//生成UUID命名的文件
			String uuid = UUID.randomUUID().toString();
			// UUID names keep cache files from colliding. The path is then stored on the record
			// and persisted through updateRecord.
			File file = new File(pathDir + "/" + uuid);
			if(!file.exists()){
				try {
					file.createNewFile();
				} catch (IOException e) {
					// A creation failure also returns null and leaves the record unchanged.
					return null;
				}
			}
			//更新记录中的缓存路径
			record.cachePath = file.getAbsolutePath();
			LocalDataFacade.getRecordRepo(context).update(record);
			return file;
		}
		return null;
	}

	/**
	 * 清除所有缓存（内存和待处理队列）
	 */
	public static void clearCache(){
		// Only in-memory state is cleared here, under the lock the render task uses. The files
		// stay on disk, and generating is not reset.
		synchronized(pendingTids) {
			pendingTids.clear();
			loadedTids.clear();
		}
		memoryCache.clear();
	}

	/**
	 * 异步清除所有缓存文件
	 * @param listener 清除完成的回调监听器
	 */
	public static void clearCacheAsync(CacheClearListener listener) {
		// Memory state is cleared at once, before the files are deleted on a worker thread.
		clearCache();
		CacheClearTask task = new CacheClearTask(listener);
		executor.execute(task);
	}

	/**
	 * 缓存清除任务线程
	 */
	protected static class CacheClearTask extends BaseTask {

		/** 缓存清除完成的回调监听器 */
		CacheClearListener listener;

		/**
		 * 构造函数
		 *
		 * @param listener 缓存清除完成的回调监听器
		 */
		public CacheClearTask(CacheClearListener listener) {
			this.listener = listener;
		}

		/**
		 * 执行缓存清除操作
		 */
		@Override
		protected void execute() {
			FileUtils.deleteFiles(FileLocation.getDirectory(FileLocation.FileType.CACHE_FILE),
					new FileFilter() {

						@Override
						public boolean accept(File pathname) {
							// Every entry in the cache directory is accepted for deletion.
							return true;
						}
					});
			if(listener != null) {
				listener.onCleared();
			}
		}
	}

	/**
	 * 缓存清除完成的回调接口
	 */
	public interface CacheClearListener{
		/**
		 * 缓存清除完成时的回调方法
		 */
		public void onCleared();
	}

	/**
	 * 异步测量缓存大小
	 * @param listener 测量完成的回调监听器
	 */
	public static void measureCacheAsync(CacheSizeListener listener) {
		CacheSizeTask task = new CacheSizeTask(listener);
		executor.execute(task);
	}

	/**
	 * 缓存大小测量任务线程
	 */
	protected static class CacheSizeTask extends BaseTask{

		/** 缓存大小测量完成的回调监听器 */
		CacheSizeListener listener;

		/**
		 * 构造函数
		 *
		 * @param listener 缓存大小测量完成的回调监听器
		 */
		public CacheSizeTask(CacheSizeListener listener) {
			this.listener = listener;
		}

		/**
		 * 执行缓存大小测量操作
		 */
		@Override
		protected void execute() {
			// 获取缓存目录
			String pathDir = FileLocation.getDirectory(FileLocation.FileType.CACHE_FILE);
			//得到大小
			long size = FileUtils.getTotalSize(pathDir, new FileFilter(){
				@Override
				public boolean accept(File pathname) {
					// Every entry counts toward the total size.
					return true;
				}

			});

			if(listener != null){
				// The listener is called on the worker thread.
				listener.onSizeMeasured(size);
			}
		}

	}

	/**
	 * 缓存大小测量完成的回调接口
	 */
	public static interface CacheSizeListener{
		/**
		 * 缓存大小测量完成时的回调方法
		 *
		 * @param sizeBytes 缓存大小（字节数）
		 */
		public void onSizeMeasured(long sizeBytes);
	}

	// ========================================
	// 图片渲染任务线程
	// ========================================
	
	/**
	 * 图片渲染任务线程
	 */
	protected static class BitmapRenderTask implements Runnable {
		/** 上下文 */
		Context context;
		/** ECG数据时长（秒） */
		int seconds;
		/** 采样率（Hz） */
		int sampleRate;
		/** 视图尺寸 */
		Pair<Float> viewSize;
		
		/**
		 * 构造函数
		 *
		 * @param context 上下文
		 * @param size 视图尺寸
		 */
		public BitmapRenderTask(Context context, Pair<Float> size) {
			this.context = context;
			// Fixed at 10 seconds at 512 Hz, matching the speed and gain passed to renderWave.
			seconds = 10;
			sampleRate = 512;
			viewSize = size;
		}
		
		/**
		 * 线程运行方法，生成ECG波形缓存图片
		 */
		@Override
		public void run() {
			Paint thinPaint = PaintFactory.createPaint(Color.BLACK, 0.8f);
			Paint thinGrayPaint = PaintFactory.createPaint(Color.GRAY, 0.5f);

			while(true) {
				EcgRecordInfoType record;
				synchronized(pendingTids) {
					if(pendingTids.isEmpty()) {
						// The flag is cleared under the same lock loadBitmap uses. A request
						// arriving after this point starts a new task.
						generating = false;
						return;
					}else{
						//查询记录信息
						String tid = pendingTids.poll();
						try {
							record = LocalDataFacade.getRecordRepo(context).findRecord(tid);
						} catch (DataNotFoundException e) {
							e.printStackTrace();
							continue;
						} catch (MultipleDataException e) {
							continue;
						}
						// The record is marked processed before rendering, so a failed render is
						// not retried until clearCache.
						loadedTids.add(tid);
					}
				}
				
				//确保缓存文件存在
				try {
					// The return value is ignored. When a new file is created, record.cachePath is
					// updated in place, and the save below uses that path.
					ensureCacheFile(context, record);
				} catch (FileNotFoundException e) {
					continue;
				} catch (SerializeException e) {
					continue;
				}
				//加载心电数据
				double [] filtreredData = WaveCache.loadFilteredSamples(
						context, record, 0, seconds, sampleRate);
				// 渲染图片
				Bitmap bitmap = null;
				// Missing data leaves bitmap null. Nothing is saved, but the broadcast is still
				// sent.
				if(filtreredData != null){	//数据存在
					int screenLines = 4;
					bitmap = WaveRenderer.renderWave(
										filtreredData,
										filtreredData.length,
										viewSize,
										seconds ,//显示10秒的数据
										sampleRate,
										Grid.Speed.ENUM_VX_25 , //横坐标增益
										Grid.Gain.ENUM_KY_10 , //纵坐标增益
										thinPaint, //心电数据用细黑线来画
										null,
										thinGrayPaint, //格线用灰细线来画
										Color.WHITE, //背景颜色
										screenLines);
				}
				if(bitmap != null){	
					//保存图片到文件
					ImageUtil.saveBitmap(bitmap, Bitmap.CompressFormat.PNG, record.cachePath, 100);
					//保存到内存缓存
					memoryCache.put(record.cachePath, 
							new SoftReference<Bitmap>(bitmap));
				}
				// Sent after every record, successful or not, so listeners can call loadBitmap
				// again.
				Intent broadcast = new Intent("com.caltetro.action.load_scope_cache_finish");
				context.sendBroadcast(broadcast);
				synchronized(pendingTids) {
					pendingTids.remove(record.cachePath);
				}
			}
		}

	}
}
