/*
 * Maps each stored file type to its directory under the external storage root and to its file-name
 * suffix.
 */
package com.caltetro.filemanager.util;

import android.os.Environment;

public class FileLocation
{
	public enum FileType
	{
		HEAD_FILE, DATA_FILE, ANALYSIS_FILE, USER_FILE, CACHE_FILE, BEHAVOUR_FILE, EXPORT_FILE, WEIGHT_FILE
	}
	
	public static String getDirectory(FileType type)
	{
		String sdcard_path = Environment.getExternalStorageDirectory().getAbsolutePath();
		
		String file_path = "";
		
		switch (type)
		{
			case HEAD_FILE:
			case DATA_FILE:
			case ANALYSIS_FILE:
				// These three types share one directory and differ only by suffix.
				file_path = sdcard_path + "/caltetro/ecg_data/";
				break;
			case USER_FILE:
				file_path = sdcard_path + "/caltetro/user/";
				break;
			case CACHE_FILE:
				file_path = sdcard_path + "/caltetro/cache/";
				break;
			case BEHAVOUR_FILE:
				file_path = sdcard_path + "/caltetro/behavour/";
				break;
			case EXPORT_FILE:
				file_path = sdcard_path + "/caltetro/export_img/";
				break;
			// Types without a case, such as WEIGHT_FILE, get null, so callers must check the
			// result.
			default:
				return null;
		}
		
		return file_path;
	}
	
	public static String getSuffix(FileType type)
	{
		String file_suffix = "";
		
		switch (type)
		{
			case HEAD_FILE:
				file_suffix = ".hkh";
				break;
			case DATA_FILE:
				file_suffix = ".hkd";
				break;
			case ANALYSIS_FILE:
				file_suffix = ".hka";
				break;
			case USER_FILE:
				file_suffix = ".hku";
				break;
			case CACHE_FILE:
				// Cache files get an empty suffix, unlike the null returned for unmapped types.
				file_suffix = "";
				break;
			case BEHAVOUR_FILE:
				file_suffix = ".bvl";
				break;
			case EXPORT_FILE:
				file_suffix = ".jpg";
				break;
			default:
				return null;
		}
		
		return file_suffix;
	}
}
