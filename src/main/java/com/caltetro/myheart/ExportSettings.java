/*
 * Reads export and ECG display options from shared preferences, turns each stored option text into
 * a number or text, and caches the results in static fields. Each getter looks up the stored text.
 * When the key is missing, it stores a default and returns that default's decoded value, so the
 * first read also seeds the preferences. Option texts are matched against string-array resources
 * by position, so results depend on the order of those arrays. loadSettings runs every getter once
 * and copies the results into the static fields, which hold their initializer values until it is
 * called.
 */
package com.caltetro.myheart;

import android.content.Context;

import com.caltetro.prefs.SharedPrefsProvider;
import com.caltetro.view.MultiplePreference;

public class ExportSettings {
	/**
	 * loadSettings fills all of these fields except ecgGain and ecgSpeed.
	 */
	protected static int seriousLowHeartrate;
	protected static int seriousHighHeartrate;
	protected static int autoGetDiagnosis = 1;
	protected static int ecgGain;
	protected static int ecgDisplayUnit = 2;
	protected static int ecgSpeed;
	/**
	 * Starts at 10, but loadSettings replaces it with a length in seconds taken from
	 * ecgCollectSeconds.
	 */
	protected static int ecgCollectTime = 10;
	protected static int ecgFlitterType;
	protected static int exportInfoSetting;
	
	public static String exportDiy;
	public static String exportType;
	
	/**
	 * Entry i is the length in seconds for option i of the ecg_collect_times array, so the two
	 * must keep the same order; for example, the second option maps to 60.
	 */
	public static int[] ecgCollectSeconds = {30, 60, 2*60, 5*60, 10*60, 30*60, 60*60, 120*60, 12*60*60 };
	/**
	 * On first read this stores the first option and returns its 30 seconds. Text that matches no
	 * option gives 0.
	 */
	public static int getEcgCollectTime(Context ctx){
		String ectStr = SharedPrefsProvider.getPrefs(ctx).getString("ecg_collect_time", null);
		String[] ect = ctx.getResources().getStringArray(R.array.ecg_collect_times);
		if(ectStr == null){
			SharedPrefsProvider.getPrefs(ctx).putString("ecg_collect_time", ect[0]);
			return ecgCollectSeconds[0];
		}
		for(int i = 0; i < ect.length; i++){
			if(ectStr.equals(ect[i])){
				return ecgCollectSeconds[i];
			}
		}
		return 0;
	}
	
	/**
	 * Returns the position of dstr in the auto_get_diagnosis_title array; null and unmatched text
	 * both give 0, the same as the first option.
	 */
	public static int getDiagnosisIndex(Context ctx, String dstr){
		if(dstr == null)
			return 0;
		String[] ds = ctx.getResources().getStringArray(R.array.auto_get_diagnosis_title);
		for(int i = 0; i < ds.length; i++){
			if(dstr.equals(ds[i])){
				return i;
			}
		}
		return 0;
	}
	public static int getEcgFlitterType(Context ctx){
		String eftStr = SharedPrefsProvider.getPrefs(ctx).getString("ecg_flitter_type", null);
		String[] eft = ctx.getResources().getStringArray(R.array.ecg_display_flitter);
		if(eftStr == null){
			SharedPrefsProvider.getPrefs(ctx).putString("ecg_flitter_type", eft[0] + "," + eft[1] + "," + eft[2]);
			// On first read all three options are stored, and 2 | 4 | 8 = 14 is returned, as later
			// reads decode them.
			return (1<<1) | (1<<2) | (1<<3);
		}
		// Each stored option sets one bit by its position in ecg_display_flitter: the first gives
		// 2, the second 4 and the third 8, while text matching none gives 0. A null split result
		// returns 1.
		String[] efts = MultiplePreference.splitValues(eftStr);
		if(efts == null)
			return 1;
		int[] et = new int[efts.length];
		for(int i = 0; i < efts.length; i++){
			String eftstrTmp = efts[i];
			if(eft[0].equals(eftstrTmp)){
				et[i] = (1 << 1);
			}
			if(eft[1].equals(eftstrTmp)){
				et[i] = (1 << 2);
			}
			if(eft[2].equals(eftstrTmp)){
				et[i] = (1 << 3);
			}
		}
		// The bits are ORed together; for example, the first and third options give 2 | 8 = 10.
		int eftType = et[0];
		for(int j = 1; j < et.length; j++){
			eftType |= et[j];
		}
		return eftType;
	}
	public static int getEcgDisplayUnit(Context ctx){
		String eduStr = SharedPrefsProvider.getPrefs(ctx).getString("ecg_display_u", null);
		String[] edu = ctx.getResources().getStringArray(R.array.ecg_display_u);
		// A missing key stores and returns the third option (index 2), and text matching no option
		// also gives 2.
		if(eduStr == null){
			SharedPrefsProvider.getPrefs(ctx).putString("ecg_display_u", edu[2]);
			return 2;
		}
		for(int i = 0; i < edu.length; i++){
			if(eduStr.equals(edu[i])){
				return i;
			}
		}
		return 2;
	}
	public static int getSeriousLowHeartrate(Context ctx){
		// The default passed to getString is "50", and the null branch stores and returns the same
		// 50; stored text that is not a number makes parseInt throw NumberFormatException.
		String slhStr = SharedPrefsProvider.getPrefs(ctx).getString("serious_low_heartrate", Integer.toString(50));
		if(slhStr == null){
			SharedPrefsProvider.getPrefs(ctx).putString("serious_low_heartrate", Integer.toString(50));
			return 50;
		}
		return Integer.parseInt(slhStr);
	}
	public static int getSeriousHighHeartrate(Context ctx){
		// Same scheme as the low limit, with 120 as the default.
		String shhStr = SharedPrefsProvider.getPrefs(ctx).getString("serious_high_heartrate", Integer.toString(120));
		if(shhStr == null){
			SharedPrefsProvider.getPrefs(ctx).putString("serious_high_heartrate", Integer.toString(120));
			return 120;
		}
		return Integer.parseInt(shhStr);
	}
	public static int getAutoGetDiagnosis(Context ctx){
		// Like getDiagnosisIndex, but reads the stored text; a missing key stores the first option
		// and returns 0.
		String[] agd = ctx.getResources().getStringArray(R.array.auto_get_diagnosis_title);
		String agdStr = SharedPrefsProvider.getPrefs(ctx).getString("auto_get_diagnosis", null);
		if(agdStr == null){
			SharedPrefsProvider.getPrefs(ctx).putString("auto_get_diagnosis", agd[0]);
			return 0;
		}
		for(int i = 0; i < agd.length; i++){
			if(agdStr.equals(agd[i])){
				return i;
			}
		}
		return 0;
	}
	
	public static int getExportInfoSetting(Context ctx){
		String sstr = SharedPrefsProvider.getPrefs(ctx).getString("export_info_setting", null);
		String[] ss = ctx.getResources().getStringArray(R.array.export_info_settings);
		// A missing key is reset to the default list, and the returned text is decoded directly.
		if(sstr == null){
		    sstr = resetExportInfoSetting(ctx);
		}
		String[] sis = MultiplePreference.splitValues(sstr);
		if(sis == null)
			return 1;
		int[] si = new int[sis.length];
		// Each matched option sets one bit chosen by its position in export_info_settings, not in
		// array order: entry 6 gives 2, 7 gives 4, 2 gives 8, 0 gives 16, 3 gives 32, 1 gives 64,
		// 4 gives 128 and 5 gives 512; no entry sets 256.
		for(int i = 0; i < sis.length; i++){
			String sistr = sis[i];
			if(ss[6].equals(sistr)){
				si[i] = 1 << 1;
			}
			if(ss[7].equals(sistr)){
				si[i] = 1 << 2;
			}
			if(ss[2].equals(sistr)){
				si[i] = 1 << 3;
			}
			if(ss[0].equals(sistr)){
				si[i] = 1 << 4;
			}
			if(ss[3].equals(sistr)){
				si[i] = 1 << 5;
			}
			if(ss[1].equals(sistr)){
				si[i] = 1 << 6;
			}
			if(ss[4].equals(sistr)){
				si[i] = 1 << 7;
			}
			if(ss[5].equals(sistr)){
				si[i] = 1 << 9;
			}
		}
		// For the default list from resetExportInfoSetting, the result is 8 | 16 | 32 | 64 | 128 |
		// 512 = 760.
		int exportSetting = si[0];
		for(int j = 1; j < si.length; j++){
			exportSetting |= si[j];
		}
		return exportSetting;
	}
	
	public static String resetExportInfoSetting(Context ctx){
	        String[] ss = ctx.getResources().getStringArray(R.array.export_info_settings);
	        // The default joins entries 2, 0, 3, 1, 4 and 5 with commas and leaves out entries 6
	        // and 7; the text is returned so the caller can decode it without reading the
	        // preference again.
	        String nstr = ss[2] + "," + ss[0] + "," + ss[3] + "," + ss[1] + "," + ss[4] + "," + ss[5];
	        SharedPrefsProvider.getPrefs(ctx).putString("export_info_setting", nstr);
	        return nstr;
	}
	
	public static String getExportDiy(Context ctx){
		// A missing key stores and returns the empty string.
		String ex = SharedPrefsProvider.getPrefs(ctx).getString("export_diy", null);
		if(ex == null){
			SharedPrefsProvider.getPrefs(ctx).putString("export_diy", "");
			return "";
		}
		return ex;
	}
	public static String getExportType(Context ctx){
		String te = SharedPrefsProvider.getPrefs(ctx).getString("export_type", null);
		String[] tes = ctx.getResources().getStringArray(R.array.export_type_settings);
		// A missing key stores and returns the first export_type_settings entry; stored text is
		// returned as it is, without checking it against the array.
		if(te == null){
			SharedPrefsProvider.getPrefs(ctx).putString("export_type", tes[0]);
			return tes[0];
		}
		return te;
	}
	
	/**
	 * Each getter seeds its own missing key, so after one call every preference read here exists.
	 */
	public static void loadSettings(Context ctx){
		ecgCollectTime = getEcgCollectTime(ctx);
		ecgDisplayUnit = getEcgDisplayUnit(ctx);
		ecgFlitterType = getEcgFlitterType(ctx);
		seriousLowHeartrate = getSeriousLowHeartrate(ctx);
		seriousHighHeartrate = getSeriousHighHeartrate(ctx);
		autoGetDiagnosis = getAutoGetDiagnosis(ctx);
		exportInfoSetting = getExportInfoSetting(ctx);
		exportDiy = getExportDiy(ctx);
		exportType = getExportType(ctx);
	}
}
