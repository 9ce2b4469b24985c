/*
 * Exercises ScopeCacheImage thumbnails. The first loadBitmap for a record finds no cache and
 * returns null. The thumbnail turns up later, once the record's stored cachePath points at a
 * non-empty file. The static generating flag is shared across tests, so setup waits for it to
 * clear and then resets it. Two tests check that a record whose render fails does not block the
 * render of the next record.
 */
package com.caltetro.ecg.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;

import com.caltetro.data.local_record.type.EcgRecordInfoType;
import com.caltetro.filemanager.util.FileLocation;
import com.caltetro.localdata.facade.DataTestSupport;
import com.caltetro.localdata.facade.LocalDataFacade;
import com.caltetro.realtime.RecordingSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScopeCacheImageTest {
	/**
	 * The requested thumbnail size; the loaded bitmap must come back at exactly 400 by 120.
	 */
	final Pair<Float> size = new Pair<Float>(400f, 120f);
	Context context;
	EcgRecordInfoType record;

	@Before
	public void record() throws Exception {
		context = DataTestSupport.freshStart();
		ScopeCacheImage.clearCache();
		// a render task of an earlier test may still run, or have died with its database
		for (int i = 0; i < 250 && ScopeCacheImage.generating; i++) Thread.sleep(20);
		ScopeCacheImage.generating = false;
		// A 12-second record, long enough for a ten-second thumbnail.
		record = RecordingSupport.record(context, 75, 12);
	}

	/**
	 * Polls up to 300 times at 20 ms each, about six seconds. Each pass re-reads the record from
	 * the repository, because the background render stores cachePath in the saved record, not in
	 * this test's copy.
	 */
	Bitmap awaitThumbnail() throws Exception {
		for (int i = 0; i < 300; i++, Thread.sleep(20)) {
			EcgRecordInfoType saved = LocalDataFacade.getRecordRepo(context).findRecord(record.tid);
			// the file may still be being written while it is not empty
			Bitmap bitmap = saved.cachePath == null || ScopeCacheImage.isFileMissingOrEmpty(saved.cachePath) ? null
					: ScopeCacheImage.loadBitmap(context, saved, size);
			if (bitmap != null)
				return bitmap;
		}
		// fail always throws, so the return after it only satisfies the compiler.
		fail("no thumbnail");
		return null;
	}

	@Test
	public void aRecordGetsATenSecondThumbnailInTheCache() throws Exception {
		// No cache exists yet, so this call returns null; the test then relies on it having
		// started the render that awaitThumbnail waits for.
		assertNull(ScopeCacheImage.loadBitmap(context, record, size));
		Bitmap thumbnail = awaitThumbnail();
		assertNotNull(thumbnail);
		assertEquals(400, thumbnail.getWidth());
		assertEquals(120, thumbnail.getHeight());
	}

	@Test
	public void aRecordThatIsGoneDoesNotStopLaterThumbnails() throws Exception {
		// The record is created but never saved, so no stored record exists for this tid.
		EcgRecordInfoType gone = LocalDataFacade.getRecordRepo(context).createRecord();
		gone.tid = "T19990101000000";
		assertNull(ScopeCacheImage.loadBitmap(context, gone, size));
		// Gives the failing render up to two seconds to end before the real record is asked for.
		for (int i = 0; i < 100 && ScopeCacheImage.generating; i++) Thread.sleep(20);
		// The real record still has no cache, and its thumbnail must arrive afterwards, which
		// shows the failed render did not leave generation stuck.
		assertNull(ScopeCacheImage.loadBitmap(context, record, size));
		assertNotNull(awaitThumbnail());
	}

	@Test
	public void aRecordWhoseCachePathCannotBeStoredDoesNotStopLaterThumbnails() throws Exception {
		EcgRecordInfoType unwritable = LocalDataFacade.getRecordRepo(context).createRecord();
		unwritable.tid = "T19990101000000";
		// Saved first, so the record exists and only rewriting its header can fail.
		LocalDataFacade.getRecordRepo(context).save(unwritable);
		// a folder stands where the record's header file is rewritten
		File header = new File(FileLocation.getDirectory(FileLocation.FileType.HEAD_FILE) + unwritable.tid
				+ FileLocation.getSuffix(FileLocation.FileType.HEAD_FILE));
		header.delete();
		// Making a child folder turns the header path into a non-empty directory, so it cannot be
		// removed and rewritten as a file.
		new File(header, "in-the-way").mkdirs();
		assertNull(ScopeCacheImage.loadBitmap(context, unwritable, size));
		for (int i = 0; i < 100 && ScopeCacheImage.generating; i++) Thread.sleep(20);
		assertNull(ScopeCacheImage.loadBitmap(context, record, size));
		assertNotNull(awaitThumbnail());
	}
}
