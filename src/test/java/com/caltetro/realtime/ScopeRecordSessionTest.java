package com.caltetro.realtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.caltetro.data.local_record.type.EcgRecordInfoType;
import com.caltetro.localdata.facade.DataTestSupport;
import com.caltetro.localdata.facade.LocalDataFacade;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScopeRecordSessionTest {

	@Test
	public void recordingWritesThePacketsAndSavesHeartRatesAndDuration() throws Exception {
		Context context = DataTestSupport.freshStart();
		EcgRecordInfoType written = RecordingSupport.record(context, 80, 12);
		File data = new File(written.contentFilePath);
		assertTrue(data.getPath(), data.getPath().endsWith("/caltetro/ecg_data/" + written.tid + ".hkd"));
		assertEquals(12 * 4 * 256, data.length());
		EcgRecordInfoType saved = LocalDataFacade.getRecordRepo(context).findRecord(written.tid);
		assertEquals("patient-1", saved.localUserId);
		assertEquals(12f, saved.totalTime, 0.001f);
		assertEquals(80, saved.avgHr, 1);
		assertTrue(saved.minHr >= 78 && saved.maxHr <= 82);
	}
}
