/*
 * Compares the installed app version code with one saved in shared preferences under
 * "version_code", and picks update text by version code.
 */
package com.caltetro.version;

import android.content.Context;
import android.content.pm.PackageManager;

import com.caltetro.myheart.R;
import com.caltetro.prefs.SharedPrefsProvider;

/**
 * APP版本信息管理类
 */
public class AppVersionHelper {

	/**
	 * 获取已经保存的version
	 * @param context
	 * @return
	 */
	public static int getSavedVersionCode(Context context) {
		// -1 means no version has been saved yet.
		return SharedPrefsProvider.getPrefs(context).getInt("version_code", -1);
	}

	/**
	 * 保存版本号
	 * @param context
	 * @param version
	 */
	public static void saveVersionCode(Context context, int version) {
		SharedPrefsProvider.getPrefs(context).putInt("version_code", version);
	}

	/**
	 * 检查版本是否发生变化
	 * @param context
	 * @return
	 */
	public static Boolean hasVersionChanged(Context context) {
		// Until saveVersionCode is first called this returns true, since the saved -1 differs from
		// any real version code.
		return getCurrentVersionCode(context) != getSavedVersionCode(context);
	}

	//获得更新信息
	public static String getUpdateInfo(Context context){
		int versionCode = AppVersionHelper.getCurrentVersionCode(context);
		String[] updateInfos = context.getResources().getStringArray(R.array.update_infos);
		// The version code is used directly as an array index, e.g. version code 3 needs at least
		// four entries in update_infos.
		return updateInfos[versionCode];
	}

	/**
	 * 获取当前APP版本号
	 * @param context
	 * @return
	 */
	public static int getCurrentVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return -1;
	}
}
