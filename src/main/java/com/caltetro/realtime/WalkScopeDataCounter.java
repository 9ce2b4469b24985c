/*
 * Counts ECG data items received and drawn in one lazily created shared instance. The difference
 * is the backlog that ScopeRenderer reads to pick its chunk size, and both reset methods set both
 * counts back to zero.
 */
package com.caltetro.realtime;

import com.caltetro.myheart.AppConfig;

public class WalkScopeDataCounter {
	public static String TAG = "WalkScopeDataCaculator";
	public static Boolean DEBUG = AppConfig.DEBUG;
	
	protected int mDataRecieveCount = 0 ;
	protected int mDataDrawCount = 0 ;
	
    protected static WalkScopeDataCounter instance = null;
    
    protected WalkScopeDataCounter(){
        
    }

	/**
	 * The instance is created on the first call and then kept for the life of the process.
	 */
	public static WalkScopeDataCounter getInstance(){
        if(null == instance){
            instance = new WalkScopeDataCounter();
        }
        return instance;
    }
    
    public void resetDataCounts(){
    	mDataDrawCount = 0;
    	mDataRecieveCount = 0;
    }
    
    /**
     * CPU 拿出一个数据点开始绘制， mDataDrawCount +1
     */
    public void addDataDrawCount(){
    	mDataDrawCount +=1;
    	
    }
    
    /**
     * 接收线程 放入一个数据 ,并且把数据交给 绘制线程， mDataRecieveCount+1
     */
    public void addDataRecieveCount()
    {
    	mDataRecieveCount +=1;
    }
    
    public int getDataCountDistance()
    {
    	// Positive while received items wait to be drawn; e.g. 12 received and 5 drawn gives 7.
    	return mDataRecieveCount - mDataDrawCount;
    	
    }
    
    public int getDataDrawCount(){
    	return mDataDrawCount;
    }
    
    public int getDataRecieveCount(){
    	return mDataRecieveCount;
    }
    
    public void reset(){
        mDataDrawCount = 0;
        mDataRecieveCount = 0;
    }
}
