/*
 * Reports the first storage problem found: low memory is checked first, then whether writable
 * external storage exists, then whether it has more than 5 MiB free. Otherwise it reports
 * ALL_AVALABLE. Low memory wins even when no card is present.
 */
package com.caltetro.navigation;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

/**
 * Checks device memory and storage status
 *
 */
public class DeviceStatus {

	protected static long availableBytes(String path) {
		StatFs fs = new StatFs(path);
		long blockSize = fs.getBlockSize();
		long availableBlocks = fs.getAvailableBlocks();
		// Free space in bytes, as available blocks times block size.
		return availableBlocks * blockSize;
	}

	protected static boolean isSdCardMounted() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	protected static boolean isLowMemory(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(outInfo);
		return outInfo.lowMemory;
	}

	public enum StorageStatus {
		LOW_MEMORY, NO_SD_CARD, SD_CARD_LOW_SPACE, ALL_AVALABLE
	}

	/**
	 *
	 * @return status on checking storage availability
	 */
	public static StorageStatus checkStorage(Context context) {

		if (isLowMemory(context)) {
			return StorageStatus.LOW_MEMORY;
		}

		String sdCardPath = getSdCardPath();
		if (null == sdCardPath) {
			return StorageStatus.NO_SD_CARD;
		}
		// sd卡可用空间小于5M，则显示空间不足
		int sizeAvailable = (int) (availableBytes(sdCardPath) >> 20);
		// The shift by 20 gives whole MiB rounded down, so anything under 6 MiB counts as low: 5.9
		// MiB becomes 5 and returns SD_CARD_LOW_SPACE.
		if (sizeAvailable <= 5l) {
			return StorageStatus.SD_CARD_LOW_SPACE;
		}

		return StorageStatus.ALL_AVALABLE;
	}

	/**
	 * Returns null when storage is unmounted or not writable, and checkStorage maps that to
	 * NO_SD_CARD.
	 */
	protected static String getSdCardPath() {
		boolean state = DeviceStatus.isSdCardMounted()
				&& Environment.getExternalStorageDirectory().canWrite();
		return state ? Environment.getExternalStorageDirectory().getPath()
				: null;
	}
}
