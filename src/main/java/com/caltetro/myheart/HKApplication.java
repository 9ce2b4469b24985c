/*
 * Holds one static instance, created on the first getInstance call, with a list that activities
 * are appended to in the order they register.
 */
package com.caltetro.myheart;

import android.app.Activity;
import android.app.Application;

import java.util.LinkedList;
import java.util.List;

public class HKApplication extends Application {

private static HKApplication instance;

private HKApplication() {
		
}

private List<Activity> activities = new LinkedList<Activity>();

public static HKApplication getInstance() {
		if (instance == null) {
			instance = new HKApplication();
		}

		return instance;
	}
	
public void registerActivity(Activity activity) {
	activities.add(activity);
}
	

	
	
}
