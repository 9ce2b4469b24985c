/*
 * Feeds parsed ECG frames from a recorder into a heart-rate calculator and records listener
 * callbacks as strings. With the leads off, a single status change and one no-rate warning must be
 * reported, and the rate getters must return -1. Once the leads are back, status 0 must come first
 * and the maximum rate must match the recorder's rate.
 */
package com.caltetro.jni;

import static org.junit.Assert.assertEquals;

import com.caltetro.realtime.WalkScopeDataCounter;
import com.caltetro.standin.EcgRecorderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HeartRateStatusTest {
	final List<String> events = new ArrayList<String>();
	/**
	 * Rates and status changes are logged in arrival order; beat checks are ignored so they do not
	 * crowd the event list.
	 */
	final HKFilterUtils.HeartRateCalculatorHandle calculator = HKFilterUtils.allocHeartRateCalculator(new onHeartRateCaculateListener() {
		public void onGetHeartRate(int interval, int heartRate) { events.add("rate"); }
		public void onCheckBeat(int interval) { }
		public void onNoHeartRateWarning() { events.add("no rate"); }
		public void onCaculatorStatusChange(int status) { events.add("status " + status); }
	}, 0);

	void feed(EcgRecorderStandIn recorder, int seconds) throws Exception {
		// Four frames per second of signal. Each frame's bytes go through the parser one at a
		// time, and the packet from the last byte supplies the ECG data.
		for (int i = 0; i < seconds * 4; i++) {
			HKECGProtocalUtils.EcgParsedPacketHandle packet = null;
			for (byte b : recorder.nextDataFrame()) packet = HKECGProtocalUtils.parseData(b);
			HKFilterUtils.calculateHeartRate(calculator, HKFilterUtils.allocEcgData(HKECGProtocalUtils.getEcgData(packet)));
		}
	}

	@Test
	public void leadOffIsReportedOnceThenNoHeartRateUntilTheLeadsAreBack() throws Exception {
		// The parser must be initialised before any bytes are fed.
		HKECGProtocalUtils.initParser(WalkScopeDataCounter.getInstance());
		EcgRecorderStandIn recorder = new EcgRecorderStandIn("00:11:22:33:44:57", "ECGREC03", 70);
		recorder.setLeadOff(true);
		feed(recorder, 6);
		// Six seconds with the leads off must give one status 2 followed by one no-rate warning,
		// with no repeats.
		assertEquals("[status 2, no rate]", events.toString());
		assertEquals(-1, HKFilterUtils.getAvgHeartRate(calculator));
		assertEquals(-1, HKFilterUtils.getMinHeartRate(calculator));
		events.clear();
		recorder.setLeadOff(false);
		feed(recorder, 3);
		assertEquals("status 0", events.get(0));
		// The recorder was set to 70, and the maximum may differ by up to 2.
		assertEquals(70, HKFilterUtils.getMaxHeartRate(calculator), 2);
	}
}
