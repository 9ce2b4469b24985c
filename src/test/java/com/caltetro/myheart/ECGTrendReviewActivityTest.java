/*
 * Robolectric tests of the heart-rate trend screen, reached two ways. The first test makes three
 * records for the default patient through RecordScreens and opens the trend from the record list.
 * It then checks the chart series from buildChartSeries and taps one plotted point, which should
 * show that record's id and start the playback screen with that record. The second test opens the
 * screen straight from an intent for a patient with no records, then checks its title and that
 * back finishes it.
 */
package com.caltetro.myheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.caltetro.data.local_record.type.EcgRecordInfoType;
import com.caltetro.view.ChartData;
import com.caltetro.view.ECGTrendChartView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ECGTrendReviewActivityTest {

    @Test
    public void theTrendShowsTheHeartRatesOfThePatientsRecordsAndATappedPointOpensItsRecord() throws Exception {
        MainTableActivity main = RecordScreens.start();
        String patient = RecordScreens.defaultPatient(main);
        // The rates rise 60, 75, 90 in creation order, so index i in this array should line up
        // with point i on the chart.
        EcgRecordInfoType[] records = {RecordScreens.record(main, patient, 60, 4),
                RecordScreens.record(main, patient, 75, 4), RecordScreens.record(main, patient, 90, 4)};
        EcgRecordActivity list = EcgRecordActivityTest.openList(main);
        list.findViewById(R.id.trend).performClick();
        ECGTrendReviewActivity trend = RecordScreens.open(list, ECGTrendReviewActivity.class);
        ScreenSupport.idle();

        // the first column holds the two oldest records, the second the third; MAX, MIN, AVG
        ECGTrendChartView first = (ECGTrendChartView) trend.trendList.getChildAt(0);
        // Three series are expected, and series 2 is the one whose items and points are checked
        // against the records one by one.
        ArrayList<ChartData> series = trend.buildChartSeries(0, 0, 2);
        assertEquals(3, series.size());
        for (int i = 0; i < 3; i++) {
            // Each point carries its record's tid in items, in the same order as the records were
            // created.
            assertEquals(records[i].tid, series.get(2).items.get(i));
            // the chart is drawn bottom-up on a 0..300 scale, so a higher rate stands higher
            if (i > 0) {
                // Float.compare returns 1 only when the later y is strictly greater, so each rate
                // must sit strictly above the one before it.
                assertEquals(1, Float.compare(series.get(2).points[i].y, series.get(2).points[i - 1].y));
            }
        }

        PointF second = series.get(0).points[1];
        long now = SystemClock.uptimeMillis();
        // Chart y counts up from the bottom while touch y counts down from the top, so it is
        // flipped against the view's measured height. A DOWN and an UP at the same time and place
        // make a tap.
        first.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, second.x, first.getMeasuredHeight() - second.y, 0));
        first.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, second.x, first.getMeasuredHeight() - second.y, 0));
        // The tapped point is series 0's second point, so the label must now show the second
        // record's tid.
        assertEquals(records[1].tid, ((TextView) trend.findViewById(R.id.record_id_text)).getText().toString());
        Intent playback = shadowOf(trend).getNextStartedActivity();
        assertEquals(ShowStaticScopeActivity.class.getName(), playback.getComponent().getClassName());
        assertEquals(records[1].tid, ((EcgRecordInfoType) playback.getParcelableExtra("extra_scope_record")).tid);
    }

    @Test
    public void aPatientWithoutRecordsGetsTheTrendScreenWithItsTitleAndBackButton() throws Exception {
        Context context = ScreenSupport.freshStart();
        String patient = ScreenSupport.patient(context, "Li Lei", null).id;
        // Only extra_patient_id is passed, which skips the main menu and the record list.
        ECGTrendReviewActivity trend = Robolectric.buildActivity(ECGTrendReviewActivity.class,
                new Intent().putExtra("extra_patient_id", patient)).setup().get();
        ScreenSupport.idle();
        assertEquals(context.getString(R.string.title_trend_heartrate_replay),
                ((TextView) trend.findViewById(R.id.title)).getText().toString());
        trend.findViewById(R.id.back).performClick();
        // Back only has to start finishing the activity for isFinishing to be true.
        assertTrue(trend.isFinishing());
    }
}
