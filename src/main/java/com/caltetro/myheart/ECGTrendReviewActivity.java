/*
 * Shows a user's heart-rate trend as a horizontal list of chart rows, two records per row in
 * creation order, each drawing max, min and avg series. onCreate loads the user and record ids,
 * fills the header with the first record and wires the list. TrendListAdapter builds each row
 * through buildChartSeries, which reads records from the local repository and turns their heart
 * rates into points with the shared chartModel. Tapping a point moves the selection across rows,
 * shows that record's id and time, and opens it through a sync task or directly in the static
 * scope. A transparent surface above the list draws the grid once chartModel exists.
 */
package com.caltetro.myheart;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.caltetro.chart.ChartScale;
import com.caltetro.chart.GridRenderer;
import com.caltetro.data.local_record.type.EcgRecordInfoType;
import com.caltetro.data.local_user.type.LocalUserInfoType;
import com.caltetro.xml.order.CreateTimeAsc;
import com.caltetro.localdata.facade.LocalDataFacade;
import com.caltetro.navigation.ActivityLauncher;
import com.caltetro.ui.FilterBarDrawable;
import com.caltetro.ui.PatientInfoView;
import com.caltetro.ui.HorizontalListView.HorizontalListView;
import com.caltetro.view.ChartData;
import com.caltetro.view.ECGTrendChartView;
import com.caltetro.web.RecordSyncTask;
import com.caltetro.web.WebDownloader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * @define 心电趋势回顾 <br>
 * @file ECGTrendReviewActivity.java <br>
 */
public class ECGTrendReviewActivity extends BaseActivity {

	private static final boolean debugEnabled = AppConfig.DEBUG;

	public static int defaultChartWidth = 270;
	public static int itemSpacing = 10;

	protected TextView titleView;
	protected View backButton;
	protected View checkButton;

	protected LocalUserInfoType userInfo;
	/**
	 * Records at indices 2*row and 2*row+1 belong to list row row.
	 */
	ArrayList<String> recordIds;

	HorizontalListView trendList;
	TextView recordIdText;
	TextView recordDateText;
	TextView userNameText;

	SurfaceView coordinateView;

	/**
	 * Shared by every row and by the grid surface; created by the first getView call and resized
	 * on each later one.
	 */
	protected ChartScale chartModel;

	TrendListAdapter listAdapter = new TrendListAdapter();

	/**
	 * Row position and point index of the last tapped point, kept so getView can restore the
	 * highlight when a row view is rebuilt or recycled.
	 */
	protected int selectedRow = 0;
	protected int selectedIndex = 0;

	protected TrendCallback auxCallbackOne = new TrendCallback() {
	};
	protected TrendCallback auxCallbackTwo = new TrendCallback() {
	};
	protected TrendCallback auxCallbackThree = new TrendCallback() {
	};

	protected interface TrendCallback {
	};

	public static enum HeartRateStat {
		AVG, MIN, MAX
	}

	/**
	 * A chart series tagged with the statistic it plots; points, items and color are filled in by
	 * the create methods below.
	 */
	protected class TrendChartItem extends ChartData<String> {
		HeartRateStat stat;
		Context context;

		public TrendChartItem(Context context, HeartRateStat stat) {
			this.stat = stat;
			this.context = context;
		}
	}

	protected TrendChartItem createChartItem(HeartRateStat stat, PointF points[], ArrayList<String> items) {
		TrendChartItem item = new TrendChartItem(this, stat);
		item.points = points;
		item.items = items;
		return item;
	}

	protected TrendChartItem createColoredChartItem(HeartRateStat stat, PointF points[], ArrayList<String> items,
			int color) {
		TrendChartItem item = createChartItem(stat, points, items);
		item.color = color;
		return item;
	}

	/**
	 * @define build the max, min and avg series for one list row <br>
	 * @param row
	 * @param prefixCount
	 * @param suffixCount
	 * @return
	 */
	protected ArrayList<ChartData> buildChartSeries(int row, int prefixCount, int suffixCount) {
		// The four lists grow together: a record is added to all of them only after its lookup
		// succeeds, so ids at position k is always the record behind the k-th value of each
		// series.
		ArrayList<Integer> min = new ArrayList<Integer>();
		ArrayList<Integer> avg = new ArrayList<Integer>();
		ArrayList<Integer> max = new ArrayList<Integer>();
		ArrayList<String> ids = new ArrayList<String>();

		// Turns the row into the index of its first record; the loop then also takes prefixCount
		// records before and suffixCount after the row's own two. For row 3 with 2 and 2 it covers
		// indices 4 to 9; for row 0 with prefixCount 0 and suffixCount 2 it covers 0 to 3.
		row = row * 2;
		for (int i = -prefixCount; i < 2 + suffixCount; i++) {
			int index = row + i;
			if (index < 0)
				continue;
			// An index past the end stops the loop, so the padding rows that getCount adds to
			// reach six get empty series.
			if (index >= recordIds.size())
				break;
			String recordId = recordIds.get(index);
			// A record that cannot be read is left out silently, so a row may show fewer points
			// than the indices it spans.
			try {
				EcgRecordInfoType ei = LocalDataFacade.getRecordRepo(ECGTrendReviewActivity.this).findRecord(recordId);
				min.add(ei.minHr);
				avg.add(ei.avgHr);
				max.add(ei.maxHr);
				ids.add(recordId);
			} catch (Exception e) {
			}
		}

		// Series order is MAX, MIN, AVG.
		ArrayList<ChartData> series = new ArrayList<ChartData>();

		// All three series share the same ids list, so a tapped point in any series resolves to
		// the same record id.
		series.add(createColoredChartItem(
				HeartRateStat.MAX, 
				chartModel.toPoints(max, 2, prefixCount, suffixCount),
				ids, 
				getResources().getColor(R.color.trend_max_heartrate)));
		
		series.add(createColoredChartItem(
				HeartRateStat.MIN, 
				chartModel.toPoints(min, 2, prefixCount, suffixCount),
				ids, 
				getResources().getColor(R.color.trend_min_heartrate)));
		
		series.add(createColoredChartItem(
				HeartRateStat.AVG, 
				chartModel.toPoints(avg, 2, prefixCount, suffixCount),
				ids, 
				getResources().getColor(R.color.trend_avg_heartrate)));
		return series;
	}

	// / Drawing
	protected void initChartSurface() {
		coordinateView = (SurfaceView) findViewById(R.id.trend_coodinate_sfv);
		// Placed above the window with a transparent pixel format so the grid shows over the
		// layout instead of as an opaque block.
		coordinateView.setZOrderOnTop(true);
		coordinateView.getHolder().setFormat(PixelFormat.TRANSPARENT);
		coordinateView.getHolder().addCallback(surfaceCallback);
	}

	/** Sync chart model with given width and height. */
	protected void updateChartModel(int width, int height) {
		// The first measured row size creates the model; later calls only resize it.
		if (chartModel == null) {
			chartModel = new ChartScale(width, height);
		} else {
			chartModel.setSize(width, height);
		}
	}

	protected SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// The grid needs chartModel's size, which exists only after getView has run once;
			// until then nothing is drawn here.
			if (chartModel != null) {
				drawChart();
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	};

	// / Event handlers
	protected ECGTrendChartView.OnPointClickListener pointClickListener = new ECGTrendChartView.OnPointClickListener() {

		@Override
		public void onPointClick(View view, int valueIndex, PointF pointXY, Object item) {
			// Selection is updated before the lookup, so the highlight moves even when the record
			// then fails to open.
			selectChartPoint(view, valueIndex);

			// Handling record detail open request
			String recordId = (String) item;

			// item is a record id from the series' ids list; any failure in lookup, display or
			// launch ends in the error toast below.
			try {

				EcgRecordInfoType record = LocalDataFacade.getRecordRepo(ECGTrendReviewActivity.this).findRecord(recordId);

				showRecordInfo(record);

				// Records that WebDownloader reports as needing a download go through
				// RecordSyncTask; the rest open straight in the static scope with the loaded user.
				if (WebDownloader.needsDownload(ECGTrendReviewActivity.this, record)) {
					openRecordDetail(record);
				} else {
					ActivityLauncher.startStaticScope(ECGTrendReviewActivity.this, record, userInfo, false);
				}

			} catch (Exception e) {
				Toast.makeText(ECGTrendReviewActivity.this, getString(R.string.scope_record_error_file_error), Toast.LENGTH_SHORT).show();
			}

		}
	};

	/** Sync click selection across the rows. */
	protected void selectChartPoint(View view, int valueIndex) {
		// Walks only the row views currently attached to the list; rows off screen pick up the
		// selection in getView through selectedRow and selectedIndex.
		for (int i = 0; i < trendList.getChildCount(); i++) {
			View child = trendList.getChildAt(i);
			if (child != view) {
				((ECGTrendChartView) child).clearSelection();
			} else {
				// Stores the adapter position of the tapped view, not its child index.
				selectedRow = trendList.getPositionOf(child);
				selectedIndex = valueIndex;
			}
		}
	}

	// / Logic
	protected void openRecordDetail(EcgRecordInfoType record) {
		RecordSyncTask task = new RecordSyncTask(this);
		task.setUser(userInfo);
		task.setRecord(record);
		task.start();
	}

	protected void showRecordInfo(EcgRecordInfoType record) {
		recordIdText.setText(record.tid);
		// createTime is read as epoch milliseconds and formatted with the pattern in the
		// time_format_24_hour resource.
		SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.time_format_24_hour));
		String dateString = sdf.format(new Date(record.createTime));
		recordDateText.setText(dateString);
	}

	protected void hideToolbarViews() {
		LinearLayout typeContainer = (LinearLayout) findViewById(R.id.type);
		LinearLayout operationContainer = (LinearLayout) findViewById(R.id.right_op);
		typeContainer.setVisibility(View.GONE);
		operationContainer.setVisibility(View.GONE);
	}

	protected void drawChart() {
		// Locks the whole surface, lets GridRenderer draw the grid at chartModel's scale, then
		// posts the canvas back.
		Canvas canvas = coordinateView.getHolder().lockCanvas();
		GridRenderer renderer = new GridRenderer(this);

		renderer.setScale(chartModel);
		renderer.drawGrid(canvas);

		coordinateView.getHolder().unlockCanvasAndPost(canvas);
	}

	// / UI implementation
	protected View.OnClickListener detailClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The popup is built on the first tap, and each tap then toggles it between shown and
			// dismissed.
			if (detailPopup == null) {
				initDetailPopup();
			}
			if (!detailPopup.isShowing()) {
				showDetailPopup();
			} else {
				detailPopup.dismiss();
			}
		}
	};

	private View.OnClickListener backClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ECGTrendReviewActivity.this.finish();
			// Follows finish() directly so this left-to-right animation replaces the default exit
			// transition.
			ECGTrendReviewActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
	};

	private View.OnClickListener checkClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Opens the scope screen and finishes this one, so this screen is no longer on the
			// back stack.
			Intent intent = new Intent(ECGTrendReviewActivity.this, ECGScopeViewAcrivity.class);
			startActivity(intent);
			ECGTrendReviewActivity.this.finish();
		}
	};

	PopupWindow detailPopup;
	LinearLayout userDetailLayout;

	protected void initDetailPopup() {
		if (detailPopup == null) {
			PatientInfoView infoView = new PatientInfoView(this);
			infoView.setPatientInfo(userInfo);
			float density = getResources().getDisplayMetrics().density;
			// Size is 320 by 160 density-independent pixels; at density 2.0 the popup is 640 by
			// 320 pixels.
			detailPopup = new PopupWindow(infoView, (int) (320 * density), (int) (160 * density));
			FilterBarDrawable bg = new FilterBarDrawable(this);
			// Subtraction binds tighter than the shift, so this is half the width of
			// userDetailLayout: a width of 300 pixels gives 150.
			bg.setPosition(userDetailLayout.getRight() - userDetailLayout.getLeft() >> 1);
			detailPopup.setBackgroundDrawable(bg);
			detailPopup.setAnimationStyle(R.style.QuickActionAboveAnimation);
		}
	}

	protected void showDetailPopup() {
		detailPopup.showAsDropDown(userDetailLayout, 0, 0);
	}

	protected void dismissDetailPopup() {
		if (detailPopup != null && detailPopup.isShowing()) {
			detailPopup.dismiss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trend);
		
		Bundle extras = getIntent().getExtras();
		String userId = extras.getString("extra_patient_id");
		try {
			userInfo = LocalDataFacade.getUserRepo(this).findById(userId);
		} catch (Exception e) {
			// Returning here leaves the layout shown with no listeners, no list adapter and
			// userInfo null.
			return;
		}
		userNameText = (TextView) findViewById(R.id.title_user_name);
		userNameText.setText(userInfo.name);

		userDetailLayout = (LinearLayout) findViewById(R.id.title_user_detail);
		userDetailLayout.setOnClickListener(detailClickListener);
		// Ids are sorted by ascending create time, so the header shows the earliest record and the
		// rows run from oldest to newest.
		recordIds = LocalDataFacade.getRecordRepo(this).listTidsByUser(userId, new CreateTimeAsc());
		recordIdText = (TextView) findViewById(R.id.record_id_text);
		recordDateText = (TextView) findViewById(R.id.record_date_text);

		EcgRecordInfoType record;
		try {
			// An empty id list throws here. The record texts then stay empty, and the title,
			// buttons and list are still set up below.
			record = LocalDataFacade.getRecordRepo(this).findRecord(recordIds.get(0));
			showRecordInfo(record);
		} catch (Exception e) {
		}

		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(R.string.title_trend_heartrate_replay);

		TextView shadow = (TextView) findViewById(R.id.title_shawdow);
		shadow.setText(R.string.title_trend_heartrate_replay);

		hideToolbarViews();

		backButton = findViewById(R.id.back);
		backButton.setOnClickListener(backClickListener);

		checkButton = findViewById(R.id.check);
		checkButton.setOnClickListener(checkClickListener);

		initChartSurface();

		trendList = (HorizontalListView) findViewById(R.id.ecg_trend_list);
		trendList.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		trendList.setAdapter(listAdapter);
	}

	@Override
	protected void onDestroy() {
		// The popup is dismissed before super so it is not left attached to the window of an
		// activity that is being destroyed.
		dismissDetailPopup();
		super.onDestroy();
	}

	class TrendListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Two records per row, at least 6 rows
			int count = recordIds.size() / 2 + (recordIds.size() % 2 == 0 ? 0 : 1);

			// Rows are size / 2 rounded up, but never fewer than 6: 7 records give 4 rows, shown
			// as 6; 15 records give 8.
			return count <= 6 ? 6 : count;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ECGTrendChartView view;
			// Recycled views are reused; clearSeries and the selection check below reset what they
			// showed for their previous row.
			if (convertView != null) {
				view = (ECGTrendChartView) convertView;
			} else {
				view = new ECGTrendChartView(ECGTrendReviewActivity.this);
			}

			// Each row takes one sixth of the list's measured width, so six rows fill it, matching
			// the six-row minimum of getCount.
			int height = parent.getMeasuredHeight();
			int width = parent.getMeasuredWidth() / 6;

			// Every row resizes the one shared chartModel to the same width and height.
			updateChartModel(width, height);
			view.setSize(width, height);
			view.clearSeries();
			if (position != selectedRow) {
				view.clearSelection();
			} else {
				view.setSelectIndex(selectedIndex);
			}
			view.setOnPointClickListener(pointClickListener);

			// The first row takes no earlier records and the last takes no later ones; every other
			// row takes two on each side.
			int prefixOffset = position == 0 ? 0 : 2;
			int suffixOffset = position == getCount() - 1 ? 0 : 2;

			view.addSeries(buildChartSeries(position, prefixOffset, suffixOffset));
			return view;
		}

	}

}
