/*
 * Checks a ScopeRecordSession through RecordingSupport, first after a 12-second recording at 80
 * bpm: the data file's path and size, then the saved user id, duration and heart rates. It also
 * checks that saveRecord returns false when the header file cannot be written, and that
 * ScopeRenderer advances its sweep for a batch shorter than one step.
 */
package com.caltetro.realtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.SurfaceView;

import com.caltetro.data.local_record.type.EcgRecordInfoType;
import com.caltetro.ecg.report.Grid;
import com.caltetro.ecg.report.Pair;
import com.caltetro.filemanager.util.FileLocation;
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
		// 12 seconds × 4 packets × 256 bytes = 12288 bytes, so each packet takes 256 bytes in the
		// file.
		assertEquals(12 * 4 * 256, data.length());
		EcgRecordInfoType saved = LocalDataFacade.getRecordRepo(context).findRecord(written.tid);
		assertEquals("patient-1", saved.localUserId);
		assertEquals(12f, saved.totalTime, 0.001f);
		assertEquals(80, saved.avgHr, 1);
		// Only a band of 2 bpm either side of 80 is required of the extremes.
		assertTrue(saved.minHr >= 78 && saved.maxHr <= 82);
	}

	@Test
	public void aRecordThatCannotBeWrittenIsNotReportedSaved() throws Exception {
		Context context = DataTestSupport.freshStart();
		// No packets are written; the session is only needed for its record id.
		ScopeRecordSession session = new RecordingSupport(context).session;
		// a folder stands where the record's header file goes
		new File(FileLocation.getDirectory(FileLocation.FileType.HEAD_FILE) + session.getRecordInfo().tid
				+ FileLocation.getSuffix(FileLocation.FileType.HEAD_FILE), "in-the-way").mkdirs();
		// Closed before saving, in the same order RecordingSupport.finish uses.
		session.closeStorer();
		assertFalse(session.saveRecord());
	}

	@Test
	public void theScopeDrawsABatchShorterThanItsPointsPerStep() throws Exception {
		Context context = DataTestSupport.freshStart();
		Grid grid = new Grid(new Pair<Float>(512f, 300f), new Pair<Float>(512f, 300f), Grid.Speed.ENUM_VX_25, Grid.Gain.ENUM_KY_10, 4);
		ScopeRenderer renderer = new ScopeRenderer(new SurfaceView(context), grid, 0.25f, 128, 4, context);
		// Twenty samples, all zero.
		renderer.appendSamples(new double[20]);
		// A sweep index of 1 shows the short batch was drawn rather than held back.
		assertEquals(1, renderer.sweepIndex);
	}
}
