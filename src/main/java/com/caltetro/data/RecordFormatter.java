/*
 * Turns stored record and patient values into localized display text: memo and description
 * strings, patient summaries, vital-sign lines, ECG gain, speed and lead labels, status text and
 * icons, and durations. Most methods read string resources through the given Context, and the
 * numeric ones treat zero or negative values as unknown. formatReportDescription uses MemoCodec to
 * decode a memo before joining its parts with the ECG description. The nested enums pair each
 * constant with an int code, and Gender's codes drive formatGender.
 */
package com.caltetro.data;

import android.content.Context;

import com.caltetro.strings.StringUtils;
import com.caltetro.data.local_user.type.LocalUserInfoType;
import com.caltetro.ecg.report.Grid.Gain;
import com.caltetro.ecg.report.Grid.Speed;
import com.caltetro.myheart.R;
import com.caltetro.navigation.DateUtil;

import java.util.ArrayList;

public class RecordFormatter
{
	private static int[] resultIcons = {R.drawable.result_green, R.drawable.result_grey, R.drawable.result_yellow, R.drawable.result_red};
	
	//状态 1 为等待，3 为已确认，其余为未确认
	public static int getResultIcon(Context context, int status)
	{
		switch(status)
		{
			case 3:
				return resultIcons[0];
			case 1:
				return resultIcons[2];
		}
		
		return resultIcons[1];
	}
	
	//根据导联名称获取导联序号，未匹配时为 0
	public static int parseLeadIndex(Context context, String leadName)
	{
		// Inverse of formatLeadName for indices 0 to 4; because the comparison starts from the
		// resource string, a null leadName falls through to the default.
		if(context.getString(R.string.ecg_info_lead_hand).equals(leadName))
		{
			return 0;
		}
		else if(context.getString(R.string.ecg_info_lead_i).equals(leadName))
		{
			return 1;
		}
		else if(context.getString(R.string.ecg_info_lead_ii).equals(leadName))
		{
			return 2;
		}
		else if(context.getString(R.string.ecg_info_lead_cc5).equals(leadName))
		{
			return 3;
		}
		else if(context.getString(R.string.ecg_info_lead_iii).equals(leadName))
		{
			return 4;
		}
		
		return 0;
	}
	
	public static String formatMemo(Context context, String memo)
	{
		// An empty memo shows the placeholder text, which MemoCodec.isEmptyMemo recognizes as no
		// memo.
		if(StringUtils.isNotEmpty(memo))
		{
			return memo;
		}
		
		return context.getString(R.string.scope_record_memo_empty);	
	}
	
	//格式化病人信息
	public static String formatPatientInfo(Context context, LocalUserInfoType patientInfo)
	{
		//将病人基本信息串成一个字符串
		String infoTag = context.getString(R.string.patient_basic_info_tag);
		
		StringBuilder builder = new StringBuilder();
		
		ArrayList<String> infoList = new ArrayList<String>();
		
		//体重、年龄、性别
		infoList.add(formatOptionalFloat(context, patientInfo.weight));
		
		// Example: weight 60.5, age 30 and male give "60.5" + tag + "30" + age unit + tag + male
		// label + tag, since every kept item, the last included, is followed by the tag. birthday
		// must be non-null for longValue().
		int age = DateUtil.yearsBetween(patientInfo.birthday.longValue(), System.currentTimeMillis());
		// An age of zero or less is omitted, whereas a missing weight still contributes the
		// unknown placeholder.
		if(age > 0)
			infoList.add(age + context.getString(R.string.age_unit));
		infoList.add(formatGender(context, patientInfo.gender));
		
		for(String info : infoList)
		{
			if(StringUtils.isNotEmpty(info))
			{
				builder.append(info);
				builder.append(infoTag);
			}
		}
		
		return builder.toString();
	}
	
	//格式化性别
	public static String formatGender(Context context, int gender)
	{
		// Codes of 0 and below give an empty string, which formatPatientInfo skips. 1 is male, and
		// every other positive code, not just 2, reads as female.
		if(gender <= Gender.UNKNOWN.getValue())
			return "";
		
		return context.getString(gender == Gender.MALE.getValue() ? R.string.male : R.string.female);
	}
	
	//格式化未知数值型变量
	public static String formatOptionalInt(Context context, int i)
	{
		// Example: 0 or -3 give the unknown placeholder, and 72 gives "72".
		return i <= 0 ? context.getString(R.string.patient_info_unknown_value) : String.valueOf(i);
	}
	
	public static String formatOptionalFloat(Context context, float f)
	{
		return f <= 0 ? context.getString(R.string.patient_info_unknown_value) : String.valueOf(f);
	}
	
	//格式化描述
	public static String formatReportDescription(Context context, String memo, String ecgDescription)
	{
		String description = "";
		
		//解析备注
		MemoCodec.MemoData memoData = MemoCodec.parseMemo(context, memo);
		
		//症状描述
		String symptomDes = MemoCodec.buildSymptomText(context, memoData);
		
		//病人行为
		String actionDes = MemoCodec.buildActionText(context, memoData);
		
		//其他备注
		String others = MemoCodec.getOtherMemo(context, memoData);
		
		//获取描述项
		ArrayList<String> descriptions = new ArrayList<String>();
		
		//所有描述项之间的分隔符
		String desTag = context.getString(R.string.report_describe_tag);
		
		// Parts are added in a fixed order (symptoms, actions, other note, ECG description) and
		// empty ones are skipped; the note is null when the memo has no other section.
		if(StringUtils.isNotEmpty(symptomDes))
			descriptions.add(symptomDes);
		
		if(StringUtils.isNotEmpty(actionDes))
			descriptions.add(actionDes);
		
		if(StringUtils.isNotEmpty(others))
			descriptions.add(others);
		
		if(StringUtils.isNotEmpty(ecgDescription))
			descriptions.add(ecgDescription);
		
		// Example: symptoms "a", no actions, note "n" and ECG text "e" give "a" + tag + "n" + tag
		// + "e", with no tag after the last part.
		for(int i = 0; i < descriptions.size(); ++i)
		{
			description += descriptions.get(i);
			
			if(i != descriptions.size() - 1)
			{
				description += desTag;
			}
		}
		
		return description;
	}
	
	//格式化血压
	public static String formatBloodPressure(Context context, int high, int low)
	{
		// Each value is replaced by the unknown text on its own, so high 120 and low 0 fill the
		// format with "120" and the unknown text.
		String unknown = context.getString(R.string.memo_unknown_value);
		String highStr = high <= 0 ? unknown : String.valueOf(high);
		String lowStr = low <= 0 ? unknown : String.valueOf(low);
		return String.format(context.getString(R.string.memo_content_blood_presure), highStr, lowStr);
	}
	
	//格式化血糖
	public static String formatBloodSugar(Context context, float v)
	{
		String unknown = context.getString(R.string.memo_unknown_value);
		String sugar = v <= 0 ? unknown : String.valueOf(v);
		return String.format(context.getString(R.string.memo_content_blood_sugar), sugar);
	}
	
	public static String formatKyScale(Context context, Gain kyScale)
	{
		String kyStr = "";
		
		// Any value other than the four listed gains gives an empty string.
		if(kyScale == Gain.ENUM_KY_2_5)
		{
			kyStr = context.getString(R.string.ky_2_5);
		}
		else if(kyScale == Gain.ENUM_KY_5)
		{
			kyStr = context.getString(R.string.ky_5);
		}
		else if(kyScale == Gain.ENUM_KY_10)
		{
			kyStr = context.getString(R.string.ky_10);
		}
		else if(kyScale == Gain.ENUM_KY_20)
		{
			kyStr = context.getString(R.string.ky_20);
		}
		
		return kyStr;
	}
	
	public static String formatVxScale(Context context, Speed vxScale)
	{
		String vxStr = "";
		
		if(vxScale == Speed.ENUM_VX_25)
		{
			vxStr = context.getString(R.string.vx_25);
		}
		else if(vxScale == Speed.ENUM_VX_50)
		{
			vxStr = context.getString(R.string.vx_50);
		}
		
		return vxStr;
	}
	
	//格式化导联名称
	public static String formatLeadName(Context context, int index)
	{
		String leadName = "";
		
		// Indices outside 0 to 4 give an empty string; parseLeadIndex maps names back to these
		// indices.
		switch(index)
		{
			case 0:
				leadName = context.getString(R.string.ecg_info_lead_hand);
				break;
			case 1:
				leadName = context.getString(R.string.ecg_info_lead_i);
				break;
			case 2:
				leadName = context.getString(R.string.ecg_info_lead_ii);
				break;
			case 3:
				leadName = context.getString(R.string.ecg_info_lead_cc5);
				break;
			case 4:
				leadName = context.getString(R.string.ecg_info_lead_iii);
				break;
		}
		
		return leadName;
	}
	
	//格式化状态标志
	public static String formatHeartRateStatus(Context context, int status)
	{
		int statusResId = R.string.heartrate_status_unconfirm;
		
		// Uses the same status codes as getResultIcon: 3 done, 1 waiting, anything else
		// unconfirmed.
		switch(status)
		{
			case 3:
				statusResId = R.string.heartrate_status_done;
				break;
			case 1:
				statusResId = R.string.heartrate_status_wating;
				break;
			default:
				statusResId = R.string.heartrate_status_unconfirm;
				break;
		}
		
		return context.getString(statusResId);
	}
	
	//格式化监护时长
	public static String formatDuration(Context context, float durationS)
	{
		// Example: 3725.5 s gives hour 1, min (int)(62.09 - 60) = 2 and second 3725.5 - 3600 - 120
		// = 5.5.
		int hour = (int)(durationS / 3600);
		
		int min = (int)(durationS / 60 - hour * 60);
		
		float second = durationS - hour * 3600 - min * 60;
		
		StringBuilder builder = new StringBuilder();
		
		// Zero parts are left out, so 3600 s prints only the hour part and 0 s yields an empty
		// string.
		if(hour != 0)
		{
			builder.append(hour + context.getString(R.string.scope_record_total_time_format_hour));
		}
		
		if(min != 0)
		{
			builder.append(min + context.getString(R.string.scope_record_total_time_format_min));
		}
		
		if(second != 0.0f)
		{
			int integerSecond = (int)second;
			
			// Whole seconds drop the decimal, so 5.0 prints as "5" while 5.5 keeps its fraction.
			if(second - integerSecond != 0.0f)
				builder.append(second + context.getString(R.string.scope_record_total_time_format_second));
			else			
				builder.append(integerSecond + context.getString(R.string.scope_record_total_time_format_second));
		}
		
		return builder.toString();
	}
	
	/**
	 * PctidModifyState and MemoModifyState carry the same values.
	 */
	public enum PctidModifyState
	{
		NO_MODIFY(0x0), MODIFYED(0x1);
		
		protected int value;
		
		PctidModifyState(int v)
		{
			value = v;
		}
		
		public int getValue()
		{
			return value;
		}
	}
	
	public enum MemoModifyState
	{
		NO_MODIFY(0x0), MODIFYED(0x1);
		
		protected int value;
		
		MemoModifyState(int v)
		{
			value = v;
		}
		
		public int getValue()
		{
			return value;
		}
	}
	
	public enum Ethnicity
	{
		ASIAN(0x0), EUP_AMERICA(0x1), AFRICA(0x2);
		
		protected int value;
		
		Ethnicity(int v)
		{
			value = v;
		}
		
		public int getValue()
		{
			return value;
		}
	}
	
	/**
	 * formatGender compares against these codes, and UNKNOWN's 0 is the upper bound for an empty
	 * gender label.
	 */
	public enum Gender
	{
		UNKNOWN(0x0), MALE(0x1), FEMALE(0x2);
		
		protected int value;
		
		Gender(int v)
		{
			value = v;
		}
		
		public int getValue()
		{
			return value;
		}
	}
}
