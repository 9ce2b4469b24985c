/*
 * Drives a recording end to end for tests. take() pulls four frames per requested second from the
 * recorder passed in and parses each frame byte by byte into a packet. It feeds that packet's ECG
 * data to one shared heart-rate calculator, writes the packet to the ScopeRecordSession and counts
 * it. finish() then closes the storer, fills the duration and heart rates into the session's
 * record info and saves it, so every take() call must come before finish().
 */
package com.caltetro.realtime;

import android.content.Context;

import com.app.user.local.store.DefaultUserIdStore;
import com.caltetro.data.local_record.type.EcgRecordInfoType;
import com.caltetro.jni.HKECGProtocalUtils;
import com.caltetro.jni.HKFilterUtils;
import com.caltetro.jni.onHeartRateCaculateListener;
import com.caltetro.prefs.SharedPrefsProvider;
import com.caltetro.standin.EcgRecorderStandIn;

/**
 * Test helper: records frames of the recorder stand-in through the parser into a ScopeRecordSession
 * and saves the record the way the live screen does (heart rates, 0.25 s per stored packet).
 */
public class RecordingSupport {
	public final ScopeRecordSession session;
	/**
	 * Its callbacks are ignored; the minimum, maximum and average are read from this handle in
	 * finish().
	 */
	final HKFilterUtils.HeartRateCalculatorHandle calculator = HKFilterUtils.allocHeartRateCalculator(new onHeartRateCaculateListener() {
		public void onGetHeartRate(int interval, int heartRate) { }
		public void onCheckBeat(int interval) { }
		public void onNoHeartRateWarning() { }
		public void onCaculatorStatusChange(int status) { }
	}, 0);
	int dataCount;

	public RecordingSupport(Context context) {
		// The parser is initialised before the session is created and before any parseData call in
		// take().
		HKECGProtocalUtils.initParser(WalkScopeDataCounter.getInstance());
		// The tests expect the saved record to carry this user id, so it is stored before the
		// session is built.
		DefaultUserIdStore.setDefaultUserId(SharedPrefsProvider.getPrefs(context), "patient-1");
		session = new ScopeRecordSession(context);
	}

	public RecordingSupport take(EcgRecorderStandIn recorder, int seconds) throws Exception {
		for (int i = 0; i < seconds * 4; i++) {
			HKECGProtocalUtils.EcgParsedPacketHandle packet = null;
			// Bytes go to the parser one at a time; the packet kept is what parseData returns for
			// the frame's last byte.
			for (byte b : recorder.nextDataFrame()) packet = HKECGProtocalUtils.parseData(b);
			HKFilterUtils.calculateHeartRate(calculator, HKFilterUtils.allocEcgData(HKECGProtocalUtils.getEcgData(packet)));
			session.writePacket(packet);
			dataCount++;
		}
		return this;
	}

	public EcgRecordInfoType finish() {
		// The storer is closed before the record info is read, filled and saved.
		session.closeStorer();
		EcgRecordInfoType recordInfo = session.getRecordInfo();
		// Each packet counts as 0.25 s: 12 seconds give 48 packets, and 48 × 0.25 = 12.0.
		recordInfo.totalTime = dataCount * 0.25f;
		recordInfo.maxHr = HKFilterUtils.getMaxHeartRate(calculator);
		recordInfo.minHr = HKFilterUtils.getMinHeartRate(calculator);
		recordInfo.avgHr = HKFilterUtils.getAvgHeartRate(calculator);
		session.saveRecord();
		return recordInfo;
	}

	public static EcgRecordInfoType record(Context context, int heartRate, int seconds) throws Exception {
		return new RecordingSupport(context).take(new EcgRecorderStandIn("00:11:22:33:44:60", "MHECG-0060", heartRate), seconds).finish();
	}
}
