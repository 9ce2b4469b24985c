/*
 * Wraps a non-empty diagnosis in the localized diagnosis format, and null or empty input yields an
 * empty string.
 */
package com.caltetro.data;

import android.content.Context;

import com.caltetro.strings.StringUtils;
import com.caltetro.myheart.R;

public class DiagnosisFormatter
{
	public static String formatDiagnosis(Context context, String diagnosis)
	{
		if(StringUtils.isNotEmpty(diagnosis))
		{
			return String.format(context.getString(R.string.scope_record_diagnosis_format), diagnosis);
		}
		else
		{
			return "";
		}
	}
}
