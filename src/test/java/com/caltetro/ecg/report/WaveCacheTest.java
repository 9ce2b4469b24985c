/*
 * Opens a 25-second record through WaveCache at 512 samples per second and reads ten-second and
 * one-second windows, polling because segments load on background threads. The tests check window
 * counts, that samples are in millivolt range, how one-second windows map onto ten-second blocks,
 * and their boundaryValue. They also check that a long backward scroll keeps the cache map bounded
 * and that release stops the executor.
 */
package com.caltetro.ecg.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.io.RandomAccessFile;

import com.caltetro.data.local_record.type.EcgRecordInfoType;
import com.caltetro.localdata.facade.DataTestSupport;
import com.caltetro.realtime.RecordingSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WaveCacheTest {
	WaveCache cache;
	float seconds;
	Context context;

	@Before
	public void recordAndOpen() throws Exception {
		context = DataTestSupport.freshStart();
		EcgRecordInfoType record = RecordingSupport.record(context, 75, 25);
		// The listener stores totalSeconds in a field. The first test checks that field without
		// waiting, so the value must already be set by the time the test body runs.
		cache = new WaveCache(context, record.contentFilePath, 512, record.isFlitter, new WaveCache.Listener() {
			public void onInvalidPath() { }
			public void onTotalSecondsReady(float totalSeconds) { seconds = totalSeconds; }
		});
	}

	/**
	 * getSegmentForSpan returns null until the window is loaded, so this polls up to 200 times 20
	 * ms, about four seconds.
	 */
	WaveCache.Segment await(WaveCache.WindowSize span, int index) throws InterruptedException {
		for (int i = 0; i < 200; i++, Thread.sleep(20)) {
			WaveCache.Segment segment = cache.getSegmentForSpan(span, index, true);
			if (segment != null) return segment;
		}
		fail("window " + index + " never loaded");
		return null;
	}

	@Test
	public void aRecordIsReadBackInTenAndOneSecondWindowsOfMillivolts() throws Exception {
		assertEquals(25f, seconds, 0.001f);
		// 25 seconds gives three ten-second windows (10, 10 and 5 seconds) and 25 one-second
		// windows.
		assertEquals(3, cache.getTenSecondCount());
		assertEquals(25, cache.getOneSecondCount());
		WaveCache.Segment ten = await(WaveCache.WindowSize.TEN_SECOND, 0);
		// A full ten-second window holds 10 × 512 = 5120 samples.
		assertEquals(5120, ten.length);
		double max = -9, min = 9;
		for (double v : ten.samples) { max = Math.max(max, v); min = Math.min(min, v); }
		// After conversion to millivolts, the peak must fall between 0.8 and 1.5 and the minimum
		// must stay above -0.6.
		assertTrue(min + " .. " + max, max > 0.8 && max < 1.5 && min > -0.6);
		WaveCache.Segment second = await(WaveCache.WindowSize.ONE_SECOND, 12);
		// One-second window 12 is second 2 of ten-second block 1 (12 = 10 + 2), so its offset into
		// the shared samples array is 2 × 512. boundaryValue is the sample just before that
		// offset.
		assertEquals(2 * 512, second.offset);
		assertEquals(512, second.length);
		assertEquals(second.samples[2 * 512 - 1], second.boundaryValue, 0);
	}

	@Test
	public void theLastWindowsEndWithTheFile() throws Exception {
		// The last block covers seconds 20 to 25, so it holds 5 × 512 samples; index 3 lies past
		// the end and gives null.
		assertEquals(5 * 512, await(WaveCache.WindowSize.TEN_SECOND, 2).length);
		assertNull(cache.getSegmentForSpan(WaveCache.WindowSize.TEN_SECOND, 3, true));
		WaveCache.Segment last = await(WaveCache.WindowSize.ONE_SECOND, 24);
		// Window 24 is second 4 of block 2, giving offset 4 × 512.
		assertEquals(4 * 512, last.offset);
		assertEquals(512, last.length);
		assertNull(cache.getSegmentForSpan(WaveCache.WindowSize.ONE_SECOND, 25, true));
		WaveCache.Segment joined = await(WaveCache.WindowSize.ONE_SECOND, 20);
		// Window 20 starts block 2 at offset 0, so its boundaryValue must come from the last
		// sample (index 5119) of block 1.
		assertEquals(await(WaveCache.WindowSize.TEN_SECOND, 1).samples[5119], joined.boundaryValue, 0);
	}

	@Test
	public void scrollingBackThroughALongRecordKeepsTheCacheBounded() throws Exception {
		File file = new File(context.getFilesDir(), "long.hkd");
		RandomAccessFile raw = new RandomAccessFile(file, "rw");
		// 360 × 512 two-byte samples make a 360-second file, that is 36 ten-second windows.
		raw.setLength(360 * 512 * 2);
		raw.close();
		cache = new WaveCache(context, file.getPath(), 512, 0, null);
		// Loads every window from the last back to the first, the order of scrolling back.
		for (int area = cache.getTenSecondCount() - 1; area >= 0; area--)
			await(WaveCache.WindowSize.TEN_SECOND, area);
		// All 36 windows were loaded, yet at most 33 may stay in the cache map.
		assertTrue("cached " + cache.cache.size(), cache.cache.size() <= 33);
	}

	@Test
	public void releaseEndsTheLoaderThreads() throws Exception {
		await(WaveCache.WindowSize.TEN_SECOND, 0);
		cache.release();
		// Checked as soon as release returns, so release must leave the executor terminated by
		// then.
		assertTrue(cache.executor.isTerminated());
	}
}
