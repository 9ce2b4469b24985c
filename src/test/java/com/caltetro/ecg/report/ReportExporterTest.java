/*
 * Runs ReportExporter.exportReport on a recorded test record and waits on latches for its
 * callback. A 70-second record must export as two JPEG pages of fixed size under the export
 * folder. When the export folder cannot be created, only onError may be reported. Each test starts
 * from DataTestSupport.freshStart so database and preference state do not carry over between
 * tests.
 */
package com.caltetro.ecg.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.caltetro.data.local_user.type.LocalUserInfoType;
import com.caltetro.filemanager.util.FileLocation;
import com.caltetro.localdata.facade.DataTestSupport;
import com.caltetro.realtime.RecordingSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ReportExporterTest {

	@Test
	public void aSeventySecondRecordIsExportedAsTwoJpegPages() throws Exception {
		Context context = DataTestSupport.freshStart();
		ReportParams params = new ReportParams();
		// A 70-second record, the length the test name and the two-page count rely on.
		params.record = RecordingSupport.record(context, 75, 70);
		params.user = new LocalUserInfoType();
		final ArrayList<String> pages = new ArrayList<String>();
		final String[] error = new String[1];
		// Only onSuccess counts the latch down. onError just stores the message, so a failed
		// export shows up as a timed-out await rather than a hang.
		final CountDownLatch done = new CountDownLatch(1);
		ReportExporter.exportReport(context, params, new ReportExporter.ExportCallback() {
			public void onSuccess(String exportDir, ArrayList<String> filePaths) { pages.addAll(filePaths); done.countDown(); }
			public void onError(String errorMessage) { error[0] = errorMessage; }
		});
		assertTrue(done.await(60, TimeUnit.SECONDS));
		assertNull(error[0]);
		assertEquals(2, pages.size());
		for (String page : pages) {
			// Each page path must lie in the export image folder and start with the record's tid.
			assertTrue(page, page.contains("/caltetro/export_img/ECG_" + params.record.tid + "_"));
			BitmapFactory.Options size = new BitmapFactory.Options();
			// Reads only the JPEG header, which gives the mime type and the dimensions without
			// decoding any pixels.
			size.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(new FileInputStream(page), null, size);
			assertEquals("image/jpeg", size.outMimeType);
			// Every page is 2048 by 960, whatever the number of pages.
			assertEquals(2048, size.outWidth);
			assertEquals(960, size.outHeight);
		}
	}

	@Test
	public void aPageThatCannotBeWrittenFailsTheExport() throws Exception {
		Context context = DataTestSupport.freshStart();
		ReportParams params = new ReportParams();
		params.record = RecordingSupport.record(context, 75, 12);
		params.user = new LocalUserInfoType();
		// a plain file stands where the export folder goes
		File exportDir = new File(FileLocation.getDirectory(FileLocation.FileType.EXPORT_FILE));
		exportDir.getParentFile().mkdirs();
		// Must create the file anew; if something already stood at that path the setup would not
		// block the export.
		assertTrue(exportDir.createNewFile());
		final CountDownLatch failed = new CountDownLatch(1);
		final CountDownLatch succeeded = new CountDownLatch(1);
		ReportExporter.exportReport(context, params, new ReportExporter.ExportCallback() {
			public void onSuccess(String exportDir, ArrayList<String> filePaths) { succeeded.countDown(); }
			public void onError(String errorMessage) { failed.countDown(); }
		});
		assertTrue(failed.await(30, TimeUnit.SECONDS));
		// After onError arrives, the test waits one more second to prove onSuccess does not also
		// fire.
		assertFalse(succeeded.await(1, TimeUnit.SECONDS));
	}
}
