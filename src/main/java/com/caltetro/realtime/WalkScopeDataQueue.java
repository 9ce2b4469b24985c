/*
 * Keeps filtered ECG data handles in arrival order, so the oldest sits at index 0. A consumer can
 * look at the first three entries and drop the oldest. isReady is true once requiredCount, which
 * starts at 3, are held, and third then returns non-null.
 */
package com.caltetro.realtime;

import android.util.Log;

import com.caltetro.jni.HKFilterUtils;
import com.caltetro.myheart.AppConfig;

import java.util.ArrayList;

public class WalkScopeDataQueue
{
	public static String logTag = "WalkScopeDataController";
	public static Boolean debugLogging = AppConfig.DEBUG;
	
	public static int requiredCount = 3;
	
	protected ArrayList<HKFilterUtils.EcgDataHandle> queue;
	
	public WalkScopeDataQueue()
	{
		this.queue = new ArrayList<HKFilterUtils.EcgDataHandle>();
	}
	
	public Boolean isReady()
	{
		return this.queue.size() >= requiredCount;
	}

	public void enqueue(final HKFilterUtils.EcgDataHandle ecgDataHandle)
	{
		this.queue.add(ecgDataHandle);
		
		if (debugLogging)
			Log.d(logTag,"add obj,data obj in array count is "+this.queue.size());
	}

	public void dropOldest()
	{
		// Throws IndexOutOfBoundsException on an empty queue, so callers check isReady or the size
		// first.
		this.queue.remove(0);
	}

	public HKFilterUtils.EcgDataHandle first()
	{
		// Also throws on an empty queue, while second and third return null when too short.
		return this.queue.get(0);
	}
	
	public HKFilterUtils.EcgDataHandle second()
	{
		if (this.queue.size() < 2)
			return null; 
		else
			return this.queue.get(1);
	}
	
	public HKFilterUtils.EcgDataHandle third()
	{
		if (this.queue.size() < 3)
			return null;
		else
			return this.queue.get(2);
	}
	
}
