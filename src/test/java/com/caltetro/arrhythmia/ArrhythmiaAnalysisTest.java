package com.caltetro.arrhythmia;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.caltetro.data.local_record.type.EcgRecordInfoType;
import com.caltetro.ecg.report.WaveCache;
import com.caltetro.jni.HKFilterUtils;
import com.caltetro.localdata.facade.DataTestSupport;
import com.caltetro.myheart.R;
import com.caltetro.realtime.RecordingSupport;
import com.caltetro.standin.EcgRecorderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArrhythmiaAnalysisTest {
	Context context;

	int analyse(EcgRecordInfoType record, int second, FilterResult[] out) {
		WaveCache cache = new WaveCache(context, record.contentFilePath, 512, record.isFlitter, null);
		out[0] = cache.readFilterResult(second, 60);
		HKFilterUtils.AnalyserHandle analyser = HKFilterUtils.allocArAnalyser(context.getFilesDir() + "/WCNNBase.weights");
		return HKFilterUtils.getAnalyserResult(analyser, out[0].data);
	}

	@Test
	public void sixtySecondsOfANormalRecordAreAnalysedAndDescribed() throws Exception {
		context = DataTestSupport.freshStart();
		FilterResult[] result = new FilterResult[1];
		int status = analyse(RecordingSupport.record(context, 75, 70), 35, result);
		assertEquals(5, result[0].offset);
		assertEquals(0x400, status);
		assertEquals(context.getString(R.string.hk_ar_heartbeat_normal), ArrhythmiaText.describeStatus(context, status));
		assertEquals(context.getString(R.string.hk_ar_tts_heartbeat_normal), ArrhythmiaText.getSpeechText(context, status));
	}

	@Test
	public void theWindowAnalysedIsTheOneAskedForFastThenSlow() throws Exception {
		context = DataTestSupport.freshStart();
		EcgRecorderStandIn recorder = new EcgRecorderStandIn("00:11:22:33:44:61", "MHECG-0061", 140);
		RecordingSupport recording = new RecordingSupport(context).take(recorder, 40);
		recorder.setHeartRate(45);
		EcgRecordInfoType record = recording.take(recorder, 60).finish();
		FilterResult[] result = new FilterResult[1];
		assertEquals(0x20, analyse(record, 10, result) & 0x6E0);
		int slow = analyse(record, 70, result);
		assertEquals(40, result[0].offset);
		assertEquals(context.getString(R.string.hk_ar_one_heartbeat_staus_too_slow), ArrhythmiaText.describeStatus(context, slow));
	}
}
