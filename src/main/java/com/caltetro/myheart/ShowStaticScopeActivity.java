/*
 * Shows a stored ECG recording for review: a horizontal list of one-second strips drawn at the
 * chosen speed and gain, a vertical list of ten-second overview strips, and a transparent surface
 * on top for calibration marks. onCreate reads the record and user from the intent extras, checks
 * storage, builds the views, then opens a WaveCache on the record file; both adapters read their
 * strips from that cache. Listeners and cache callbacks post codes to the handler, which applies
 * the UI changes. A ScopeScaler maps a tap or position in one list to a position in the other.
 * Three lazily built popups (user, record, operations) are shown one at a time, and the arrhythmia
 * check runs a 60-second segment through a native analyser, then shows and speaks the result.
 */
package com.caltetro.myheart;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.caltetro.arrhythmia.ArrhythmiaText;
import com.caltetro.arrhythmia.FilterResult;
import com.caltetro.data.RecordFormatter;
import com.caltetro.data.local_record.type.EcgRecordInfoType;
import com.caltetro.data.local_user.type.LocalUserInfoType;
import com.caltetro.db.exception.DataNotFoundException;
import com.caltetro.db.exception.MultipleDataException;
import com.caltetro.ecg.report.Grid;
import com.caltetro.ecg.report.PaintFactory;
import com.caltetro.ecg.report.Pair;
import com.caltetro.ecg.report.ReportExporter;
import com.caltetro.ecg.report.ReportParams;
import com.caltetro.ecg.report.WaveCache;
import com.caltetro.ecg.report.WaveRenderer;
import com.caltetro.jni.HKFilterUtils;
import com.caltetro.localdata.facade.LocalDataFacade;
import com.caltetro.navigation.ActivityLauncher;
import com.caltetro.navigation.DeviceStatus;
import com.caltetro.ui.FilterBarDrawable;
import com.caltetro.ui.PatientInfoView;
import com.caltetro.ui.RecordInfoView;
import com.caltetro.realtime.ScopeScaler;
import com.caltetro.ui.HorizontalListView.AbsHorizontalListView;
import com.caltetro.ui.HorizontalListView.HorizontalListView;
import com.caltetro.view.EcgStaticScopeView;
import com.caltetro.view.HeartRateView;
import com.caltetro.webdata.WebDataSync;
import com.caltetro.xml.error.SerializeException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Locale;

public class ShowStaticScopeActivity extends BaseActivity
{

	/**
	 * Adapter of the detail strips; its getView builds the shared grid on first use through
	 * refreshScope.
	 */
	HorizontalScopeAdapter horizontalAdapter;
	SurfaceView surfaceView;
	HorizontalListView horizontalList;
	VerticalScopeAdapter verticalAdapter;
	ListView verticalList;
    View backButton;
	View checkButton;
	TextView titleText;

	PopupWindow userDetailPopup;
	PopupWindow middlePopup;
	PopupWindow morePopup;
	/**
	 * Read by the previous and next buttons as the current vertical list position.
	 */
	int selectedPosition;

    /**
     * Last scroll state of the vertical list, stored by verticalScrollListener. Both adapters pass
     * "idle, or position 0" as the last argument of getSegmentForSpan, and
     * horizontalScrollListener reads it when deciding to clear isSwiping.
     */
    int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	Grid grid = null;           // 测量波形网格座标
	Grid smallCoordinate = null;// 回顾波形网格座标
	/**
	 * Created in onCreate only after the lists and their adapters exist, so the adapters' getCount
	 * checks it for null; it is released in onDestroy.
	 */
	WaveCache waveCache;
	/**
	 * Gain and speed start at 10 and 25 in onCreate and are cycled by the ky and vx buttons; the
	 * detail grid is rebuilt from them.
	 */
	Grid.Gain gainType;
	Grid.Speed speedType;
	Boolean autoAnalyse = false; // 是否自动分析异常
	int autoAnalyseIndex = 0;    // 自动分析报警index
	TextToSpeech tts;
	View middleOp;
	View moreOp;
	Toast toast;

	// 标题栏用户信息
	LinearLayout userDetailLayout;
	View arrowView;
	TextView userNameText;
	LinearLayout middleLayout;

	// 心率控件
	HeartRateView heartRateView;

	// 标尺显示当前测量时间
	TextView curTimeText;

	// 增益、扫描速度等控制
	TextView kyText;
	TextView vxText;
	TextView leadTypeText;
    /**
     * First visible detail item and that index plus visibleCount, both set on every horizontal
     * scroll; visibleStart is also the start offset for the manual analysis and for export.
     */
    int visibleStart;
    int visibleEnd;
    /**
     * Set true when a tap on the overview jumps the detail list, and set false by
     * Message_Settle_Slid or once the detail list settles at or before scrollThreshold.
     */
    boolean isSwiping;
    /**
     * Detail position last jumped to by syncScrollPosition.
     */
    int scrollThreshold;
	/**
	 * Touch actions collected on the vertical list since the last ACTION_UP; created in onCreate
	 * and cleared on each ACTION_UP.
	 */
	ArrayList<Integer> touchActions = null;


	// 本地数据库中当前的记录对象
	EcgRecordInfoType record;
	// 当前记录对应的用户
	LocalUserInfoType user;

	/**
	 * Native analyser handle from initFilter, passed to every runFilter call.
	 */
	protected HKFilterUtils.AnalyserHandle filterModel;
	// 异常分析相关控件
	TextView arAnalysisTip;
	TextView arAnalysisResult;
	TextView filterTipText;

	View sendButton;

	View editButton;

	View deleteButton;
	View exportButton;
    /**
     * Number of one-second strips across the detail view: 4 at speed 25 and 2 at 50. refreshScope
     * divides the width by it and the horizontal adapter never reports fewer items than it.
     */
    public int visibleCount;

    /**
     * Created in onCreate and shown or dismissed by the export messages.
     */
    ProgressDialog progressDialog;
	// 波形数据读取回调
	protected WaveCache.Listener dataListener = new WaveCache.Listener()
	{
		@Override
		public void onInvalidPath()
		{
			Message msg = handler.obtainMessage(Message_Error_Local_File_Not_Found);
			handler.sendMessage(msg);
		}

		@Override
		public void onTotalSecondsReady(float totalSeconds)
		{
			// The total is boxed as a Float in obj, and the Message_TotalSeconds case unboxes it
			// and compares it with the stored record.
			Message msg = handler.obtainMessage(Message_TotalSeconds);
			msg.obj = totalSeconds;
			handler.sendMessage(msg);
		}
	};

	/**
	 * Codes for the handler below; arg1, arg2 and obj carry the per-code payload documented at
	 * each case.
	 */
	public static final int Message_TimeChange = 0; // 更新当前显示的时间范围
	public static final int Message_Scroll_Vetical_List = 1; // 点击竖向列表后定位横向波形
	public static final int Message_Scroll_To_Position = 2; // 竖向列表滚动到对应位置
	public static final int Message_Horizontal_Select = 3; // 横向列表定位到指定位置
	public static final int Message_Speed_Changed = 4; // 切换走速后刷新
	public static final int Message_Gain_Changed = 5; // 切换增益后刷新
	public static final int Message_Settle_Slid = 6;
	public final static int Message_Error_Storage = 7;
	private final static int Message_Error_Local_File_Not_Found = 8;
	public final static int Message_Invalidate = 9;
    protected static final int Message_ShowResult = 10;
    private static final int Message_TotalSeconds = 11;
    protected static final int MSG_ANALYSIS_AUTO_FINISH = 12;
    protected static final int MSG_EXPORT_START = 13;
    protected static final int MSG_EXPORT_SUCCESS = 14;
    protected static final int MSG_EXPORT_FAIL = 15;

    ScopeScaler scopeScaler;

	/**
	 * Built as an activity field, so it is bound to the thread that constructs the activity and
	 * all handleMessage work runs there, including the dialogs, toasts and list positioning.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
            // The dialog stays up until an export success or failure message arrives from
            // exportCallback.
            case MSG_EXPORT_START:
                progressDialog.setMessage(getString(R.string.start_export));
                progressDialog.show();
                break;
            case MSG_EXPORT_SUCCESS:
                // obj holds the report directory from exportCallback.onSuccess, inserted into the
                // success text.
                String reportDir = (String) msg.obj;
                progressDialog.dismiss();
                Toast.makeText(ShowStaticScopeActivity.this, String.format(getString(R.string.export_succ), reportDir), Toast.LENGTH_LONG).show();
                break;
            case MSG_EXPORT_FAIL:
                // obj holds the description passed to exportCallback.onError.
                String reason = (String) msg.obj;
                progressDialog.dismiss();
                Toast.makeText(ShowStaticScopeActivity.this, String.format(getString(R.string.export_error), reason), Toast.LENGTH_LONG).show();
                break;
            case Message_TotalSeconds:
                float totalSeconds = (Float) msg.obj;
                // The record is written back only when the reported total seconds differ from the
                // stored ones. If the update throws, the new total stays in memory only.
                if (record.totalTime != totalSeconds)
                {
                    record.totalTime = totalSeconds;
                    try
                    {
                        LocalDataFacade.getRecordRepo(ShowStaticScopeActivity.this).update(record);
                    }
                    catch (Exception e)
                    {
                        break;
                    }
                }
				break;
			// arg1 is the analyser result type and obj the analysed segment; the result text goes
			// to a dialog and the spoken text goes to the speech engine, replacing anything still
			// queued.
			case MSG_ANALYSIS_AUTO_FINISH:
				int type = msg.arg1;
				FilterResult segment = (FilterResult) msg.obj;
                String infoText = formatResultText(type, segment);
				String resultText = ArrhythmiaText.getSpeechText(ShowStaticScopeActivity.this, type);
				showResultDialog(infoText);
				tts.speak(resultText, TextToSpeech.QUEUE_FLUSH, null);
				break;
			case Message_TimeChange:
				// arg1 and arg2 are the first visible item and that plus visibleCount, from
				// horizontalScrollListener; for example 12 and 16 at speed 25.
				int start = msg.arg1;
				int end = msg.arg2;
				String info = String.format(getResources().getString(R.string.scope_cur_time), start, end);
				curTimeText.setText(info);
				break;
			case Message_Scroll_To_Position:
				// arg1 is a detail position, which scrollToTime turns into an overview list
				// position.
				int time = msg.arg1;
				scrollToTime(time);
				break;
			case Message_Scroll_Vetical_List:
				// arg1 is the x coordinate of a tap on the vertical list, from the touch listener.
				int pos = msg.arg1;
				syncScrollPosition(pos);
				break;
			case Message_Invalidate:
				// Redraws the calibration marks on the overlay surface with the current grid and a
				// black 1-pixel paint.
				WaveRenderer.drawCalibrationAsync(ShowStaticScopeActivity.this.surfaceView.getHolder(), grid, PaintFactory.createPaint(Color.BLACK, 1.0f), 10);
				break;
			case Message_Horizontal_Select:
				int position = msg.arg1;
				horizontalList.setSelection(position);
				break;
			case Message_Speed_Changed:
				// A speed change rebuilds the grid and resets the adapter, because visibleCount
				// and so the strip width have changed.
				refreshScope(horizontalList.getWidth(), horizontalList.getHeight(), true, true);
				break;
			case Message_Gain_Changed:
				refreshScope(horizontalList.getWidth(), horizontalList.getHeight(), true, false);
				break;
			case Message_Settle_Slid:
				isSwiping = false;
				break;
			case Message_Error_Storage:
				// obj is the text from getRecordErrorMessage, which is null for any storage status
				// it does not map.
				showErrorAndFinish(getString(R.string.hardware_error), (String) msg.obj);
				break;
			case Message_Error_Local_File_Not_Found:
				showFileNotFoundError();
				break;
			case Message_ShowResult:
				// Sent by arAnalysisListener with the result type in arg1 and the segment in obj.
				// The tip is made clickable again here, after the listener disabled it.
				int result = msg.arg1;
				FilterResult rdata = (FilterResult) msg.obj;
				String resultInfo = formatResultText(result, rdata);
				showToast(resultInfo);

				String speech = ArrhythmiaText.getSpeechText(ShowStaticScopeActivity.this, result);
				tts.speak(speech, TextToSpeech.QUEUE_FLUSH, null);
				arAnalysisTip.setClickable(true);
				break;

			}
		}

	};

	/**
	 * Builds the manual result text: the segment offset and length go into the same format as the
	 * time ruler, and that time text and the status text fill the result format.
	 */
	protected String formatResultText(int type, FilterResult segment)
	{
		String timeText = String.format(getResources().getString(R.string.scope_cur_time), segment.offset, segment.length);
		String arText = ArrhythmiaText.describeStatus(this, type);
		return String.format(getResources().getString(R.string.hk_ar_result_fommat), timeText, arText);
	}


	/**
	 * Same as formatResultText, but the time part uses only the segment length, with the
	 * automatic-result time format.
	 */
	protected String formatAutoResult(int type, FilterResult segment)
	{
		String timeText = String.format(getResources().getString(R.string.hk_ar_result_auto_time_fommat), segment.length);
		String arText = ArrhythmiaText.describeStatus(this, type);
		return String.format(getResources().getString(R.string.hk_ar_result_fommat), timeText, arText);
	}

	/**
	 * Maps LOW_MEMORY and NO_SD_CARD to their messages and returns null for every other status,
	 * including the usable ones.
	 */
	protected String getRecordErrorMessage(DeviceStatus.StorageStatus status)
	{
		if (status == DeviceStatus.StorageStatus.LOW_MEMORY)
		{
			return getString(R.string.scope_record_error_low_memory);
		}
		else if (status == DeviceStatus.StorageStatus.NO_SD_CARD)
		{
			return getString(R.string.scope_record_error_no_sd);
		}
		return null;
	}

	/**
	 * Needs record and user already read from the intent, since the titles, user name and send
	 * button depend on them; it ends by hiding the type layout.
	 */
	protected void initViews()
	{

		middleOp = findViewById(R.id.middle_op);
		// The right padding works out to zero, as the density is multiplied by 0.
		middleOp.setPadding(0, 0, (int) (DisplayConfig.DENSITY * 0), 0);

		titleText = (TextView) findViewById(R.id.title);
		// The title and its shadow copy both show the record tid.
		titleText.setText(record.tid);
		TextView shadowTitle = (TextView) findViewById(R.id.title_shawdow);
		shadowTitle.setText(record.tid);

		backButton = this.findViewById(R.id.back);
		backButton.setOnClickListener(backListener);

        checkButton = this.findViewById(R.id.check);
        checkButton.setOnClickListener(this.checkClickListener);

		userNameText = (TextView) findViewById(R.id.title_user_name);
		userNameText.setText(user.name);

		arrowView = findViewById(R.id.title_arrow);
		userDetailLayout = (LinearLayout) findViewById(R.id.title_user_detail);
		userDetailLayout.setOnClickListener(userDetailClickListener);

		middleLayout = (LinearLayout) findViewById(R.id.middle_op);
		middleLayout.setOnClickListener(middleClickListener);
        
        this.sendButton = findViewById(R.id.item_title_send);
        this.sendButton.setOnClickListener(this.sendClickListener);

		// The send button is made visible only when WebDataSync reports no uploaded record for
		// this tid; otherwise it keeps the visibility from the layout.
		if (!WebDataSync.recordExists(this, record.tid))
		{
            this.sendButton.setVisibility(View.VISIBLE);
		}

		moreOp = findViewById(R.id.more_op);
		moreOp.setVisibility(View.VISIBLE);
		moreOp.setOnClickListener(moreClickListener);

		hideTypeLayout();
	}

	/**
	 * Turns a tap x coordinate on the overview into a detail position: the pixel becomes a view
	 * position in SUB mode, then a data position in DETAIL mode. The scaler's width is taken from
	 * the vertical list the first time, when it is still zero. The result is kept in
	 * scrollThreshold for horizontalScrollListener.
	 */
	protected void syncScrollPosition(int pos)
	{

		if (scopeScaler.getViewWidth() == 0)
		{
			scopeScaler.setViewWidth(verticalList.getWidth());
		}
		int calIndex = scopeScaler.toViewPosition(ScopeScaler.ScaleMode.SUB, pos);
		scrollThreshold = scopeScaler.toDataPosition(ScopeScaler.ScaleMode.DETAIL, calIndex);
		horizontalList.setSelection(scrollThreshold);
	}

	/**
	 * Binds the heart-rate bar and shows the record's average, maximum and minimum rates.
	 */
	protected void initHeartRateView(int averageHr, int maxHr, int minHr)
	{
		this.heartRateView = (HeartRateView) this.findViewById(R.id.hr_bar);
		updateHeartRate(averageHr, maxHr, minHr);
	}

	/**
	 * xScale is the pixel width of one one-second strip, for example a width of 1080 with
	 * visibleCount 4 gives 270. The grid is built when none exists or when forced; getView calls
	 * this unforced, so there only the first call builds it.
	 */
	protected void refreshScope(int dispWidth, int dispHeight, boolean forceRefresh,
			boolean resetAdapter)
	{
		float xScale = (dispWidth + 0f) / ((float) visibleCount);
		if (grid == null || forceRefresh)
		{
			// Both pairs carry the same strip width and height.
			Pair<Float> xScaleCountRatio = new Pair<Float>(xScale, (float) dispHeight);
			Pair<Float> xyCount = new Pair(xScale, (float) dispHeight);
			grid = new Grid(xyCount, xScaleCountRatio, speedType, gainType, 1.0f);
			sendRedrawMessage();
		}
		if (forceRefresh)
		{
			if (resetAdapter)
			{
				// Reset the adapter and restore the previous position
				horizontalList.setAdapter(horizontalAdapter);
				// The first visible item is kept so that the list returns to the same second after
				// the adapter is set again.
				Integer oldValue = visibleStart;
                horizontalAdapter.notifyDataSetInvalidated();
				this.horizontalList.setSelection(oldValue);
			}
			else
			{
				// Only notify the data change
                this.horizontalAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Reads the edited fields from the result extras; a missing key gives the Bundle default
	 * (null, 0 or 0f). The record is saved, reloaded from the repository and the lead label
	 * refreshed.
	 */
	protected void onEditResult(Intent data)
	{
		Bundle bundle = data.getExtras();
		String memo = bundle.getString("extra_ecg_info_memo");
		String patientId = bundle.getString("extra_ecg_info_patient_id");
		int leadType = bundle.getInt("extra_ecg_info_lead_type");
		int systolicPressure = bundle.getInt("extra_ecg_info_systolic_pressure");
		int diastolicPressure = bundle.getInt("extra_ecg_info_diastolic_pressure");
		float bloodSugar = bundle.getFloat("extra_ecg_info_blood_sugar");
		this.saveRecordEdit(patientId, leadType, memo, systolicPressure, diastolicPressure, bloodSugar);
		reloadRecord();
		this.updateLeadTypeText();
	}

	/**
	 * Reuses one Toast so that a new result replaces the shown text instead of queuing behind the
	 * previous toast.
	 */
	protected void showToast(String msg)
	{
		if (toast == null)
		{
			toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		}
		else
		{
			toast.setText(msg);
		}
		toast.show();
	}

	/**
	 * Loads a fresh copy of the record by its tid, applies the edits and updates it. Each of the
	 * four listed exceptions makes it return without any message, and the caller then reloads
	 * whatever is stored.
	 */
	protected void saveRecordEdit(String patientId, int leadType, String memo, int systolicPressure, int diastolicPressure, float bloodSugar)
	{

		String orignalName = record.tid;
		try
		{
			EcgRecordInfoType newInfo = LocalDataFacade.getRecordRepo(this).findRecord(orignalName);
			LocalDataFacade.getRecordRepo(this).setMemo(newInfo, memo);
			LocalDataFacade.getRecordRepo(this).setLocalUserId(newInfo, patientId);
			newInfo.leadType = leadType;
			newInfo.systolicPressure = systolicPressure;
			newInfo.diastolicPressure = diastolicPressure;
			newInfo.bloodSugar = bloodSugar;
			LocalDataFacade.getRecordRepo(this).update(newInfo);
		}
		catch (DataNotFoundException e)
		{
			return;
		}
		catch (MultipleDataException e)
		{
			return;
		}
		catch (FileNotFoundException e)
		{
			return ;
		}
		catch (SerializeException e)
		{
			return ;
		}
	}


	/**
	 * Sets up the detail list and the time ruler text; over-scroll is turned off and scrolling
	 * reports to horizontalScrollListener.
	 */
	protected void initHorizontalList()
	{
		horizontalList = (HorizontalListView) this.findViewById(R.id.horizontial_scope_list);
		curTimeText = (TextView) this.findViewById(R.id.text_cur_time);
		horizontalAdapter = this.new HorizontalScopeAdapter();
		horizontalList.setOverScrollMode(View.OVER_SCROLL_NEVER);
		horizontalList.setAdapter(horizontalAdapter);

		horizontalList.setOnScrollListener(horizontalScrollListener);
	}
	
	/**
	 * The reverse of syncScrollPosition: a detail position becomes a view position in DETAIL mode
	 * and then an overview item in SUB mode. The list only scrolls when that item differs from the
	 * scaler's current scroll offset.
	 */
	protected void scrollToTime(int time)
	{
		int calIndex = scopeScaler.toViewPosition(ScopeScaler.ScaleMode.DETAIL, time);
		int tar = scopeScaler.toDataPosition(ScopeScaler.ScaleMode.SUB, calIndex);
		if (tar > scopeScaler.getScrollOffset() || tar < scopeScaler.getScrollOffset())
		{
			verticalList.smoothScrollToPosition(tar);
		}
	}

	/**
	 * setRates takes the maximum first, then the minimum, then the average.
	 */
	protected void updateHeartRate(int averageHr, int maxHr, int minHr)
	{
		this.heartRateView.setRates(maxHr, minHr, averageHr);
	}

	protected void showResultDialog(String message)
	{
		showMessage(getString(R.string.hk_ar_result_title), message);
	}

	/**
	 * The surface sits above the lists with a transparent format, so the calibration marks drawn
	 * on it overlay the strips; surfaceCallback draws them once the surface exists.
	 */
	protected void initSurface()
	{
		surfaceView = (SurfaceView) findViewById(R.id.above_scope_surfaceView);
		surfaceView.setZOrderOnTop(true);
		surfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
		surfaceView.getHolder().addCallback(surfaceCallback);
	}

	/**
	 * Sets up the overview list; its scroll listener records the state and keeps the scaler's
	 * scroll offset.
	 */
	protected void initVerticalList()
	{
		verticalList = (ListView) this.findViewById(R.id.vetical_scope_list);
		verticalAdapter = this.new VerticalScopeAdapter();
		verticalList.setAdapter(verticalAdapter);
		verticalList.setOnScrollListener(verticalScrollListener);

	}

	/**
	 * Shows a dialog with the automatic result for the first 60 seconds; the spoken part comes
	 * from onInitTtsListener once the speech engine is ready.
	 */
	protected void speakAutoResult(int type)
	{
		FilterResult segment = loadSegment(0, 60);
        showResultDialog(formatAutoResult(type, segment));
	}

	protected void initVxText()
	{
		vxText = (TextView) this.findViewById(R.id.vx_text);
		vxText.setOnClickListener(vxClickListener);
	}

	protected void speakResult(int type)
	{
		String text = ArrhythmiaText.getSpeechText(ShowStaticScopeActivity.this, type);
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
	}

	/**
	 * The ky text shows the gain and cycles it on each click.
	 */
	protected void initKyText()
	{
		kyText = (TextView) this.findViewById(R.id.ky_text);
		kyText.setOnClickListener(kyClickListener);
	}

	/**
	 * Each of the three show methods first dismisses the other two popups, so at most one is on
	 * screen; the target popup must already be built.
	 */
	protected void showUserDetailPopup()
	{
		if (middlePopup != null && middlePopup.isShowing())
		{
			middlePopup.dismiss();
		}
		if (morePopup != null && morePopup.isShowing())
		{
			morePopup.dismiss();
		}
		userDetailPopup.showAsDropDown(userDetailLayout, 0, 0);
	}
	
	protected void showMiddlePopup()
	{
		if (userDetailPopup != null && userDetailPopup.isShowing())
		{
			userDetailPopup.dismiss();
		}
		if (morePopup != null && morePopup.isShowing())
		{
			morePopup.dismiss();
		}
		middlePopup.showAsDropDown(middleLayout, 0, 0);
	}
	
	protected void showMorePopup()
	{
		if (middlePopup != null && middlePopup.isShowing())
		{
			middlePopup.dismiss();
		}
		if (userDetailPopup != null && userDetailPopup.isShowing())
		{
			userDetailPopup.dismiss();
		}
		morePopup.showAsDropDown(moreOp, 0, 0);
	}
	
	/**
	 * Exports a ten-minute report (600 seconds) whose start comes from the cache for recordIndex.
	 * A missing web diagnosis leaves it null; on MultipleDataException only the trace is printed.
	 * ReportExporter reports back through exportCallback.
	 */
	protected void exportRecord(int recordIndex)
	{
		float startSeconds = this.waveCache.computeOffsetX(recordIndex, 10 * 60);
        ReportParams parameter = new ReportParams();
		parameter.startOffset = (int) startSeconds;
		parameter.durationSeconds = 10 * 60;
		parameter.record = record;
		parameter.user = user;
		parameter.displayFlags = ExportSettings.getExportInfoSetting(this);
		parameter.remark = ExportSettings.getExportDiy(this);
		try
		{
			parameter.webDiagnosis = WebDataSync.fetchDiagnosis(ShowStaticScopeActivity.this, record.tid);
		}
		catch (DataNotFoundException e)
		{
			parameter.webDiagnosis = null;
		}
		catch (MultipleDataException e)
		{
			e.printStackTrace();
		}

		ReportExporter.exportReport(this, parameter, exportCallback);
	}

	protected void hideTypeLayout()
	{
		LinearLayout typeLayout = (LinearLayout) findViewById(R.id.type);
		typeLayout.setVisibility(View.GONE);
	}

	/**
	 * The buttons are found and wired on every call, but the popup, 160 by 120 dp, is made only
	 * once. Its background arrow is placed from the current layout positions.
	 */
	protected void initMorePopup()
	{
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.ecg_operation_popup_window, null);

		exportButton = view.findViewById(R.id.ecg_op_export);
		exportButton.setOnClickListener(exportClickListener);

		editButton = view.findViewById(R.id.ecg_op_edit);
		editButton.setOnClickListener(editClickListener);

		deleteButton = view.findViewById(R.id.ecg_op_delete);
		deleteButton.setOnClickListener(deleteClickListener);

		if (morePopup == null)
		{
			// Sizes are given in dp and turned into pixels with the display density.
			morePopup = new PopupWindow(view, (int) (DisplayConfig.DENSITY * 160), (int) (DisplayConfig.DENSITY * 120));
		}
		FilterBarDrawable drawable = new FilterBarDrawable(this);
		int left = findViewById(R.id.right_op).getLeft();
		// The arrow position is the right_op left edge, plus the center of the more button, plus
		// the popup width, minus the screen density dpi.
		left = left + moreOp.getLeft() + moreOp.getWidth() / 2;
		left = left + morePopup.getWidth() - DisplayConfig.DENSITY_DPI;
		drawable.setPosition(left);

		morePopup.setBackgroundDrawable(drawable);
		morePopup.setAnimationStyle(R.style.QuickActionAboveAnimation);
	}


    /**
     * Deletes the record locally by tid and then through WebDataSync.
     */
    protected void deleteRecord()
    {
        String recordName = record.tid;
        LocalDataFacade.getRecordRepo(this).deleteById(recordName);
        WebDataSync.deleteRecord(ShowStaticScopeActivity.this, recordName);
	}

    /**
     * On not-found or multiple matches the in-memory record stays as it was.
     */
    protected void reloadRecord()
    {
        try
        {
            this.record = LocalDataFacade.getRecordRepo(this).findRecord(this.record.tid);
        }
        catch (DataNotFoundException e)
        {
        }
        catch (MultipleDataException e)
        {
        }
	}

    protected void updateLeadTypeText()
    {
        this.leadTypeText.setText(RecordFormatter.formatLeadName(this, this.record.leadType));
    }

    /**
     * Runs on the upload-success broadcast: the send button goes away and the record is reloaded
     * so that the lead label matches the stored data.
     */
    protected void onUploadSuccess()
    {
        this.sendButton.setVisibility(View.GONE);
        this.reloadRecord();
        this.updateLeadTypeText();
        Toast.makeText(this, getString(R.string.upload_succ), Toast.LENGTH_LONG).show();
    }

    protected void onUploadFail()
    {
        this.sendButton.setVisibility(View.VISIBLE);
    }

	/**
	 * Built once. The arrow sits at half the width of the user area, for example left 100 and
	 * right 300 give 200, shifted right once to 100.
	 */
	protected void initUserDetailPopup()
	{
		if (userDetailPopup == null)
		{
			PatientInfoView view = new PatientInfoView(this);
			view.setPatientInfo(user);
			userDetailPopup = new PopupWindow(view, (int) (320 * DisplayConfig.DENSITY), (int) (160 * DisplayConfig.DENSITY));
			FilterBarDrawable drawable = new FilterBarDrawable(this);
			int focusX = userDetailLayout.getRight() - userDetailLayout.getLeft();
			drawable.setPosition(focusX >> 1);
			userDetailPopup.setBackgroundDrawable(drawable);
			userDetailPopup.setAnimationStyle(R.style.QuickActionAboveAnimation);
		}
	}

	/**
	 * Built once with the record as it was then; the arrow sits at half the title text width.
	 */
	protected void initMiddlePopup()
	{
		if (middlePopup == null)
		{
			RecordInfoView view = new RecordInfoView(this);
			view.setRecordInfo(this, record);
			middlePopup = new PopupWindow(view, (int) (320 * DisplayConfig.DENSITY), (int) (160 * DisplayConfig.DENSITY));
			FilterBarDrawable drawable = new FilterBarDrawable(this);
			int focusX = titleText.getWidth();
			drawable.setPosition(focusX / 2);
			middlePopup.setBackgroundDrawable(drawable);
			middlePopup.setAnimationStyle(R.style.QuickActionAboveAnimation);
		}
	}

	/**
	 * The tip starts the manual analysis; the result view is only looked up here.
	 */
	protected void initArAnalysis()
	{
		arAnalysisTip = (TextView) this.findViewById(R.id.ar_analysis_tip);
		arAnalysisTip.setOnClickListener(arAnalysisListener);
		arAnalysisResult = (TextView) this.findViewById(R.id.ar_analysis_result);
	}


	/**
	 * Filter type 1 shows the "close" tip; any other value shows the "open" tip.
	 */
	protected void initFilterTip()
	{
		this.filterTipText = (TextView) this.findViewById(R.id.filter_tip_text);
		if (ExportSettings.getEcgFlitterType(this) == 1)
		{
			this.filterTipText.setText(R.string.filter_close_tip);
		}
		else
		{
			this.filterTipText.setText(R.string.filter_open_tip);
		}
	}

	protected void initLeadType()
	{
		this.leadTypeText = (TextView) this.findViewById(R.id.lead_type_text);
        this.leadTypeText.setText(RecordFormatter.formatLeadName(this, this.record.leadType));
	}

	/**
	 * Loads the analyser weights from the app's files directory.
	 */
	protected void initFilter()
	{
		filterModel = HKFilterUtils.allocArAnalyser(getFilesDir() +"/WCNNBase.weights");
	}

	/**
	 * Treats a touch on the overview as a tap when the sequence runs from ACTION_DOWN to ACTION_UP
	 * in at most 10 events; for example DOWN, three MOVEs and UP is 5 events and counts, while a
	 * longer drag is left to the list. A tap posts its x coordinate so the detail list jumps to
	 * it. Returning false keeps normal list scrolling.
	 */
	protected void initTouchListener()
	{
		verticalList.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				touchActions.add(event.getAction());
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					if (touchActions.isEmpty())
					{
						return false;
					}
					if (touchActions.get(0) == MotionEvent.ACTION_DOWN && touchActions.get(touchActions.size() - 1) == MotionEvent.ACTION_UP)
					{
						if (touchActions.size() <= 10) // tap or little slide
						{
							isSwiping = true;
							Message msg = ShowStaticScopeActivity.this.handler.obtainMessage(Message_Scroll_Vetical_List);
							msg.arg1 = (int) event.getX();
							handler.sendMessage(msg);
						}
					}
					touchActions.clear();
				}
				return false;
			}
		});

	}

	protected void updateKyText()
	{
		this.kyText.setText(RecordFormatter.formatKyScale(this, this.gainType));
	}

	/**
	 * Must run after speedType is set, because visibleCount set here is used by the next
	 * refreshScope.
	 */
	protected void updateVxText()
	{
		// Higher speed shows fewer items per screen: 4 at 25 and 2 at 50. Any other speed keeps the
		// current count, which also acts as a divisor in refreshScope.
		if (this.speedType == Grid.Speed.ENUM_VX_25)
		{
			visibleCount = 4;
		}
		else if (this.speedType == Grid.Speed.ENUM_VX_50)
		{
			visibleCount = 2;
		}

		this.vxText.setText(RecordFormatter.formatVxScale(this, this.speedType));
	}

	/**
	 * Posts the redraw so that it runs after the current grid change has finished.
	 */
	protected void sendRedrawMessage()
	{
		handler.sendEmptyMessage(Message_Invalidate);
	}

	/**
	 * Checks all three popups, so that back closes a popup before leaving the screen.
	 */
	protected boolean isAnyPopupShowing()
	{
		boolean showing = false;
		if (userDetailPopup != null && userDetailPopup.isShowing())
		{
			showing = true;
		}
		if (middlePopup != null && middlePopup.isShowing())
		{
			showing = true;
		}
		if (morePopup != null && morePopup.isShowing())
		{
			showing = true;
		}
		return showing;
	}

	protected void dismissPopups()
	{
		if (userDetailPopup != null && userDetailPopup.isShowing())
		{
			userDetailPopup.dismiss();
		}
		if (middlePopup != null && middlePopup.isShowing())
		{
			middlePopup.dismiss();
		}
		if (morePopup != null && morePopup.isShowing())
		{
			morePopup.dismiss();
		}
	}

    /**
     * Shortens the segment length in place, so the caller's later result text shows the shortened
     * length; for example a 60-second request on a 45-strip record becomes 45. The segment data is
     * then passed to the native analyser.
     */
    protected int runFilter(FilterResult segment)
    {
        // clamp the length to the available seconds
        int max = this.waveCache.getOneSecondCount();
        if (segment.length > max)
        {
            segment.length = max;
        }
        return HKFilterUtils.getAnalyserResult(filterModel, segment.data);
    }
	
	/**
	 * Analyses the first 60 seconds; onCreate keeps the result for the dialog and the speech.
	 */
	protected int computeAutoIndex()
	{
        FilterResult segment = this.loadSegment(0, 60);
        return this.runFilter(segment);
	}

    /**
     * Reads duration seconds from offset as a segment for the analyser.
     */
    protected FilterResult loadSegment(int offset, int duration)
    {
        return waveCache.readFilterResult(offset, duration);
    }

	/**
	 * Storage is usable when everything is available or only the SD card is low. Otherwise the
	 * error is posted, to be shown before the screen closes, and false makes onCreate stop early.
	 */
	protected boolean checkStorage()
	{
		DeviceStatus.StorageStatus status = DeviceStatus.checkStorage(this);
        boolean canUse = status == DeviceStatus.StorageStatus.ALL_AVALABLE || status == DeviceStatus.StorageStatus.SD_CARD_LOW_SPACE;
		if (!canUse)
		{
			Message msg = handler.obtainMessage(Message_Error_Storage);
			msg.obj = getRecordErrorMessage(status);
			handler.sendMessage(msg);
		}
		return canUse;
	}

	/**
	 * Closes the screen with the slide-out animation, the same as onBackPressed when no popup is
	 * open.
	 */
	private View.OnClickListener backListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
	};

	/**
	 * Closes any popup, starts the live scope view with the beep sound and closes this screen.
	 */
	protected View.OnClickListener checkClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			dismissPopups();
			ActivityLauncher.startScopeView(ShowStaticScopeActivity.this, R.raw.ecg_beep);
			finish();
		}
	};

	/**
	 * The three title listeners build their popup on first use and then toggle it.
	 */
	protected View.OnClickListener middleClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (middlePopup == null)
			{
				initMiddlePopup();
			}
			if (!middlePopup.isShowing())
			{
				showMiddlePopup();
			}
			else
			{
				middlePopup.dismiss();
			}
		}
	};

	protected View.OnClickListener userDetailClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (userDetailPopup == null)
			{
				initUserDetailPopup();
			}
			if (!userDetailPopup.isShowing())
			{
				showUserDetailPopup();
			}
			else
			{
				userDetailPopup.dismiss();
			}
		}
	};

	protected View.OnClickListener moreClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (morePopup == null)
			{
				initMorePopup();
			}
			if (!morePopup.isShowing())
			{
				showMorePopup();
			}
			else
			{
				morePopup.dismiss();
			}
		}
	};

	/**
	 * Picks the overview item that fills the middle of the list as the current one. With two items
	 * visible, the second counts when its top is at or above the middle line; for example height
	 * 800 gives 400, and a top of 300 picks firstVisibleItem + 1. With any other count but 1 it
	 * falls back to 0.
	 */
	AbsListView.OnScrollListener verticalScrollListener = new AbsListView.OnScrollListener()
	{

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			int realFirstItem = 0;
			if (visibleItemCount == 1)
			{
				realFirstItem = firstVisibleItem;
			}
			else if (visibleItemCount == 2)
			{
				// get the secode item
				View childView = view.getChildAt(1);
				int top = -1;
				if (childView != null)
				{
					top = childView.getTop();
				}
				else
				{
					// Without a second child the top is taken as 0, which picks the second item.
					top = 0;
				}
				int middleLine = view.getHeight() >> 1;
				if (top <= middleLine)
				{
					realFirstItem = firstVisibleItem + 1;
				}
				else
				{
					realFirstItem = firstVisibleItem;
				}
			}

			if (scopeScaler != null)
			{
				scopeScaler.setScrollOffset(realFirstItem);
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			if (debugEnabled)
			{
				Log.d("ShowStaticScopeActivity", "scrollState = " + scrollState);
			}
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
			{
				// When scrolling stops, the rows are rebuilt so that getSegmentForSpan is called
				// again with the idle flag.
				verticalAdapter.notifyDataSetChanged();
			}
			ShowStaticScopeActivity.this.scrollState = scrollState;
		}

	};

	/**
	 * Moves the overview selection back one item, only when debug logging is on and never before
	 * item 0.
	 */
	View.OnClickListener prevClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (debugEnabled)
			{
				if (selectedPosition == 0)
				{
					return;
				}
                verticalList.setSelection(selectedPosition - 1);
			}
		}
	};

	/**
	 * Moves the overview selection forward one item, stopping at the last one.
	 */
	View.OnClickListener nextClickListener = new View.OnClickListener()
	{

		public void onClick(View v)
		{
			if (debugEnabled)
			{
				Log.d("ShowStaticScopeActivity", "btn down   " + selectedPosition);
			}
			if (selectedPosition == verticalList.getCount() - 1)
			{
				return;
			}
            verticalList.setSelection(selectedPosition + 1);

		}
	};

	protected SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback()
	{
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder)
		{
			// Draws the calibration marks once the surface exists, with the grid current at that
			// moment.
			WaveRenderer.drawCalibrationAsync(ShowStaticScopeActivity.this.surfaceView.getHolder(), ShowStaticScopeActivity.this.grid, PaintFactory.createPaint(Color.BLACK, 1.0f),
					10);
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
		}
	};

	/**
	 * One item per second of the record; getView loads that second's samples from the cache and
	 * draws them on the shared detail grid.
	 */
	protected class HorizontalScopeAdapter extends BaseAdapter
	{
		double[] samples = null;

		public HorizontalScopeAdapter()
		{
		}

		@Override
		public int getCount()
		{
			if (waveCache == null)
			{
				return visibleCount;
			}
			// Never fewer items than visibleCount, so a short record still fills the screen.
			return Math.max(waveCache.getOneSecondCount(), visibleCount);
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			EcgStaticScopeView view = null;
			if (convertView != null)
			{
				view = (EcgStaticScopeView) convertView;
			}
			else
			{
				view = new EcgStaticScopeView(ShowStaticScopeActivity.this);
			}
			// Unforced, so this builds the grid only when none exists yet.
			ShowStaticScopeActivity.this.refreshScope(parent.getWidth(), parent.getHeight(), false, false);
			view.setCoodinate(ShowStaticScopeActivity.this.grid);
			view.setScopeDrawSpace(2);
            view.setIsNeedCheckLastPointDraw(true);
			// Clears the data first so that a recycled view does not keep the previous strip's
			// samples when the cache returns no segment.
			view.setData(null, 0, 0);
			view.invalidate();
            WaveCache.Segment segment = ShowStaticScopeActivity.this.waveCache.getSegmentForSpan(WaveCache.WindowSize.ONE_SECOND,
                    position, ShowStaticScopeActivity.this.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE || position == 0);
			if (segment != null)
			{
				view.setData(segment.samples, segment.offset, segment.length);
				// The last-point check is on only for a full segment of 512 samples, the size
				// passed to WaveCache in onCreate.
				view.setIsNeedCheckLastPointDraw(segment.length == 512);
                view.setLastValue(segment.boundaryValue);
			}

			return view;
		}
	}

	/**
	 * 回顾竖向视图适配器，每项显示10秒的数据
	 *
	 */
	protected class VerticalScopeAdapter extends BaseAdapter
	{
		double[] samples = null;

		public VerticalScopeAdapter()
		{
		}

		@Override
		public int getCount()
		{
			if (waveCache == null)
			{
				// One placeholder row until the cache exists.
				return 1;
			}
			return waveCache.getTenSecondCount();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			EcgStaticScopeView view = null;
			if (convertView != null)
			{
				view = (EcgStaticScopeView) convertView;
			}
			else
			{
				view = new EcgStaticScopeView(ShowStaticScopeActivity.this);
			}
			// Each overview row spans the full list width.
			float xScale = parent.getWidth();
			// The overview grid is built once from the first parent size and uses a fixed 25 speed
			// and 10 gain, regardless of the user's choices.
			if (smallCoordinate == null)
			{
				Pair<Float> xScaleCountRatio = new Pair<Float>(xScale, (float) parent.getHeight());
				smallCoordinate = new Grid(xScaleCountRatio, xScaleCountRatio, Grid.Speed.ENUM_VX_25, Grid.Gain.ENUM_KY_10, 10f);
			}
			view.setCoodinate(smallCoordinate);
			view.setNeedDrawCoodinateSmallLine(false);
			view.setScopeDrawSpace(7);
			view.forceLayout();
            WaveCache.Segment segment = ShowStaticScopeActivity.this.waveCache.getSegmentForSpan(WaveCache.WindowSize.TEN_SECOND,
                    position, position == 0 || ShowStaticScopeActivity.this.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			if (segment != null)
			{
                // Overview rows always draw from the start of the segment samples.
                view.setData(segment.samples, 0, segment.length);
			}
			return view;
		}
	}
    
    /**
     * Every horizontal scroll updates visibleStart and visibleEnd and posts them to the time
     * ruler.
     */
    protected AbsHorizontalListView.OnScrollListener horizontalScrollListener = new AbsHorizontalListView.OnScrollListener()
	{

		@Override
		public void onScrollStateChanged(AbsHorizontalListView view, int scrollState)
		{
		}

		@Override
        public void onScroll(AbsHorizontalListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount)
		{
			Message msg = ShowStaticScopeActivity.this.handler.obtainMessage(Message_TimeChange);
			visibleStart = firstVisibleItem;
			visibleEnd = visibleStart + visibleCount;
			msg.arg1 = visibleStart;
			msg.arg2 = visibleEnd;
			ShowStaticScopeActivity.this.handler.sendMessage(msg);
			// scrollState here is the activity field, the vertical list's state, since this
			// callback has no parameter of that name.
			if (firstVisibleItem <= scrollThreshold && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
			{
				isSwiping = false;
			}
		}
	};

	protected View.OnClickListener kyClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// The gain cycles 2.5, 5, 10, 20, then back to 2.5; a value outside this set is left
			// unchanged.
			if (gainType == Grid.Gain.ENUM_KY_2_5)
			{
				gainType = Grid.Gain.ENUM_KY_5;
			}
			else if (gainType == Grid.Gain.ENUM_KY_5)
			{
				gainType = Grid.Gain.ENUM_KY_10;
			}
			else if (gainType == Grid.Gain.ENUM_KY_10)
			{
				gainType = Grid.Gain.ENUM_KY_20;
			}
			else if (gainType == Grid.Gain.ENUM_KY_20)
			{
				gainType = Grid.Gain.ENUM_KY_2_5;
			}
			ShowStaticScopeActivity.this.updateKyText();
			// A gain change only notifies the data change (resetAdapter false). The speed change below
			// resets the adapter, because visibleCount changes.
			handler.sendEmptyMessage(Message_Gain_Changed);
		}
	};

    /**
     * Toggles the speed between 25 and 50 and leaves any other value alone. updateVxText sets
     * visibleCount before the message is handled, so a 1080-pixel width then gives 540 pixels per
     * strip at 50.
     */
    protected View.OnClickListener vxClickListener = new View.OnClickListener()
	{

		public void onClick(View v)
		{
			if (speedType == Grid.Speed.ENUM_VX_25)
			{
				speedType = Grid.Speed.ENUM_VX_50;
			}
			else if (speedType == Grid.Speed.ENUM_VX_50)
			{
				speedType = Grid.Speed.ENUM_VX_25;
			}
			ShowStaticScopeActivity.this.updateVxText();
			handler.sendEmptyMessage(Message_Speed_Changed);
		}
	};

	/**
	 * Analyses 60 seconds from the first visible second. The tip is disabled until the
	 * Message_ShowResult case enables it again, so another run cannot start before the result is
	 * shown.
	 */
	protected View.OnClickListener arAnalysisListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			ShowStaticScopeActivity.this.arAnalysisTip.setClickable(false);
            FilterResult segment = loadSegment(visibleStart, 60);
            int type = runFilter(segment);
			Message msg = handler.obtainMessage(Message_ShowResult);
			msg.arg1 = type;
			msg.obj = segment;
			msg.sendToTarget();
		}
	};

	/**
	 * The start message is queued, so the progress dialog appears only after this click has
	 * returned.
	 */
	protected View.OnClickListener exportClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (morePopup != null && morePopup.isShowing())
			{
				morePopup.dismiss();
			}
			handler.obtainMessage(MSG_EXPORT_START).sendToTarget();
			exportRecord(visibleStart);
		}
	};

    /**
     * Reports from ReportExporter. Success posts the directory for the toast and then offers the
     * report images through a share chooser.
     */
    protected ReportExporter.ExportCallback exportCallback = new ReportExporter.ExportCallback()
    {

        @Override
        public void onSuccess(String reportDir, ArrayList<String> images)
        {
            handler.obtainMessage(MSG_EXPORT_SUCCESS, reportDir).sendToTarget();
            shareFiles(images);
        }


        // Each image path becomes a file Uri; all of them go in one multiple-send intent.
        protected void shareFiles(ArrayList<String> images)
        {
            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType("image/*");
            ArrayList<Uri> uris = new ArrayList<Uri>();
            for (String image : images)
            {
                uris.add(Uri.fromFile(new File(image)));
            }
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.ecg_op_export_tip)));
        }

        @Override
        public void onError(String description)
        {
            handler.obtainMessage(MSG_EXPORT_FAIL, description).sendToTarget();
        }
    };

	/**
	 * Opens the record editor for this user and record; its result comes back through
	 * onActivityResult.
	 */
	protected View.OnClickListener editClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (morePopup != null && morePopup.isShowing())
			{
				morePopup.dismiss();
			}
			ActivityLauncher.startEcgInfoConfig(ShowStaticScopeActivity.this, user, record);
		}
	};

	/**
	 * Opens the upload screen; its outcome comes back as a broadcast to receiver.
	 */
	protected View.OnClickListener sendClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (morePopup != null && morePopup.isShowing())
			{
				morePopup.dismiss();
			}
			ActivityLauncher.startUploadRecord(ShowStaticScopeActivity.this, record);
		}
	};

	/**
	 * Asks for confirmation first; deleteConfirmListener does the deletion.
	 */
	protected View.OnClickListener deleteClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (morePopup != null && morePopup.isShowing())
			{
				morePopup.dismiss();
			}
			showAlert(getString(R.string.dialog_confirm_title), getString(R.string.dialog_confirm_delete), deleteConfirmListener);
		}
	};

	/**
	 * Deletes locally and through WebDataSync, closes the popups, then goes back, which finishes
	 * the screen once no popup is open.
	 */
	protected DialogInterface.OnClickListener deleteConfirmListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			deleteRecord();
			dismissPopups();
			onBackPressed();
		}
	};

	/**
	 * Used by the file-not-found alert: removes the record entry, broadcasts the delete action and
	 * closes the screen.
	 */
	protected DialogInterface.OnClickListener deleteDialogListener = new DialogInterface.OnClickListener()
	{

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
            LocalDataFacade.getRecordRepo(ShowStaticScopeActivity.this).delete(record);

			Intent intent = new Intent("com.caltetro.ecg.action.delete_ecg");
			sendBroadcast(intent);
			finish();
		}
	};

	protected void showFileNotFoundError()
	{
		this.showAlert(getString(R.string.scope_record_error_file_error), getString(R.string.scope_record_error_file_not_exsits), deleteDialogListener);
	}

	/**
	 * Registered in onCreate for the four actions and unregistered in onDestroy.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{

			String action = intent.getAction();
			if (action.equals("com.caltetro.action.read_static_file_data_finish"))
			{
				// The file data has been read, so both lists are rebuilt with the loaded strips.
				horizontalAdapter.notifyDataSetChanged();
				verticalAdapter.notifyDataSetChanged();
            }
            else if (action.equals("com.caltetro.action.upload_succese"))
            {
                onUploadSuccess();
            }
            else if (action.equals("com.caltetro.action.upload_fail"))
            {
                onUploadFail();
            }
            else if (action.equals("com.caltetro.action.ecg_info_edit_config_finish"))
            {
                // 编辑配置完成时无需处理
            }
        }
    };

    /**
     * Turns on the scroll logging and the previous button.
     */
    static protected Boolean debugEnabled = AppConfig.DEBUG;

    /**
     * On success the language is set to Chinese and, when auto analysis is on, the result found in
     * onCreate is spoken.
     */
    private TextToSpeech.OnInitListener onInitTtsListener = new TextToSpeech.OnInitListener()
    {
        @Override
        public void onInit(int status)
        {
            if (status == TextToSpeech.SUCCESS)
            {
                tts.setLanguage(Locale.CHINESE);
                if (autoAnalyse)
                {
                    speakResult(autoAnalyseIndex);
                    //只进行一次分析播报
                    getIntent().putExtra("extra_auto_analyse", false);
                }
            }
        }
    };

    /**
     * The receiver is registered before the storage check, so onDestroy can unregister it even
     * when onCreate returns early. After that early return no views or cache exist, and the queued
     * storage error closes the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.show_static_scope);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.caltetro.action.read_static_file_data_finish");
        filter.addAction("com.caltetro.action.upload_succese");
        filter.addAction("com.caltetro.action.upload_fail");
        filter.addAction("com.caltetro.action.ecg_info_edit_config_finish");
        // Both extras must be present; initViews and the heart-rate setup read them directly.
        record = getIntent().getExtras().getParcelable("extra_scope_record");
        user = getIntent().getExtras().getParcelable("extra_patient_info");

        registerReceiver(receiver, filter);

        if (!checkStorage())
        {
            return;
        }
        initViews();
        initHorizontalList();
        initSurface();
        initVerticalList();
        progressDialog = new ProgressDialog(this);
        initHeartRateView(record.avgHr, record.maxHr, record.minHr);
        initVxText();
        initKyText();
        initLeadType();
        initFilterTip();
        initFilter();

        initArAnalysis();
        // The cache reads the record file with a segment size of 512 and the record's filter flag,
        // and reports back through dataListener.
        waveCache = new WaveCache(this, record.contentFilePath, 512, record.isFlitter, dataListener);
        // The gain and speed must be set before updateKyText and updateVxText below, which read
        // them; updateVxText also derives visibleCount from the speed.
        speedType = Grid.Speed.ENUM_VX_25;
        gainType = Grid.Gain.ENUM_KY_10;
        visibleCount = 4;
        visibleStart = 0;
        visibleEnd = visibleStart + visibleCount;
        isSwiping = false;
        touchActions = new ArrayList<Integer>();
        updateKyText();
        updateVxText();
        // The scaler is created only after the lists are set up, so scroll callbacks that arrive
        // before this point must tolerate a null scopeScaler.
        scopeScaler = new ScopeScaler();
        initTouchListener();
        // When set, the first 60 seconds are analysed here; the dialog comes next and the speech
        // follows once the engine is ready.
        autoAnalyse = getIntent().getExtras().getBoolean("extra_auto_analyse");
        if (autoAnalyse)
        {
            autoAnalyseIndex = computeAutoIndex();
        }
        tts = new TextToSpeech(this, onInitTtsListener);
        if (autoAnalyse)
        {
            speakAutoResult(autoAnalyseIndex);
        }
    }

    /**
     * The cache is null when onCreate stopped at the storage check, hence the check before
     * release.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (this.waveCache != null)
        {
            this.waveCache.release();
        }
        if (tts != null)
        {
            tts.stop();
            tts.shutdown();
        }
        unregisterReceiver(receiver);
    }

	/**
	 * The first back press closes any open popup; only a press with none showing leaves the
	 * screen.
	 */
	@Override
	public void onBackPressed()
	{
		if (this.isAnyPopupShowing())
		{
			this.dismissPopups();
		}
		else
		{
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Other request codes only reach the superclass.
		switch (requestCode)
		{
		// Request code 101 returns the fields edited by the record editor; a result without data
		// (the editor closed by a touch outside it) changes nothing.
		case 101:
			if (data != null)
				this.onEditResult(data);
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
