package com.caltetro.myheart;

import android.content.res.Resources;

/**
 * The display's density (dp to px scale) and density dpi.
 */
public class DisplayConfig {
	public static float DENSITY = Resources.getSystem().getDisplayMetrics().density;
	public static int DENSITY_DPI = Resources.getSystem().getDisplayMetrics().densityDpi;
}
