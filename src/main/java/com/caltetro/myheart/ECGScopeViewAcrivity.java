/*
 * Runs a live ECG capture screen. It connects to a Bluetooth recording device, draws the filtered
 * waveform on surface views, tracks heart rate and writes the incoming packets into a record.
 * Nearly all work goes through uiHandler: the Bluetooth receiver, the connect listeners, the
 * heart-rate listener and packet parsing post numbered messages. Those messages drive the flow
 * from enabling Bluetooth, through connecting a restored device or discovering and pairing one, to
 * the handshake, a countdown, the timed recording, the result-entry screen and the static viewer.
 * Shared Boolean flags such as paused, cancelled, aborted, recordingStarted and countDownFinished
 * choose the branches, and onCreate gives them their starting values.
 */
package com.caltetro.myheart;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caltetro.bluetooth.BluetoothDataExchangeService;
import com.caltetro.bluetooth.BluetoothHelper;
import com.caltetro.bluetooth.DeviceNameUtils;
import com.caltetro.bluetooth.BluetoothConnector.Connection;
import com.caltetro.data.RecordFormatter;
import com.caltetro.data.local_record.type.EcgRecordInfoType;
import com.caltetro.data.local_user.type.LocalUserInfoType;
import com.caltetro.ecg.report.Grid;
import com.caltetro.ecg.report.PaintFactory;
import com.caltetro.ecg.report.Pair;
import com.caltetro.ecg.report.WaveRenderer;
import com.caltetro.jni.HKECGProtocalUtils;
import com.caltetro.jni.HKFilterUtils;
import com.caltetro.jni.onHeartRateCaculateListener;
import com.caltetro.localdata.facade.LocalDataFacade;
import com.caltetro.navigation.ActivityLauncher;
import com.caltetro.navigation.BaseTask;
import com.caltetro.navigation.DeviceStatus;
import com.caltetro.navigation.DeviceStatus.StorageStatus;
import com.caltetro.navigation.SoundUtil;
import com.caltetro.realtime.ScopeRecordSession;
import com.caltetro.realtime.ScopeRenderer;
import com.caltetro.realtime.WalkScopeDataCounter;
import com.caltetro.realtime.WalkScopeDataQueue;
import com.caltetro.view.EcgTimerSeekBar;
import com.caltetro.xml.error.SerializeException;

import java.io.FileNotFoundException;

public class ECGScopeViewAcrivity extends BaseActivity {

	protected static String TAG = ECGScopeViewAcrivity.class.getSimpleName();
	protected static Boolean debugEnabled = AppConfig.DEBUG;

	protected LocalUserInfoType userInfo;
	
	/**
	 * Stays -1 until the first data packet arrives while a record session exists.
	 * handleProtocolData then computes the value once from that packet's baseline bytes and copies
	 * it into the record info.
	 */
	int baselineValue = -1;

	TextView countDownText;
	TextView warningText;
	TextView filterStatusText;
	TextView heartRateText;
	View backButton;
	EcgTimerSeekBar timerSeekBar;

	ImageView heartImage;
	SurfaceView scopeView;
	SurfaceView coordinateView;
	SurfaceView mvTagView;
	
	Boolean enabledFlag = false;
	/**
	 * Set by the first status packet, so that startDataCollection runs only once per screen.
	 */
	Boolean statusPacketSeen;
	Boolean recordReady;
	Boolean measuring;
	/**
	 * Set when discovery finds a device with a default name. A later discovery-finished broadcast
	 * is then ignored instead of being reported as no device found.
	 */
	Boolean deviceMatched = false;
	Boolean deviceConnected;
	/**
	 * Set by startDataCollection. In the adapter-off branch it decides between re-enabling the
	 * adapter and reporting a lost link.
	 */
	Boolean recordingStarted;
	Boolean paused;
	Boolean aborted;
	Boolean cancelled;
	Boolean completed = false;

	/**
	 * Whole seconds taken from packet counts: during the countdown from countDownTicks >> 2, and
	 * during recording from dataCount >> 2. Both shifts are integer, so 7 packets give 1.
	 */
	double elapsedSeconds;
	/**
	 * Target length read from settings in initSeekBar. Message 11 stops storing at durationSeconds
	 * << 2 packets, so 30 s allows 120.
	 */
	long durationSeconds;
	/**
	 * Number of packets written to the record. Each one counts as a quarter second, which is why
	 * totalTime is dataCount * 0.25f.
	 */
	int dataCount;
	int leadType;
	int countDownTicks;
	/**
	 * Limits from settings. updateHeartRateColor marks any rate not strictly between them in red.
	 */
	public int minHeartRate;
	public int maxHeartRate;
	int filterStatus;
	public int systolicPressure;
	public int diastolicPressure;
	public float bloodSugar;
	String patientId;
	String memo;
	/**
	 * Set by requestStop so that message 28 is posted only once. onDestroy skips finalizeRecord
	 * when it is set.
	 */
	boolean endRequested;
	/**
	 * False while message 16 counts down. Once true, data packets are stored through message 11,
	 * and storeRecord updates the saved record instead of inserting it.
	 */
	boolean countDownFinished;
	Boolean searching = false;

	/**
	 * Sliding window of filter input. fetchFilteredData needs three queued blocks before it
	 * produces output.
	 */
	WalkScopeDataQueue dataQueue;
	HKFilterUtils.RealTimeDisposerHandle filterConfig;
	HKFilterUtils.HeartRateCalculatorHandle calculatorHandle;
	protected BaseTask bluetoothConnection;
	ProgressDialog progressDialog;
	ProgressDialog cancelDialog;

	ScopeRenderer scopeRenderer;
	ScopeConfig scopeConfig;
	ScopeRecordSession recordManager;
	Grid grid;
	protected Grid.Speed speedType;
	protected Grid.Gain gainType;

	/**
	 * Values chosen by initScopeConfig from screenMetrics.sampleRate. createGrid and startWaveform
	 * read them when a surface is created.
	 */
	protected class ScopeConfig {
		int bufferSize;
		int decimation;
		int gridSize;
	}
	
	protected void initRecorder(){
		// recordReady guards against a second session replacing one that already holds written
		// packets.
		if(!recordReady) {
			this.recordManager = new ScopeRecordSession(this);
			recordReady = true;
		}
	}
	
	protected void showNoHeartRateWarning(){
		heartRateText.setText(R.string.no_heart_rate_warning);
		heartRateText.setBackgroundColor(Color.RED);
	}

	
	@Override
	protected void onServiceReady(){
		// Tells the bound background service that a capture is running. onDestroy clears the flag
		// again when the service is ready.
		if(serviceBinder != null) {
			serviceBinder.setEcgRunning(true);
		}
		super.onServiceReady();
	}
	
	protected void requestStop(){
		// The storer is closed first, so no later message 11 adds data to the file. If the screen
		// is paused, only a notification is shown and endRequested stays false; onResume calls
		// this method again because isRecording is then still true.
		recordManager.closeStorer();
		if(paused){
			showNotification(1, 
					getString(R.string.notificaion_backwork_ecg_is_end),
					getString(R.string.notificaion_backwork_ecg_title),
					getString(R.string.notification_backwork_ecg_content_is_end));
			return;
		}
		
		// The endRequested guard means repeated stop requests open the result screen only once.
		if(!endRequested){
			endRequested = true;
			uiHandler.sendEmptyMessage(28);
		}
	}
	
	protected void resetConnection(){
		deviceConnected = false;
		// Queued draw and store messages are dropped before the link is torn down, so no packet is
		// handled afterwards.
		removePendingMessages();
		disconnectDevice();
	}
	
	protected void exitScope(){
		resetConnection();
		// If no packet was ever stored there is nothing to save, so the screen just closes without
		// the result flow.
		if(dataCount == 0) {
			finish();
			return;
		}
		requestStop();
	}
	
	protected boolean isRecording(){
		// True only when recording has started and deviceConnected has since been cleared, by
		// resetConnection or message 27. onPause, onResume and the adapter-off branch rely on it.
		return (!deviceConnected && recordingStarted);
	}
	
	//蓝牙传输服务
	BluetoothDataExchangeService.LocalBinder exchangeService;
	
	/**
	 * Starting the service as well as binding it keeps the service alive apart from the binding
	 * until onDestroy calls stopService.
	 */
	protected void bindExchangeService(){
		Intent service = new Intent(this, BluetoothDataExchangeService.class);
		bindService(service, exchangeServiceConnection, Context.BIND_AUTO_CREATE);
		startService(service);
	}
	
	protected void onBluetoothConnected(){
		// Returns quietly if the service binding has not arrived yet. In that case the exchange
		// service receives neither the handler nor the connection.
		if(this.exchangeService == null) return;
		exchangeService.setHandler(this.uiHandler);
		exchangeService.setConnection(BluetoothHelper.getConnection());
		exchangeService.resume();
		Notification notification = buildNotification(
				getString(R.string.notificaion_backwork_ecg_is_running), 
				getString(R.string.notificaion_backwork_ecg_title),
				getString(R.string.notification_backwork_ecg_content_is_running));
		// Making the service foreground with notification id 1 lets the transfer go on while the
		// screen is in the background. onDestroy removes it with stopForeground(true).
		exchangeService.getService().startForeground(1, notification);
	}
	
	@SuppressWarnings("deprecation") BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// This broadcast is sent by onDeviceConnected of this same screen, so the hand-off to
			// the exchange service happens after the connection is stored in BluetoothHelper.
			if ("com.caltetro.action.connect_bluetooth_succuess".equals(action)) {
				
				onBluetoothConnected();
				
			}else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {

				BluetoothDevice device= intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Shows the auto-pairing dialog, then answers the pairing request with the PIN
				// from resources.
				uiHandler.sendEmptyMessage(7);
				BluetoothHelper.pairWithPin(device, getString(R.string.pin_code));
				
			}else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				
				int state=intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
			    switch(state){
				    case BluetoothAdapter.STATE_ON:
				    	connectDevice();
				    	break;
				    case BluetoothAdapter.STATE_OFF:
				    	// Skipped when the session has already lost its device or was cancelled or
				    	// aborted. Before recording starts the adapter is simply switched back on,
				    	// and during recording message 27 ends the session.
				    	if(isRecording()) break;
				    	if(cancelled || aborted) break;
				    	if(!recordingStarted) BluetoothHelper.enableAdapter();
				    	else uiHandler.sendEmptyMessage(27);
				    	break;
				    case BluetoothAdapter.STATE_TURNING_OFF:
				    	break;
				    case BluetoothAdapter.STATE_TURNING_ON:
				    	break;
				    default:
				    	break;
			    }
			    
			}else if(BluetoothDevice.ACTION_FOUND.equals(action)){
				BluetoothDevice device= intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if(device == null) return;
				if(device.getName() == null) return;
				// Only devices with a default name are paired. deviceMatched stops the
				// discovery-finished branch from showing the no-device dialog.
				if (DeviceNameUtils.isDefaultDeviceName(context, device.getName())) {
					deviceMatched = true;
					BluetoothHelper.notifyPinRequest(device, getString(R.string.pin_code), deviceFoundListener);
				}
				
			}else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
				if(deviceMatched) return;
				// Reports no device found only for a search started by message 6 that matched
				// nothing.
				if(!searching) return;
				uiHandler.sendEmptyMessage(8);
				
			}else if("com.caltetro.action.ecg_info_add_config_finish".equals(action)){
				// registered, but nothing to do here
			}
		}
	};
	
	/**
	 * Runs every UI and record step in one place, so the flags and counters it changes are touched
	 * from a single handler.
	 */
	protected Handler uiHandler = new Handler() {
		
		public void handleMessage(Message msg) {

			HKFilterUtils.EcgDataHandle data = null;
			HKECGProtocalUtils.EcgParsedPacketHandle packet = null;

			switch (msg.what) {
			
			case 25: // storage not available
				showErrorAndFinish(getString(R.string.hardware_error), 
						(String)msg.obj);
				break;
				
			case 6: // search for devices
				searching = true;
				BluetoothHelper.startDiscovery();
				progressDialog.setMessage(getResources().getString(R.string.searching_caltetro_device));
				if(canShowDialog()) progressDialog.show();
				break;
				
			case 4: // opening bluetooth
				progressDialog.setMessage(getResources().getString(R.string.opening_bluetooth));
				if(canShowDialog()) progressDialog.show();
				break;
				
			case 5: // connecting the record device
				progressDialog.setMessage(getResources().getString(R.string.connecting_record_device));
				if(canShowDialog()) progressDialog.show();
				break;
				
			// Each filtered block is enqueued, null ones included, before the null check. A null
			// block therefore takes a slot in the queue but is neither measured nor drawn.
			case 2: // filtered data ready to draw
				data = (HKFilterUtils.EcgDataHandle) msg.obj;
				int baseline = msg.arg1;
				dataQueue.enqueue(data);
				if(data == null) return;
				HKFilterUtils.calculateHeartRate(calculatorHandle, data);
				double[] disposedData = getFilteredSamples(baseline);
				if(disposedData != null){
					// While paused, samples are not drawn, but the oldest block is still dropped,
					// so the queue keeps moving and onResume restarts the scope from live data.
					if(!paused) scopeRenderer.appendSamples(disposedData);
					dataQueue.dropOldest();
					WalkScopeDataCounter.getInstance().addDataDrawCount();
				}
				break;
				
			case 16: // count down before recording
				// Each countdown message shows 5 minus the elapsed seconds, then derives elapsed
				// from ticks counted before the increment, at four messages per second. The 25th
				// message sets elapsed to 24 >> 2 = 6, so the 26th saves the initial record and
				// ends the countdown.
				if(elapsedSeconds <= 5){
					String text = String.format(getResources().getString(R.string.count_down_tip), 5 - (int)elapsedSeconds);
					countDownText.setText(text);
					elapsedSeconds = countDownTicks >> 2;
					countDownTicks++;
				}else{
					saveRecord(ECGScopeViewAcrivity.this);
					elapsedSeconds = 0;
					countDownTicks = 0;
					countDownFinished = true;
					countDownText.setVisibility(View.GONE);
				}
				break;
				
			case 12: // hand shaking
				progressDialog.setMessage(getString(R.string.shaking_hand));
				if(canShowDialog()) progressDialog.show();
				break;
				
			case 13: // hide progress dialog
				progressDialog.dismiss();
				break;
				
			case 1:
			case 23: // parsed packet
				packet = (HKECGProtocalUtils.EcgParsedPacketHandle) msg.obj;
				handleProtocolData(packet);
				break;
				
			case 7: // auto pairing
				progressDialog.setMessage(getResources().getString(R.string.auto_pairing));
				if(canShowDialog()) progressDialog.show();
				break;
				
			case 9: // measure progress
				// Progress follows elapsedSeconds. The exact equality with durationSeconds
				// triggers the end, and completed makes the ringtone play only once.
				if(elapsedSeconds < durationSeconds){
					timerSeekBar.setProgress((int)elapsedSeconds);
				}else if(elapsedSeconds == durationSeconds){
					uiHandler.sendEmptyMessage(14);
					if(!completed){
						completed = true;
						SoundUtil.playRingtone(ECGScopeViewAcrivity.this);
					}
				}
				break;
				
			case 27: // bluetooth turned off while recording
				// aborted stops the adapter-off branch and onPause from acting again. The dialog's
				// listener then leaves through exitScope.
				aborted = true;
				deviceConnected = false;
				BluetoothHelper.disableAdapter();
				showMessageWithListener(getString(R.string.bluetooth_error_title), 
						getString(R.string.bluetooth_error_tip), errorDialogListener);
				SoundUtil.playRingtone(ECGScopeViewAcrivity.this);
				break;
				
			case 28: // prepare the result
				progressDialog.setMessage(getString(R.string.prepareing_data));
				if(canShowDialog()){
					progressDialog.setCancelable(false);
					progressDialog.show();
				}
				// The preparing dialog is not cancellable and stays up for one second before
				// message 29 opens the result-entry screen.
				sendEmptyMessageDelayed(29, 1000);
				break;
				
			case 29: // show the result
				progressDialog.setCancelable(true);
				progressDialog.dismiss();
				showResult();
				break;
				
			case 8: // no device found
				showNoDeviceDialog();
				break;
				
			case 11: // save packet to the record
				packet = (HKECGProtocalUtils.EcgParsedPacketHandle) msg.obj;
				
				// Packets are dropped when there is no session or once durationSeconds << 2
				// packets are stored, so the record never exceeds the target length.
				if(recordManager == null
						|| packet == null
						|| (dataCount >= (durationSeconds << 2))) return;
				
				recordManager.writePacket(packet);
				dataCount++;
				elapsedSeconds = dataCount >> 2;
				
				break;
				
			case 32: // canceling
				cancelDialog.setMessage(getString(R.string.canceling_operation));
				cancelDialog.show();
				break;
				
			case 14: // recording time reached
				// measuring is set and cleared again by message 15, which then falls through to
				// exitScope.
				measuring = true;
				this.sendEmptyMessage(15);
				break;
				
			case 30: // no heart rate
				showNoHeartRateWarning();
				break;
				
			case 15: // measuring finished
				measuring = false;
				// falls through
			case 31: // close the screen
				exitScope();
				break;
				
			case 20: // heart rate changed
				int heartRate = msg.arg1;
				showHeartRate(heartRate);
				updateHeartRateColor(heartRate);
				break;
			
			case 21: // heart beat
				heartImage.setImageDrawable(getResources().getDrawable(R.drawable.heart_big));
				// Shows the big heart and returns to the small one 5 ms later through message 22.
				// Removing any queued 22 keeps overlapping beats from stacking up.
				uiHandler.sendEmptyMessageDelayed(22, 5);
				break;
				
			case 22: // heart beat over
				uiHandler.removeMessages(22);
				heartImage.setImageDrawable(getResources().getDrawable(R.drawable.heart_small));
				break;
				
			case 33: // filter status
				int status = msg.arg1;
				updateWarningText(status);
				break;

			default:
				break;
			}
			
		}
		
	};

	/**
	 * Status codes other than 0, 1 and 2 leave the warning as it is.
	 */
	protected void updateWarningText(int status){
		switch(status) {
			case 0: // normal
				warningText.setVisibility(View.GONE);
				break;
			case 1: // too much interference
				warningText.setBackgroundColor(Color.YELLOW);
				warningText.setText(R.string.too_much_interence);
				warningText.setVisibility(View.VISIBLE);
				break;
			case 2: // lead off
				warningText.setBackgroundColor(Color.YELLOW);
				warningText.setText(R.string.lead_off);
				warningText.setVisibility(View.VISIBLE);
				break;
		}
	}
	
	protected void saveRecord(Context context){
		// Runs when the countdown ends and inserts the record with memo and patient id marked as
		// not modified. Storage errors are only printed, so capture goes on even if this insert
		// fails.
		if(recordManager == null) return;
		EcgRecordInfoType info = recordManager.getRecordInfo();
		info.hasMdfMemo = RecordFormatter.MemoModifyState.NO_MODIFY.getValue();
		info.hasMdfPctid = RecordFormatter.PctidModifyState.NO_MODIFY.getValue();
		try {
			LocalDataFacade.getRecordRepo(context).save(info);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (SerializeException e) {
			e.printStackTrace();
		}
	}

	protected SurfaceHolder.Callback coordinateCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Whichever of this callback and the mV tag callback runs first builds the grid that
			// both of them use.
			Pair<Float> pixelSize = PaintFactory.measureView(coordinateView);
			startWaveform(holder, pixelSize);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {

		}

	};
	
	/**
	 * Shares grid with the coordinate callback; whichever surface is created first builds
	 * the grid.
	 */
	protected SurfaceHolder.Callback mvTagCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Measures coordinateView instead of this surface, so the calibration mark uses the
			// same pixel size as the grid.
			Pair<Float> pixelSize = PaintFactory.measureView(coordinateView);
			startMvTagDraw(holder, pixelSize);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {

		}

	};
	
	/**
	 * Used when reconnecting to a restored device. A failure falls back to discovery unless the
	 * user cancelled, in which case message 31 closes the screen.
	 */
	protected BluetoothHelper.ConnectListener connectListener = new BluetoothHelper.ConnectListener() {
		
		@Override
		public void onConnected(Connection connection, BluetoothDevice device) {
			if(cancelled){
				uiHandler.sendEmptyMessage(31);
				return;
			}
			onDeviceConnected(connection, device);
			uiHandler.sendEmptyMessage(12);
		}
		
		@Override
		public void onError(String error) {
			if(!cancelled){
				uiHandler.sendEmptyMessage(6);
			}else{
				uiHandler.sendEmptyMessage(31);
			}
		}
	};

	/**
	 * Used for a device found by discovery. A failure goes straight to the no-device dialog
	 * instead of searching again.
	 */
	protected BluetoothHelper.ConnectListener connectCallback = new BluetoothHelper.ConnectListener() {
		
		@Override
		public void onConnected(Connection connection, BluetoothDevice device) {
			onDeviceConnected(connection, device);
			uiHandler.sendEmptyMessage(12);
		}
		
		@Override
		public void onError(String error) {
			uiHandler.sendEmptyMessage(8);
		}
	};
	
	protected BluetoothHelper.PinCallback deviceFoundListener = new BluetoothHelper.PinCallback() {
		
		@Override
		public void onPinRequest(String passKey, String defaultPassKey, BluetoothDevice device) {
			// The connection is started from the PIN callback, and the handle is kept in
			// bluetoothConnection.
			bluetoothConnection = BluetoothHelper.connectInBackground(
					ECGScopeViewAcrivity.this, device, connectCallback);
		}
	};
	
	protected DialogInterface.OnClickListener errorDialogListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			exitScope();
		}

	};

	protected void showResult(){
		ActivityLauncher.startEcgInfoConfigForResult(this);
	}

	protected void removePendingMessages(){
		uiHandler.removeMessages(2);
		uiHandler.removeMessages(11);
	}
	
	protected void disconnectDevice(){
		if(exchangeService != null) exchangeService.stop();
		BluetoothHelper.disconnect(this);
	}

	ServiceConnection exchangeServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			exchangeService = (BluetoothDataExchangeService.LocalBinder)service;
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Stops the exchange when the service connection drops unexpectedly.
			exchangeService.stop();
		}
	};

	/**
	 * Used from onDestroy when no stop was requested. It fills in duration and min, max and
	 * average heart rate from the calculator before storing the record.
	 */
	protected void finalizeRecord() {
		if (recordManager != null){
			EcgRecordInfoType recordInfo = recordManager.getRecordInfo();
			recordInfo.totalTime = dataCount * 0.25f;
			recordInfo.maxHr = HKFilterUtils.getMaxHeartRate(calculatorHandle);
			recordInfo.minHr = HKFilterUtils.getMinHeartRate(calculatorHandle);
			recordInfo.avgHr = HKFilterUtils.getAvgHeartRate(calculatorHandle);
			storeRecord();
		}
	}

	/**
	 * The countdown's saveRecord has already inserted the record; after it the record is updated,
	 * so that it is not stored twice. A record that cannot be stored is told with a toast.
	 */
	protected void storeRecord() {
		// Before the countdown has saved anything, the session writes the record itself.
		// Afterwards the repository entry is updated, so the record is not inserted twice.
		if(!countDownFinished) {
			if(!recordManager.saveRecord())
				Toast.makeText(this, R.string.scope_record_error_file_error, Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			LocalDataFacade.getRecordRepo(this).update(recordManager.getRecordInfo());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.scope_record_error_file_error, Toast.LENGTH_SHORT).show();
		} catch (SerializeException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.scope_record_error_file_error, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Copies what the result screen returned into the record and marks the patient id as modified.
	 * The memo's modify state keeps the NO_MODIFY set in saveRecord.
	 */
	protected void updateRecordInfo() {
		if (recordManager != null){
			EcgRecordInfoType recordInfo = recordManager.getRecordInfo();
			recordInfo.maxHr = HKFilterUtils.getMaxHeartRate(calculatorHandle);
			recordInfo.minHr = HKFilterUtils.getMinHeartRate(calculatorHandle);
			recordInfo.avgHr = HKFilterUtils.getAvgHeartRate(calculatorHandle);
			recordInfo.totalTime = dataCount * 0.25f;
			recordInfo.memo = memo;
			recordInfo.leadType = leadType;
			recordInfo.systolicPressure = systolicPressure;
			recordInfo.diastolicPressure = diastolicPressure;
			recordInfo.bloodSugar = bloodSugar;
			recordInfo.localUserId = patientId;
			recordInfo.hasMdfPctid = RecordFormatter.PctidModifyState.MODIFYED.getValue();
			storeRecord();
		}
	}

	protected void readIntentExtras(Intent data){
		// Every value comes from the extras bundle. After the record is updated, the screen goes
		// on to the static viewer.
		patientId = data.getExtras().getString("extra_ecg_info_patient_id");
		memo = data.getExtras().getString("extra_ecg_info_memo");
		userInfo = data.getExtras().getParcelable("extra_patient_info");
		leadType = data.getExtras().getInt("extra_ecg_info_lead_type");
		systolicPressure = data.getExtras().getInt("extra_ecg_info_systolic_pressure");
		diastolicPressure = data.getExtras().getInt("extra_ecg_info_diastolic_pressure");
		bloodSugar = data.getExtras().getFloat("extra_ecg_info_blood_sugar");
		updateRecordInfo();
		finishWithResult();
	}

	protected void initViews() {
		((TextView)findViewById(R.id.title)).setText(R.string.title_check);
		((TextView)findViewById(R.id.title_shawdow)).setText(R.string.title_check);
		hideLayouts();
		backButton = findViewById(R.id.back);
		backButton.setOnClickListener(backClickListener);
	}

	protected void startWaveform(SurfaceHolder holder, Pair<Float> pixelSize){
		// The grid is created only if the mV tag surface has not built it yet. The renderer is
		// rebuilt each time this surface is created.
		if(this.grid == null){
			createGrid(pixelSize);
		}
		scopeRenderer = new ScopeRenderer(this.scopeView, this.grid,
				0.25f, 128, scopeConfig.gridSize, this);
		WaveRenderer.drawGridAsync(holder, grid);
	}
	
	protected void onDeviceConnected(Connection connection, BluetoothDevice device){
		// deviceConnected must be true before the broadcast, because isRecording and the
		// adapter-off branch read it.
		deviceConnected = true;

		BluetoothHelper.setConnection(connection);
		BluetoothHelper.setDevice(device);
		BluetoothHelper.saveDevice(this, device);

		Intent connectSuccess = new Intent("com.caltetro.action.connect_bluetooth_succuess");
		// The broadcast reaches this screen's own receiver, which calls onBluetoothConnected.
		sendBroadcast(connectSuccess);
	}

	protected void createGrid(Pair<Float> pixelSize){
		// The grid spans bufferSize units across and the measured pixel height down. Its cycle
		// count is half the major step value.
		this.grid = new Grid(pixelSize,
				new Pair<Float>((float)scopeConfig.bufferSize, pixelSize.y),
				this.speedType, this.gainType, scopeConfig.decimation);
		grid.setCycleCount((int)(grid.getMajorStepValue() / 2));
	}

	protected void handleProtocolData(HKECGProtocalUtils.EcgParsedPacketHandle packet){
		byte[] bytes;
		if(packet == null) return;
		int type = HKECGProtocalUtils.getDataType(packet);
		// Status packets (type 1) start collection only the first time. Data packets (type 2) feed
		// the filter pipeline on every arrival, and other types are ignored.
		if(isStatusPacket(type)){
			if(statusPacketSeen == false) {
				statusPacketSeen = true;
				startDataCollection();
			}
		} else if (isDataPacket(type)) {
			if(baselineValue == -1 && recordManager != null){
				bytes = HKECGProtocalUtils.getBaselineData(packet);
				baselineValue = HKFilterUtils.calculateBaselineValue(bytes[0], bytes[1]);
				recordManager.getRecordInfo().baseLine = baselineValue;
			}
			sendFilteredData(HKFilterUtils.allocEcgData(HKECGProtocalUtils.getEcgData(packet)), baselineValue);
			// Until the countdown ends, each data packet advances the countdown through message 16
			// instead of being stored.
			if(countDownFinished){
				Message message = uiHandler.obtainMessage(11);
				message.obj = packet;
				uiHandler.sendMessage(message);
				this.uiHandler.sendEmptyMessage(9);
			}else{
				this.uiHandler.sendEmptyMessage(16);
			}
		}
	}

	protected void sendFilteredData(HKFilterUtils.EcgDataHandle data, int baseline){
		Message message = uiHandler.obtainMessage(2);
		message.arg1 = baseline;
		message.obj = data;
		uiHandler.sendMessage(message);
	}

	protected void initScopeView(){
		scopeView = (SurfaceView) findViewById(R.id.scope_sfv);
	}
	
	protected void startMvTagDraw(SurfaceHolder holder, Pair<Float> pixelSize){
		if(this.grid == null){
			createGrid(pixelSize);
		}
		WaveRenderer.drawCalibrationAsync(holder, grid, 
				PaintFactory.createPaint(Color.GREEN,1f), 20);
	}
	
	protected boolean isStatusPacket(int type){
		return type == 1;
	}
	
	

	protected void initCoordinateView(){
		coordinateView = (SurfaceView) findViewById(R.id.coordinate_sfv);
		coordinateView.setZOrderOnTop(true);
		coordinateView.getHolder().setFormat(PixelFormat.TRANSPARENT);
		coordinateView.getHolder().addCallback(coordinateCallback);
	}
	
	protected void initMvTagView(){
		mvTagView = (SurfaceView) findViewById(R.id.mv_tag_sfv);
		mvTagView.getHolder().setFormat(PixelFormat.TRANSPARENT);
		mvTagView.getHolder().addCallback(mvTagCallback);
	}
	
	protected boolean isDataPacket(int type){
		return type == 2;
	}
	
	protected HKFilterUtils.EcgDataHandle fetchFilteredData(int baseline){
		// Filters the middle of three queued blocks, using its neighbours as context. The caller
		// gets that middle block back and drops the oldest afterwards, so each block is drawn once
		// it has both neighbours.
		if(!dataQueue.isReady()) return null;
		HKFilterUtils.EcgDataHandle lastData = dataQueue.first();
		HKFilterUtils.EcgDataHandle curData = dataQueue.second();
		HKFilterUtils.EcgDataHandle nextData = dataQueue.third();
		HKFilterUtils.disposeRealTimeData(filterConfig, lastData, curData, nextData, baseline);
		return curData;
	}

	protected void initHeartRateViews(){
		heartRateText = (TextView) findViewById(R.id.walk_heart_rate);
		heartRateText.setTextColor(Color.GREEN);
		heartRateText.setText(R.string.no_heart_rate_warning);
		heartRateText.setBackgroundColor(Color.YELLOW);
		heartImage = (ImageView)findViewById(R.id.heart_beat_img);
	}
	
	protected void initSeekBar(){
		timerSeekBar = (EcgTimerSeekBar) findViewById(R.id.seekbar_ecg_time);
		// durationSeconds stays 0 when the layout has no seek bar. In that case message 11 stores
		// no packets.
		if(timerSeekBar != null){
			durationSeconds = ExportSettings.getEcgCollectTime(this);
			timerSeekBar.setMax((int)(durationSeconds));
		}
	}
	
	protected double[] getFilteredSamples(int baseline){
		HKFilterUtils.EcgDataHandle data = fetchFilteredData(baseline);
		if(data != null) return HKFilterUtils.getDisposedData(data);
		return null;
	}
	
	protected void initFilterStatus(){
		filterStatusText = (TextView) findViewById(R.id.filter_status_text);
		filterStatusText.setTextColor(Color.GREEN);
		filterStatus = ExportSettings.getEcgFlitterType(this);
		// Filter type 1 is shown with the filter-closed tip; any other value is shown as open.
		if(filterStatus == 1){
			filterStatusText.setText(R.string.filter_close_tip);
		}else{
			filterStatusText.setText(R.string.filter_open_tip);
		}
	}

	protected void showHeartRate(int heartRate){
		String value;
		// Rates below 10 get the two_zero text in front and rates from 10 to 99 the one_zero text,
		// so 7 becomes that prefix followed by 7.
		if(heartRate < 10){
			value = getString(R.string.two_zero) + heartRate;
		}else if(heartRate < 100 && heartRate >= 10){
			value = getString(R.string.one_zero) + heartRate;
		}else{
			value = Integer.toString(heartRate);
		}
		heartRateText.setText(value);
	}
	
	protected void initDialogs(){
		progressDialog = new ProgressDialog(this);
		cancelDialog = new ProgressDialog(this);
		// Cancelling the progress dialog marks the session cancelled and aborted. A pending
		// connect result then closes the screen through message 31.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				aborted = true;
				cancelled = true;
				uiHandler.sendEmptyMessage(32);
			}
		});
	}
	
	protected void updateHeartRateColor(int heartRate){
		// Both limits are exclusive. With limits 40 and 180, a rate of 55 turns yellow, 75 turns
		// green on a transparent background and 40 turns red.
		if(heartRate > minHeartRate && heartRate < maxHeartRate){
			if(heartRate < 60 || heartRate > 100){
				heartRateText.setBackgroundColor(Color.YELLOW);
			}else{
				heartRateText.setTextColor(Color.GREEN);
				heartRateText.setBackgroundColor(Color.TRANSPARENT);
			}
		}else{
			heartRateText.setBackgroundColor(Color.RED);
		}
	}
	
	protected Boolean canShowDialog(){
		// Prevents showing the dialog again while it is open, after a cancel, or while the
		// activity is finishing.
		return !progressDialog.isShowing() && !cancelled && !this.isFinishing();
	}
	
	protected void initCountDownText(){
		countDownText = (TextView) findViewById(R.id.count_down_number);
		countDownText.setTextColor(Color.GREEN);
	}
	
	protected void initWarningText(){
		warningText= (TextView) findViewById(R.id.warnning_text);
		warningText.setTextColor(Color.GREEN);
	}
	
	protected void loadHeartRateLimits(){
		minHeartRate = ExportSettings.getSeriousLowHeartrate(this);
		maxHeartRate = ExportSettings.getSeriousHighHeartrate(this);
	}

	protected void hideLayouts(){
		LinearLayout type = (LinearLayout)findViewById(R.id.type);
		LinearLayout rightOp = (LinearLayout)findViewById(R.id.right_op);
		LinearLayout titleDetail = (LinearLayout)findViewById(R.id.title_user_detail);
		type.setVisibility(View.GONE);
		rightOp.setVisibility(View.GONE);
		titleDetail.setVisibility(View.GONE);
	}

	protected void ensureBluetoothEnabled(){
		BluetoothAdapter adapter = BluetoothHelper.getAdapter();
		// With the adapter off, the connection starts later from the STATE_ON branch of the
		// receiver.
		if(adapter.isEnabled()) connectDevice();
		else {
			uiHandler.sendEmptyMessage(4);
			BluetoothHelper.enableAdapter();
		}
	}

	protected void connectDevice(){
		if(!BluetoothHelper.getAdapter().isEnabled()) return;
		// A device restored from storage is connected directly. Without one, message 6 starts
		// discovery.
		if(BluetoothHelper.restoreDevice(this)){
			this.uiHandler.sendEmptyMessage(5);
			bluetoothConnection = BluetoothHelper.connectInBackground(
					ECGScopeViewAcrivity.this, BluetoothHelper.getDevice(), connectListener);
		}else{
			uiHandler.sendEmptyMessage(6);
		}
	}
	
	protected void initScopeConfig(){
		scopeConfig = new ScopeConfig();
		// For rates from 1025 to 2048, the largest i from 8 down to 5 is picked such that i << 8
		// is at least the rate, (i << 9) / rate is at most 2 and the rate divides by i << 2. For
		// 1280: 7 and 6 fail the divisibility test (1280 % 28 = 20, 1280 % 24 = 8), and 5 passes,
		// so decimation is 5. If none fits, 8 is kept.
		if((screenMetrics.sampleRate > 1024)
				&& (screenMetrics.sampleRate <= 2048)) {

			scopeConfig.decimation = 8;
			for (int i = 8; i > 4; i--) {
				boolean greaterThanScreen = (i << 8) >= screenMetrics.sampleRate;
				boolean lessThanBuffer = ((i << 9) / screenMetrics.sampleRate) <= 2;
				if (screenMetrics.sampleRate % (i << 2) == 0
						&& greaterThanScreen && lessThanBuffer) {
					scopeConfig.decimation = i;
					break;
				}
			}
			scopeConfig.bufferSize = screenMetrics.sampleRate;

		}else if(screenMetrics.sampleRate > 2048){
			scopeConfig.decimation = 8;
			scopeConfig.bufferSize = 2048;
		}else{
			scopeConfig.decimation = 4;
			scopeConfig.bufferSize = screenMetrics.sampleRate;
		}
		scopeConfig.gridSize = 4;
	}
	
	protected void startDataCollection(){
		// Clears the draw counters, hides the handshake dialog and starts the progress bar before
		// the record session is created.
		WalkScopeDataCounter.getInstance().resetDataCounts();
		this.uiHandler.sendEmptyMessage(13);
		this.uiHandler.sendEmptyMessage(9);
		recordingStarted = true;
		initRecorder();
	}
	
	protected void showNoDeviceDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.no_device_found));
		builder.setTitle(getResources().getString(R.string.connect_error));
		builder.setPositiveButton(getResources().getString(R.string.cancel_connect),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						aborted = true;
						finish();
					}
				});
		builder.setNegativeButton(getResources().getString(R.string.retry_connect),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Retry clears aborted so that the adapter-off branch and onPause act
						// normally again.
						aborted = false;
						connectDevice();
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	protected String getStartErrorMessage(StorageStatus status){
		int id = 0;
		// Returns null for any other status, and checkStorageAvailable then posts a null message
		// text.
		if(status == StorageStatus.LOW_MEMORY) id = R.string.ecg_start_error_low_memory;
		else if(status == StorageStatus.NO_SD_CARD) id = R.string.ecg_start_error_no_sd;
		else if(status == StorageStatus.SD_CARD_LOW_SPACE) id = R.string.ecg_start_error_sd_low_space;
		else return null;
		return getString(id);
	}
	
	protected boolean checkStorageAvailable(){
		// On failure the error message is posted and aborted is set, so onCreate never starts
		// Bluetooth.
		StorageStatus status = DeviceStatus.checkStorage(this);
		boolean ok = status == StorageStatus.ALL_AVALABLE;
		if(!ok){
			aborted = true;
			Message msg = uiHandler.obtainMessage(25);
			msg.obj = this.getStartErrorMessage(status);
			uiHandler.sendMessage(msg);
		}
		return ok;
	}

	/**
	 * Display units other than 0 to 3 leave gainType unchanged, which is null on first use.
	 * The speed is always ENUM_VX_25.
	 */
	protected void initGridScale(){
		int displayUnit = ExportSettings.getEcgDisplayUnit(this);
		if(displayUnit == 0){
			this.gainType = Grid.Gain.ENUM_KY_2_5;
		}else if(displayUnit == 1){
			this.gainType = Grid.Gain.ENUM_KY_5;
		}else if(displayUnit == 2){
			this.gainType = Grid.Gain.ENUM_KY_10;
		}else if(displayUnit == 3){
			this.gainType = Grid.Gain.ENUM_KY_20;
		}
		this.speedType = Grid.Speed.ENUM_VX_25;
	}
	
	protected void finishWithResult(){
		// Passes the finished record and the patient info to the static viewer, then closes this
		// screen.
		ActivityLauncher.startStaticScope(this, this.recordManager.getRecordInfo(), 
				this.userInfo, true);
		finish();
	}
	
	protected View.OnClickListener backClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Without returned data, message 29 opens the result-entry screen again, so a record
		// cannot leave without that step.
		if(data == null){
			uiHandler.sendEmptyMessage(29);
			return;
		}
		if (requestCode == 101) readIntentExtras(data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Posts every calculator event as a message, so the view updates happen in uiHandler.
	 */
	protected onHeartRateCaculateListener heartRateListener = new onHeartRateCaculateListener() {
		
		@Override
		public void onGetHeartRate(int channelId, int heartRate) {
			Message msg = uiHandler.obtainMessage(20);
			msg.arg1 = heartRate;
			uiHandler.sendMessage(msg);
		}
		
		@Override
		public void onCaculatorStatusChange(int status) {
			Message msg = uiHandler.obtainMessage(33);
			msg.arg1 = status;
			msg.sendToTarget();
		}

		@Override
		public void onCheckBeat(int channelId) {
			// While paused, no beat image is shown and no beep is played.
			if(!paused){
			    uiHandler.sendEmptyMessage(21);
			    SoundUtil.playBeep(ECGScopeViewAcrivity.this);
			}
		}
		
		@Override
		public void onNoHeartRateWarning() {
			uiHandler.sendEmptyMessage(30);
		}
	};
	
	@Override
	public void onBackPressed() {
		// Back goes through the same teardown as the close message: it disconnects, then either
		// finishes or starts the stop flow.
		exitScope();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ecg_scope_view);

		bindExchangeService();
		
		IntentFilter intentFilter= new IntentFilter();
		intentFilter.addAction("com.caltetro.action.connect_bluetooth_succuess");
		intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		intentFilter.addAction("com.caltetro.action.ecg_info_add_config_finish");
		intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(bluetoothReceiver, intentFilter);

		// The boxed flags start as null, and several branches unbox them, so they must be set
		// before any message or broadcast is handled.
		recordReady = false;
		statusPacketSeen = false;
		measuring = false;
		countDownTicks = 0;
		dataCount = 0;
		countDownFinished = false;
		endRequested = false;
		paused = false;
		deviceConnected = false;
		recordingStarted = false;
		aborted = false;
		cancelled = false;
		
		// Must come before the surfaces are set up: createGrid reads scopeConfig when a
		// surface is created.
		initScopeConfig();
		
		initViews();
		initScopeView();
		initCoordinateView();
		initMvTagView();
		initHeartRateViews();
		initDialogs();
		initCountDownText();
		initWarningText();
		// Bluetooth starts only when storage is available. Otherwise message 25 shows the error
		// and closes the screen.
		if(checkStorageAvailable()) ensureBluetoothEnabled();
		initSeekBar();
		initFilterStatus();
		initGridScale();
		loadHeartRateLimits();

		dataQueue = new WalkScopeDataQueue();
		// The heart-rate calculator and the real-time filter are allocated here, and the handlers
		// for messages 2 and 11 depend on them.
		calculatorHandle = HKFilterUtils.allocHeartRateCalculator(heartRateListener, 0);
		WalkScopeDataCounter.getInstance().reset();
		HKECGProtocalUtils.initParser(WalkScopeDataCounter.getInstance());
		filterConfig = HKFilterUtils.allocRealTimeDisposer(ExportSettings.getEcgFlitterType(this));

		acquireWakeLock();
		// These flags let the capture screen show and wake the display over the lock screen. The
		// wake lock acquired just before is released in onDestroy.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | 
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		bindBackgroundService();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		// A session that ended without the stop flow is still saved with its statistics.
		if(!endRequested) finalizeRecord();
		if(isServiceReady()) this.serviceBinder.setEcgRunning(false);
		// The receiver is unregistered and pending messages are removed before disconnecting, so
		// no late broadcast or message reaches a screen that is going away.
		progressDialog.dismiss();
		unregisterReceiver(bluetoothReceiver);
		removePendingMessages();
		disconnectDevice();
		cancelNotification(1);
		if(wakeLock != null && wakeLock.isHeld()) wakeLock.release();
		if(exchangeService != null){
			exchangeService.getService().stopForeground(true);
		}
		unbindService(exchangeServiceConnection);
		Intent service = new Intent(this, BluetoothDataExchangeService.class);
		stopService(service);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		paused = true;
		// The running notification is shown only for a session that is still live and was not
		// aborted.
		if(!isRecording() && !aborted){
			showNotification(1, 
					getString(R.string.notificaion_backwork_ecg_is_running),
					getString(R.string.notificaion_backwork_ecg_title),
					getString(R.string.notification_backwork_ecg_content_is_running));
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The scope is restarted because drawing was skipped while paused.
		if(paused){
			paused = false;
			if(scopeRenderer != null) scopeRenderer.restartScope();
		}
		// A stop deferred while paused is carried out here, and the background notification is
		// removed.
		if(isRecording()) requestStop();
		cancelNotification(1);
	}
	
}
