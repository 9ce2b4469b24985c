/*
 * Shows a patient's stored ECG recordings in one list that can switch between a table layout and a
 * waveform-thumbnail layout, with multi-select actions, a per-row context menu, a user-switching
 * popup and a manual diagnosis refresh. The list holds only record ids in recordIds, loaded per
 * user in CreateTimeDesc order. Both adapters share that same list. Each row lookup fetches the
 * full record from the local repository and, when synced web data has a diagnosis for it, uses
 * that status instead. Ticked rows are kept as positions in selectedPositions. The single row
 * targeted by the context menu or the edit button is kept in selectedIndex, which later dialogs
 * and the edit result read back. A broadcast receiver registered in onCreate and unregistered in
 * onDestroy turns diagnosis, upload, delete and cache-load events into UI updates, and onResume
 * reloads the ids so changes made on other screens show on return.
 */
package com.caltetro.myheart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.caltetro.data.DiagnosisFormatter;
import com.caltetro.data.RecordFormatter;
import com.caltetro.data.local_record.type.EcgRecordInfoType;
import com.caltetro.data.local_user.type.LocalUserInfoType;
import com.caltetro.data.local_web.type.WebDiagnosisType;
import com.caltetro.data.local_web.type.WebUserDataType;
import com.caltetro.db.exception.DataNotFoundException;
import com.caltetro.db.exception.MultipleDataException;
import com.caltetro.xml.order.CreateTimeDesc;
import com.caltetro.localdata.facade.LocalDataFacade;
import com.caltetro.navigation.ActivityLauncher;
import com.caltetro.ecg.report.Pair;
import com.caltetro.ecg.report.ScopeCacheImage;
import com.caltetro.ui.FilterBarDrawable;
import com.caltetro.view.HeartRateView;
import com.caltetro.web.RecordSyncTask;
import com.caltetro.web.WebDownloader;
import com.caltetro.webdata.WebDataSync;
import com.caltetro.xml.error.SerializeException;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class EcgRecordActivity extends BaseActivity {
	/**
	 * Records which adapter is attached to the list; the two toggle listeners set it together with
	 * swapping the adapter, and onCreate starts in DATA_TABLE.
	 */
	public enum ViewMode{
		DATA_TABLE,WAVE
	}
	private ListView listView;
	private View dataTableButton;
	private View dataWaveButton;
	private View deleteButton;
	private View backButton;
	private View checkButton;
	private View editButton;
	private View sendButton;
	private View trendButton;
	private View selectBackButton;
	private View selectTitleView;
	private View normalTitleView;
	private TextView titleText;
	private TextView userNameText;
	/**
	 * Both adapters are handed the same recordIds list by refreshLists, so only the one attached
	 * to listView is drawn, while notifyDataChanged notifies both.
	 */
	private TableListAdapter tableAdapter;
	private WaveListAdapter waveAdapter;
	protected ViewMode viewMode;
	private View refreshButton;
	Animation refreshAnimation;
	View titleArrow;
	LinearLayout userDetailLayout;

	/**
	 * Ids of the current user's records in list order; adapter positions, selectedPositions and
	 * selectedIndex all index into this list, so removing an entry must be followed by
	 * refreshLists and notifyDataChanged to keep rows and positions in step.
	 */
	ArrayList<String> recordIds;
	/**
	 * Position of the one record acted on by the context menu or the edit button; it is read again
	 * later by saveRecordEdit and deleteCurrentRecord, after the editor or confirm dialog returns.
	 */
	int selectedIndex;
	/**
	 * Positions ticked through row checkboxes; itemCheckClickListener toggles membership, so a
	 * position appears at most once.
	 */
	ArrayList<Integer> selectedPositions;
	/**
	 * True from the start of a web diagnosis refresh until showUpdateResult or showUpdateError
	 * clears it; updateFromWeb uses it to refuse a second overlapping refresh.
	 */
	protected Boolean updating=false;
	LocalUserInfoType currentUser;
	ArrayList<LocalUserInfoType> users;
	/**
	 * Stays null until the first click on the user title, when createUserPopup builds it.
	 */
	private PopupWindow userPopup=null;
	 
	/**
	 * Each branch below maps one broadcast action to a UI reaction; an action registered in
	 * onCreate that matches no branch falls through with no effect.
	 */
	BroadcastReceiver eventReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if(action.equals("com.caltetro.action.load_scope_cache_finish") ){
				// Redrawing makes every visible wave row rebind and call
				// ScopeCacheImage.loadBitmap again.
				waveAdapter.notifyDataSetChanged();
			}
			else if(action.equals("com.caltetro.action.diagnosis_updated") ){
				Bundle extras=intent.getExtras();
				int updateNum=extras.getInt("extra_update_num");
				// showUpdateResult stops the refresh spinner and clears updating before
				// reloadRecords rebinds rows with the new statuses.
				showUpdateResult(updateNum);
				reloadRecords();
			}
			else if(action.equals("com.caltetro.action.get_diagnosis_fail") ){
				Bundle extras=intent.getExtras();
				String error=extras.getString("extra_update_error");
				showUpdateError(error);
			}
			else if(action.equals("com.caltetro.ecg.action.delete_ecg") ){
				// Only redraws; recordIds itself is re-read on the next onResume.
				notifyDataChanged();
			}
			else if(action.equals("com.caltetro.action.upload_succese") ){
				onUploadSuccess();
			}
			else if(action.equals("com.caltetro.action.upload_fail") ){
				onUploadFailure();
			}
		}
	};
	  
	private OnClickListener backClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			// The slide-out animation pairs with finish so the screen leaves toward the right.
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		} 
	};

	protected OnClickListener checkClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			ActivityLauncher.startScopeView(EcgRecordActivity.this, R.raw.ecg_beep);
		}
	};
	private OnClickListener trendClickListener = new OnClickListener(){
		@Override 
		public void onClick(View v) {
			Intent intent=new Intent(EcgRecordActivity.this,ECGTrendReviewActivity.class);
			// The trend screen is refused below three records; with two ids, for example, a toast
			// is shown and no activity starts.
			if(recordIds.size()<3){
				Toast.makeText(EcgRecordActivity.this, getString(R.string.too_little_data_fo_trend), Toast.LENGTH_SHORT).show();
				return;
			}

			Bundle bundle=new Bundle();
			bundle.putString("extra_patient_id",currentUser.id);
			// The whole ordered id list is passed, not just the selected rows.
			intent.putExtra("extra_scope_record_list", recordIds);
			intent.putExtras(bundle);
			startActivity(intent);
			 
			overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
		}
		
	};

	private OnClickListener dataTableClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			dataTableButton.setSelected(true);
			dataWaveButton.setSelected(false);
			viewMode=ViewMode.DATA_TABLE;
			
			// The first visible position and its top offset are captured before setAdapter,
			// because swapping the adapter resets the scroll; setSelectionFromTop puts the same
			// row back at the same offset, e.g. row 12 with its top at -40 px.
			int lastIndex = listView.getFirstVisiblePosition();
			View lastView = listView.getChildAt(0);
			int lastTop = (lastView == null) ? 0 : lastView.getTop();
			
			listView.setAdapter(tableAdapter);
			
			notifyDataChanged();
			
			listView.setSelectionFromTop(lastIndex,lastTop);
		}
	};

	private OnClickListener dataWaveClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			dataWaveButton.setSelected(true);
			dataTableButton.setSelected(false);
			viewMode=ViewMode.WAVE;

			// Same scroll capture and restore as the table toggle, so switching layouts keeps the
			// reading position.
			int lastIndex = listView.getFirstVisiblePosition();
			View lastView = listView.getChildAt(0);
			int lastTop = (lastView == null) ? 0 : lastView.getTop();

			listView.setAdapter(waveAdapter);

			notifyDataChanged();

			listView.setSelectionFromTop(lastIndex,lastTop);

		}
	};

	protected OnClickListener itemCheckClickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			// Row binders set each checkbox id to its list position, so the id is the position.
			// Boxing it to Integer makes remove below call remove(Object), dropping the value;
			// with selection [5], clicking row 5 removes the 5 rather than trying to remove
			// element index 5.
			Integer index=(Integer) v.getId();
			if(selectedPositions.contains(index) ){
				selectedPositions.remove(index);
			}
			else{
				selectedPositions.add(index);
			}
			// An empty selection returns to the normal title bar; otherwise the selection bar
			// shows instead.
			if(selectedPositions.isEmpty() ){
				normalTitleView.setVisibility(View.VISIBLE);
				selectTitleView.setVisibility(View.GONE);
			}
			else{
				selectTitleView.setVisibility(View.VISIBLE);
				normalTitleView.setVisibility(View.GONE);
				// Edit and send apply to exactly one record; send is shown only when WebDataSync
				// reports that record as not already on the web.
				if(selectedPositions.size()==1){
					editButton.setVisibility(View.VISIBLE);
					if(!WebDataSync.recordExists(EcgRecordActivity.this, recordIds.get(selectedPositions.get(0)) ) ){
						sendButton.setVisibility(View.VISIBLE);
					}
					else{
						sendButton.setVisibility(View.GONE);
					}
				}
				else{
					editButton.setVisibility(View.GONE);
					sendButton.setVisibility(View.GONE);
				}
				// The title and its shadow copy both show the selected count so the two texts stay
				// aligned.
				TextView titleText=(TextView) findViewById(R.id.stitle);
				titleText.setText(getString(R.string.selected_data,selectedPositions.size( ) ) );
				TextView shadowTitleText=(TextView) findViewById(R.id.stitle_shawdow);
				shadowTitleText.setText(getString(R.string.selected_data,selectedPositions.size( ) ) );
			}
			// Redraw so every visible checkbox reflects the updated selection.
			notifyDataChanged();
		}
	};
	
	protected OnScrollListener scrollListener=new OnScrollListener(){

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
		
	};
	
	
	/**
	 * Looks up all child views once at construction, so a recycled row is rebound without calling
	 * findViewById again.
	 */
	protected class TableListItemView extends LinearLayout{
		public TextView recordIdText;
		public TextView dateText;
		public TextView totalTimeText;
		public TextView statusText;
		public TextView memoText;
		public HeartRateView heartRateView;
		public ImageView resultImage;
		public TextView diagnosisText;
		public CheckBox checkBox;
		public TextView leadTypeText;
		public TextView bloodPressureText;
		public TextView bloodSugarText;

		public TableListItemView(Context context) {
			super(context);
			LayoutInflater inflater=LayoutInflater.from(context);
			inflater.inflate(R.layout.list_item_datatable_single, this);
			checkBox=(CheckBox) findViewById(R.id.datatable_checkbox);
			recordIdText=(TextView) findViewById(R.id.datatable_record_id);
			dateText=(TextView) findViewById(R.id.datatable_record_date);
			totalTimeText=(TextView) findViewById(R.id.datatable_record_totaltime);
			statusText=(TextView) findViewById(R.id.datatable_record_status);
			memoText=(TextView) findViewById(R.id.datatable_record_memo);
			heartRateView=(HeartRateView) findViewById(R.id.datatable_heart_rate);
			resultImage=(ImageView) findViewById(R.id.datatable_item_result);
			diagnosisText=(TextView) findViewById(R.id.datatable_record_diagnosis);
			leadTypeText=(TextView) findViewById(R.id.datatable_lead_type);
			bloodPressureText=(TextView) findViewById(R.id.datatable_blood_pressure);
			bloodSugarText=(TextView) findViewById(R.id.datatable_blood_sugar);
		}
		 
	}
	
	/**
	 * Items are record id strings; getView resolves each id to a full record each time a row is
	 * drawn.
	 */
	private class TableListAdapter extends BaseAdapter{
		protected  ArrayList<String>records;
		private Context context;
		
		public  TableListAdapter(Context context){
			this.context=context;
			this.records=new  ArrayList<String>( );
		}
		/**
		 * Keeps the given list itself, so later changes to recordIds show after a notify; null is
		 * ignored and the previous list stays.
		 */
		public void setRecords( ArrayList<String> records){
			if(records!=null){
				this.records=records;
			}
		}
		@Override
		public int getCount() {
			return this.records.size( );
		}

		@Override
		public Object getItem(int position) {
			return this.records.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Returns 0 for every row; the listeners in this activity work from positions, not
			// from this id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TableListItemView itemView=null;
			// Builds a new row only when the list offers no recycled view to rebind.
			if(convertView==null){
				itemView=new TableListItemView(EcgRecordActivity.this);
			}
			else{
				itemView=(TableListItemView) convertView;
			}
			String rid=(String) getItem(position);
			try {
				// The record is looked up by id on every draw, so changes saved to the repository
				// appear on the next notify.
				EcgRecordInfoType record=LocalDataFacade.getRecordRepo(EcgRecordActivity.this).findRecord(rid);
				bindTableItem(itemView,record , position);
			} catch (DataNotFoundException e) {
				e.printStackTrace( );
			} catch (MultipleDataException e) {
				e.printStackTrace( );
			}
			itemView.requestLayout( );
			return itemView;
		}
		protected void bindTableItem(TableListItemView itemView, EcgRecordInfoType record, int index) {
			// The pattern comes from resources; Locale.US fixes the formatting locale regardless
			// of the device setting. createTime is passed to Date as milliseconds.
			SimpleDateFormat fmt=new SimpleDateFormat(getString(R.string.time_format_24_hour),Locale.US);
			String dateStr=fmt.format(new Date(record.createTime));
			itemView.dateText.setText(dateStr);
			itemView.recordIdText.setText(record.tid);
			itemView.leadTypeText.setText(RecordFormatter.formatLeadName(context, record.leadType) );
			itemView.bloodPressureText.setText(RecordFormatter.formatBloodPressure(context, record.systolicPressure,record.diastolicPressure) );
			itemView.bloodSugarText.setText(RecordFormatter.formatBloodSugar(context, record.bloodSugar) );
			String memo=RecordFormatter.formatMemo(EcgRecordActivity.this, record.memo );
			// When the record's modify flag equals MODIFYED's value, a marker string from
			// resources is prefixed to the formatted memo.
			if(record.hasMdfMemo==RecordFormatter.MemoModifyState.MODIFYED.getValue( ) ){
				memo=getString(R.string.ecg_info_modifyed_memo_head)+memo;
			}
			itemView.memoText.setText(memo);
			String diagnosis="";
			// Status starts from the local record; a web diagnosis, when found, replaces the
			// status and supplies the diagnosis text. A failed lookup keeps the local status and
			// an empty diagnosis.
			int status=record.status;
			try {
				WebDiagnosisType wdiagnosis=WebDataSync.fetchDiagnosis(EcgRecordActivity.this,record.tid);
				status=wdiagnosis.status;
				diagnosis=wdiagnosis.diagnosisContent;
			} catch (DataNotFoundException e) {
			} catch (MultipleDataException e) {
			}
			itemView.statusText.setText(RecordFormatter.formatHeartRateStatus(EcgRecordActivity.this, status) );
			itemView.resultImage.setImageResource(RecordFormatter.getResultIcon(context, status) );
			itemView.totalTimeText.setText(RecordFormatter.formatDuration(EcgRecordActivity.this,record.totalTime) );

			itemView.heartRateView.setRates(record.maxHr,record.minHr,record.avgHr);
			itemView.heartRateView.setScale(0.8f);
			// The checkbox id carries the row position for itemCheckClickListener, and its
			// selected state mirrors membership in selectedPositions.
			itemView.checkBox.setId(index);
			itemView.checkBox.setSelected(selectedPositions.contains(index) ); 
			itemView.checkBox.setOnClickListener(itemCheckClickListener);
			diagnosis= DiagnosisFormatter.formatDiagnosis(EcgRecordActivity.this, diagnosis);
			// The diagnosis line is shown only when the formatter returns non-null and the status
			// is 3; every other status hides it.
			if(diagnosis!=null && status==3 ){
				itemView.diagnosisText.setVisibility(View.VISIBLE);
				itemView.diagnosisText.setText(diagnosis);
			}
			else{
			    itemView.diagnosisText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Wave列表条目
	 */
	protected class WaveListItemView extends LinearLayout{
		/**
		 * Holds the row's child views, found once at construction; customWidth and customHeight
		 * stay -1 until their setters are called.
		 */
		CheckBox checkBox;
		TextView dateText;
		TextView memoText;
		ImageView resultImage;
		TextView statusText;

		ImageView scopeImage;
		public TextView avgHeartRateText;
		public TextView minHeartRateText;
		public TextView maxHeartRateText;
		public int customWidth=-1;
		public int customHeight=-1;

		public WaveListItemView(Context context) {
			super(context);
			LayoutInflater inflater=LayoutInflater.from(context);
			inflater.inflate(R.layout.list_item_datawave_single, this);
			checkBox=(CheckBox) findViewById(R.id.wave_item_checkbox);
			dateText=(TextView) findViewById(R.id.wave_item_date);
			memoText=(TextView) findViewById(R.id.wave_item_memo);
			resultImage=(ImageView) findViewById(R.id.wave_item_result);
			statusText=(TextView) findViewById(R.id.wave_item_status);
			scopeImage=(ImageView) findViewById(R.id.wave_item_scope);
			avgHeartRateText=(TextView) findViewById(R.id.datatable_record_avg_hr);
			minHeartRateText=(TextView) findViewById(R.id.datatable_record_min_hr);
			maxHeartRateText=(TextView) findViewById(R.id.datatable_record_max_hr);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Only when both custom sizes are set, neither left at -1, is the row forced to that
			// size, ignoring the parent's measure specs; otherwise normal LinearLayout measuring
			// applies.
			if(customHeight!=-1 && customWidth!=-1){
				setMeasuredDimension(customWidth, customHeight);
			}
			else{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		public void setCustomHeight(int height){
			customHeight=height;
		}
		public void setCustomWidth(int width){
			customWidth=width;
		}
	}

	/**
	 * Wave列表
	 */
	protected class WaveListAdapter extends BaseAdapter{
		/**
		 * Same shape as the table adapter: record ids in list order, resolved to full records when
		 * each row is bound.
		 */
		protected  ArrayList<String>records;
		
		public  WaveListAdapter(){
			this.records=new  ArrayList<String>( );
		}
		protected void setHeartRateText(TextView view,int heartRate){
			int color=Color.RED;
			// Rates from 60 to 100 inclusive use the normal colour, and anything outside is red;
			// e.g. 59 and 101 are red and 60 is not. -1 means unknown, so a placeholder text is
			// shown in black instead.
			if(heartRate<=100 && heartRate >=60){
				color=getResources().getColor(R.color.text_heartrate_value);
			}
			view.setTextColor(color);
			if(heartRate!=-1){
				view.setText(Integer.toString(heartRate ) );
			}
			else{
				view.setText(R.string.heart_rate_unknown);
				view.setTextColor(Color.BLACK);
			}
		}
		protected void bindWaveItem(WaveListItemView itemView, EcgRecordInfoType record, int index) {
			SimpleDateFormat fmt=new SimpleDateFormat(getString(R.string.time_format_24_hour),Locale.US);
			String dateStr=fmt.format(new Date(record.createTime));
			itemView.dateText.setText(dateStr);

			// Any exception from the web lookup keeps the local status.
			int hrstatus=record.status;
			try {
				WebDiagnosisType diag=WebDataSync.fetchDiagnosis(EcgRecordActivity.this, record.tid);
				hrstatus=diag.status;
			}
			catch(Exception e){

			}
			itemView.statusText.setText(RecordFormatter.formatHeartRateStatus(EcgRecordActivity.this, hrstatus) );
			itemView.resultImage.setImageResource(RecordFormatter.getResultIcon(EcgRecordActivity.this, hrstatus) );
			itemView.memoText.setText( record.memo);

			itemView.checkBox.setId(index);
			itemView.checkBox.setSelected(selectedPositions.contains(index));
			itemView.checkBox.setOnClickListener(itemCheckClickListener);
			DisplayMetrics metrics=getResources().getDisplayMetrics();
			// The thumbnail is requested at full screen width by one fifth of it in integer maths;
			// e.g. 1080 px wide gives 1080*10/50 = 216 px high.
			int w=metrics.widthPixels;
			int h=w*10/50;

			Pair<Float> imgSize=new Pair<Float>((float)w,(float)h);
			Bitmap scopeImage=ScopeCacheImage.loadBitmap(EcgRecordActivity.this,record,imgSize);
			itemView.scopeImage.setImageBitmap( scopeImage);

			itemView.avgHeartRateText.setText(Integer.toString(record.avgHr));
			setHeartRateText(itemView.avgHeartRateText,record.avgHr);
			itemView.maxHeartRateText.setText( Integer.toString(record.maxHr) );
			setHeartRateText(itemView.maxHeartRateText,record.maxHr);
			itemView.minHeartRateText.setText(Integer.toString(record.minHr));
			setHeartRateText(itemView.minHeartRateText,record.minHr);

		}
		/**
		 * Same rule as the table adapter: keeps the given list itself and ignores null.
		 */
		public void setRecords( ArrayList<String> records){
			if(records!=null){
				this.records=records;
			}
		}
		@Override
		public int getCount() {
			return this.records.size( );
		}

		@Override
		public Object getItem(int position) {
			return this.records.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row when one is given, otherwise inflates a new one, then
			// resolves the id at this position.
			WaveListItemView itemView=null;
			if(convertView==null){
				itemView=new WaveListItemView(EcgRecordActivity.this);
			}
			else{
				itemView=(WaveListItemView) convertView;
			}
			String rid=(String) getItem(position);
			try {
				EcgRecordInfoType record=LocalDataFacade.getRecordRepo(EcgRecordActivity.this).findRecord(rid);
				bindWaveItem(itemView,record , position);
			} catch (DataNotFoundException e) {
				e.printStackTrace( );
			} catch (MultipleDataException e) {
				e.printStackTrace( );
			}
			itemView.requestLayout( );
			return itemView;
		}
	}
     

	protected OnClickListener deleteClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			// Deletion runs only after the user confirms in deleteConfirmListener.
			showAlert(getString(R.string.dialog_confirm_title),
					getString(R.string.dialog_confirm_delete),
					deleteConfirmListener);
		}
		
	};
	
	protected OnClickListener editClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			// The edit button is visible only for a single selection, so the first entry is that
			// record. selectedIndex is stored so that saveRecordEdit, reached when the editor
			// returns through onActivityResult, updates this same position.
			int index=selectedPositions.get(0);
			EcgRecordInfoType record=null;
			try {
				selectedIndex=index;
				record = LocalDataFacade.getRecordRepo(EcgRecordActivity.this)
						.findRecord(recordIds.get(selectedIndex));

			} catch (DataNotFoundException e) {
				return;
			} catch (MultipleDataException e) {
				return;
			}
			showRecordInfo(record);
			
		}
		
	};
	
	protected OnClickListener sendClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			// Send is visible only with exactly one selection, so the first entry is the record to
			// upload.
			int index=selectedPositions.get(0);
			EcgRecordInfoType record=null;
			try {
				record = LocalDataFacade.getRecordRepo(EcgRecordActivity.this).findRecord(recordIds.get(index) );
			} catch (DataNotFoundException e) {
				return;
			} catch (MultipleDataException e) {
				return;
			}
			ActivityLauncher.startUploadRecord(EcgRecordActivity.this, record );
		}
		
	};

	protected DialogInterface.OnClickListener deleteConfirmListener=new DialogInterface.OnClickListener(){

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Deletion runs before the selection is cleared, because deleteSelectedRecords reads
			// selectedPositions.
			deleteSelectedRecords( );
			normalTitleView.setVisibility(View.VISIBLE);
			selectTitleView.setVisibility(View.GONE);
			selectedPositions.clear( );
			notifyDataChanged( );
		}
		
	};
	
	protected OnClickListener refreshClickListener =new OnClickListener(){
		@Override
		public void onClick(View v) {
			updateFromWeb( );
		}
	};
	/**
	 * Ids are collected first and removed by value after the loop, because removing by index
	 * inside it would shift later positions; with selection [1, 3], removing index 1 first would
	 * make index 3 point at the record that was at 4. Each id is deleted from both the local
	 * record store and the web sync data.
	 */
	protected void deleteSelectedRecords(){
		ArrayList<String>ids=new  ArrayList<String>( );
		for(int i=0;i<selectedPositions.size( );i++){
			int index=selectedPositions.get(i);
			String rid=recordIds.get(index);
			ids.add(rid);
			LocalDataFacade.getRecordRepo(this).deleteById(rid);
			WebDataSync.deleteRecord(EcgRecordActivity.this, rid);
		}
		recordIds.removeAll(ids);
		refreshLists(recordIds);
	}
	protected void showUpdateResult(int updateNum){
		// Clears the busy flag and stops the spinner started in updateFromWeb; a count above zero
		// gets the formatted count message.
		updating=false;
		refreshButton.clearAnimation( );
		if(updateNum>0){
			Toast.makeText(EcgRecordActivity.this, String.format(getString(R.string.update_web_succ_have_update),updateNum), Toast.LENGTH_LONG).show( );
		}
		else{
			Toast.makeText(EcgRecordActivity.this,getString(R.string.update_web_succ_no_update), Toast.LENGTH_LONG).show( );
		}
	}
 
	protected DialogInterface.OnClickListener deleteItemConfirmListener=new DialogInterface.OnClickListener(){

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Deletes the record at selectedIndex, as set when the context menu opened.
			deleteCurrentRecord( );
		}
		
	};
	
	protected void notifyDataChanged( ){
		// Both adapters are notified, because either one may be attached to the list.
		tableAdapter.notifyDataSetChanged( );
		waveAdapter.notifyDataSetChanged( );
	}
	
	protected void showRecordInfo(EcgRecordInfoType rec){
		ActivityLauncher.startEcgInfoConfig(this,currentUser,rec);
	}
	protected void applyEditResult(Intent result){
		// Reads the values the record editor returned; missing int extras read as 0 and a missing
		// float as 0.0.
		String memo=result.getExtras().getString("extra_ecg_info_memo");
		String patientId= result.getExtras().getString("extra_ecg_info_patient_id");
		int leadType= result.getExtras().getInt("extra_ecg_info_lead_type");
		int systolicPressure= result.getExtras().getInt("extra_ecg_info_systolic_pressure");
		int diastolicPressure= result.getExtras().getInt("extra_ecg_info_diastolic_pressure");
		float bloodSugar= result.getExtras().getFloat("extra_ecg_info_blood_sugar");
		saveRecordEdit(patientId,leadType,memo, systolicPressure, diastolicPressure, bloodSugar);
		
	}
	protected void saveRecordEdit(String patientId,int leadType,String memo,int systolicPressure,int diastolicPressure,float bloodSugar){
		// Targets the position stored in selectedIndex by the edit button or context menu. Memo
		// and owner go through repository setters, the other fields are set directly, and update
		// persists them all. Any lookup or write failure returns without reloading.
		String recordId=recordIds.get(selectedIndex);
	
		try {
			EcgRecordInfoType record=LocalDataFacade.getRecordRepo(this).findRecord(recordId);
			LocalDataFacade.getRecordRepo(this).setMemo(record, memo);
			LocalDataFacade.getRecordRepo(this).setLocalUserId(record, patientId);
			record.leadType=leadType;
			record.systolicPressure=systolicPressure;
			record.diastolicPressure=diastolicPressure;
			record.bloodSugar=bloodSugar;
			LocalDataFacade.getRecordRepo(this).update(record);
			// The reload picks up the changes and drops the record from this list if its user was
			// changed to someone else.
			reloadRecords();
		} catch (DataNotFoundException e) {
			return;
		} catch (MultipleDataException e) {
			return;
		} catch (FileNotFoundException e) {
			return;
		} catch (SerializeException e) {
			return;
		}
		
	}
	protected void refreshLists(ArrayList<String> records){
		// Both adapters receive the same list instance, so they always show the same rows.
		tableAdapter.setRecords(records);
		waveAdapter.setRecords(records);
	}

	protected void deleteCurrentRecord(){
		
		// remove with an int argument drops the element at selectedIndex, unlike the boxed value
		// removal used for selectedPositions; selectedPositions is left as it is.
		String rid=recordIds.get(selectedIndex);
		LocalDataFacade.getRecordRepo(this).deleteById(rid);
		WebDataSync.deleteRecord(EcgRecordActivity.this, rid);
		recordIds.remove(selectedIndex);
		refreshLists(recordIds);
		notifyDataChanged( );
	}
	/**
	 * When needsDownload returns true, the record is downloaded instead of opened in the scope
	 * view.
	 */
	protected void openRecord(EcgRecordInfoType rec){
		boolean needsDownload=WebDownloader.needsDownload(this, rec );
		if(needsDownload){
			downloadRecord(rec );
		}
		else{
			ActivityLauncher.startStaticScope( this, rec,currentUser, false);
		}
	}

	protected void showUserPopup(){

		// Requires createUserPopup to have built userPopup; the popup drops down under the user
		// title with no offset.
		userPopup.showAsDropDown(userDetailLayout,0,0);
	}

	protected void downloadRecord(EcgRecordInfoType rec ){

		// The task is given the user and the record before start.
		RecordSyncTask downloadTask=new RecordSyncTask(EcgRecordActivity.this);

		downloadTask.setUser(currentUser);
		downloadTask.setRecord(rec);
		downloadTask.start( );
	}

	/**
	 * The popup is built lazily on the first click, after layout, so the title bar has real
	 * dimensions. Before layout, getWidth and getHeight would be 0. The size is min(320, width*4)
	 * by min(height*4, 160), times screenMetrics.density. For example, width 100, height 30 and scale
	 * 1.5 give 480 x 180 px.
	 */
	protected void createUserPopup(){
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View view=layoutInflater.inflate(R.layout.user_list_popup_window, null);
		LinearLayout popUpLayout=(LinearLayout) view.findViewById(R.id.user_popup_layout);

		// The user list is filled from users as loaded at this moment.
		ListView listView=(ListView) view.findViewById(R.id.user_info_popuplist);
		UserListAdapter adapter=new UserListAdapter( );
		adapter.setUsers(users);
		listView.setAdapter(adapter);
		
		if(userPopup==null){
			int w=(int) (screenMetrics.density*Math.min(320, userDetailLayout.getWidth( )*4) );
			int h=(int) (screenMetrics.density*Math.min(userDetailLayout.getHeight( )*4, 160) );
			userPopup=new PopupWindow(popUpLayout,w,h);
			FilterBarDrawable filterImg=new FilterBarDrawable(this);
			// The background's pointer is placed at the title arrow's right edge, which is only
			// known after layout.
			filterImg.setPosition(titleArrow.getRight( ));
			userPopup.setBackgroundDrawable(filterImg);
			userPopup.setAnimationStyle(R.style.QuickActionAboveAnimation);
		}
	}

	/**
	 * Lists the known users; each row's view id is set to its position so popupUserClickListener
	 * can find the user.
	 */
	protected class UserListAdapter extends BaseAdapter{
		protected ArrayList<LocalUserInfoType> users=new ArrayList<LocalUserInfoType>( );

		public void setUsers(ArrayList<LocalUserInfoType> users){
			this.users=users;
		}
		
		@Override
		public int getCount() {
			return users.size( );
		}

		@Override
		public Object getItem(int position) {
			return users.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UserListItemView itemView;
			if(convertView!=null){
				itemView=(UserListItemView) convertView;
			}
			else{
				itemView=new UserListItemView(EcgRecordActivity.this);
			}
			LocalUserInfoType user=(LocalUserInfoType) getItem(position);

			itemView.titleText.setText(user.name);
			itemView.setId(position);
			itemView.setOnClickListener(popupUserClickListener);
			
			return itemView;
		} 
	}
	protected class UserListItemView extends LinearLayout{
		public TextView titleText;
		public UserListItemView(Context context) {
			super(context);
			LayoutInflater inflater=LayoutInflater.from(context);
			inflater.inflate(R.layout.list_text_item, this)		;
			titleText=(TextView) findViewById(R.id.list_item_text);
		}
	}
	protected OnClickListener userPopupClickListener=new OnClickListener( ){
		@Override
		public void onClick(View v) {
			// Builds the popup on the first click, then each click toggles between showing and
			// dismissing it.
			if(userPopup==null ){
				createUserPopup( );
			}
			if(!userPopup.isShowing( ) ){
				showUserPopup();
			}
			else{
				userPopup.dismiss( );
			}
		}

	};

	protected OnClickListener popupUserClickListener=new OnClickListener( ){
		@Override
		public void onClick(View v) {
			// The view id is the row position, so it indexes users directly.
			int index=v.getId();
			LocalUserInfoType user=users.get(index);
			// Choosing the user already shown only closes the popup; another user replaces
			// currentUser and loads that user's ids.
			if(!user.id.equals(currentUser.id) ){
				currentUser=user;
				userNameText.setText(currentUser.name);
				recordIds=LocalDataFacade.getRecordRepo(EcgRecordActivity.this).listTidsByUser(currentUser.id, new CreateTimeDesc());
				refreshLists(recordIds);
				notifyDataChanged( );
			}
			if(userPopup.isShowing( ) ){
				userPopup.dismiss( );
			}
		}

	};

	protected View.OnCreateContextMenuListener contextMenuListener=new  View.OnCreateContextMenuListener(){
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
			// The long-pressed position is kept in selectedIndex for onContextItemSelected. Item
			// ids 0 to 3 match the switch there, and the fourth add argument orders them.
			AdapterView.AdapterContextMenuInfo adapterMenuInfo=(AdapterView.AdapterContextMenuInfo) menuInfo;
			selectedIndex=adapterMenuInfo.position;
			menu.setHeaderTitle(R.string.record_menu_title);
			menu.add(Menu.NONE, 0, 0, R.string.view_record);
			menu.add(Menu.NONE, 1, 1, R.string.edit_record);
			menu.add(Menu.NONE, 3, 3, R.string.delete_record);
			MenuItem uploadItem=menu.add(Menu.NONE, 2, 2, R.string.upload_record);
			String rid=recordIds.get(selectedIndex);
			// Upload is enabled only when the record is not already on the web.
			if(!WebDataSync.recordExists(EcgRecordActivity.this, rid) ){
				uploadItem.setEnabled(true);
			}
			else{
				uploadItem.setEnabled(false);
			}
		}
		
	};
	protected View.OnClickListener selectCancelClickListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Leaves selection mode and clears every tick, then redraws the checkboxes.
			normalTitleView.setVisibility(View.VISIBLE);
			selectTitleView.setVisibility(View.GONE);
			selectedPositions.clear( );
			notifyDataChanged( );
		}

	};

	protected AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The clicked position indexes recordIds; openRecord then either opens the record or
			// downloads it.
			String rid=recordIds.get(position);
			try {
				EcgRecordInfoType record=LocalDataFacade.getRecordRepo(EcgRecordActivity.this).findRecord(rid);
				openRecord(record);
			} catch (DataNotFoundException e) {
				e.printStackTrace( );
			} catch (MultipleDataException e) {
				e.printStackTrace( );
			}
		}
		
	};
	protected void showUpdateError(String error){
		// Clears the busy flag and spinner, then shows the error text formatted into the failure
		// message.
		updating=false;
		refreshButton.clearAnimation( );
		Toast.makeText(EcgRecordActivity.this, String.format(getString(R.string.update_web_fail),error), Toast.LENGTH_LONG).show( );
	}
	protected void reloadRecords( ){
		// Does nothing when no user was found; otherwise ids and the user list are re-read and
		// both adapters redrawn.
		if(currentUser!=null){
			recordIds=LocalDataFacade.getRecordRepo(this).listTidsByUser(currentUser.id, new CreateTimeDesc());
			users =LocalDataFacade.getUserRepo(this).listAll( );
			refreshLists(recordIds);
			notifyDataChanged( );
		}
	}
	protected void updateFromWeb(){
		// While a refresh is running, another request only shows a toast.
		if(updating){
			Toast.makeText(EcgRecordActivity.this,getString(R.string.update_web_excuting), Toast.LENGTH_SHORT).show( );
		}
		else{
			// The flag and spinning icon stay on until a diagnosis broadcast or an error path
			// calls showUpdateResult or showUpdateError.
			updating=true;
			refreshButton.startAnimation(refreshAnimation);
			Toast.makeText(EcgRecordActivity.this,getString(R.string.update_web_start), Toast.LENGTH_SHORT).show( );
			try {
				WebUserDataType webUser=LocalDataFacade.getWebUserDataRepo(this).findByLocalPatientId(currentUser.id);
				serviceBinder.updateDiagnosis(webUser.webUserId );
			} catch (Exception e) {
				showUpdateError(getString(R.string.update_web_user_not_login));
			}
		}
		
	}

	protected void onUploadSuccess(){
		// After a successful upload the record is on the web, so send is hidden.
		sendButton.setVisibility(View.GONE);
		Toast.makeText(EcgRecordActivity.this, getString(R.string.upload_succ), Toast.LENGTH_LONG).show( );
	}
	protected void onUploadFailure(){
		// A failed upload leaves the record unsent, so send is offered again.
		sendButton.setVisibility(View.VISIBLE);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The receiver is registered before anything else, so broadcasts sent while the screen
		// builds are caught; onDestroy unregisters it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_title_list);
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.caltetro.action.load_scope_cache_finish");
		filter.addAction("com.caltetro.action.ecg_info_edit_config_finish");
		filter.addAction("com.caltetro.action.diagnosis_updated");
		filter.addAction("com.caltetro.ecg.action.delete_ecg");
		filter.addAction("com.caltetro.action.upload_succese");
		filter.addAction("com.caltetro.action.upload_fail");
		filter.addAction("com.caltetro.action.get_diagnosis_fail");
		registerReceiver(eventReceiver,filter);

		Intent argIntent=getIntent();
		Bundle bundle=argIntent.getExtras();
		String patientId=bundle.getString("extra_patient_id");
		// A failed lookup leaves currentUser null; the screen still opens, with no user name,
		// trend button or reload.
		try {
			currentUser=LocalDataFacade.getUserRepo(this).findById( patientId);
		} catch (DataNotFoundException e) {
		} catch (MultipleDataException e) {
		}

		titleText=(TextView) findViewById(R.id.title);
		titleText.setText(R.string.title_replay);
		TextView titleShawdowText=(TextView) findViewById(R.id.title_shawdow);
		titleShawdowText.setText(R.string.title_replay);
		
		userDetailLayout=(LinearLayout) findViewById(R.id.title_user_detail);
		userDetailLayout.setOnClickListener(userPopupClickListener);
		selectTitleView=findViewById(R.id.title_select);
		normalTitleView=findViewById(R.id.title_normal);
		selectTitleView.setVisibility(View.GONE);
		backButton=findViewById(R.id.back);
		backButton.setOnClickListener(backClickListener);
		selectBackButton=findViewById(R.id.sback);
		selectBackButton.setOnClickListener(selectCancelClickListener);
		checkButton=findViewById(R.id.check);
		checkButton.setOnClickListener(checkClickListener);
		listView=(ListView) findViewById(R.id.list);
		
		tableAdapter=new TableListAdapter(this);
		waveAdapter=new WaveListAdapter( );
		listView.setAdapter(tableAdapter);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnCreateContextMenuListener(contextMenuListener);
		listView.setOnScrollListener(scrollListener);
		listView.setFastScrollEnabled(true);
		dataTableButton=findViewById(R.id.datatable);
		dataTableButton.setOnClickListener(dataTableClickListener);
		dataWaveButton=findViewById(R.id.datawave);
		dataWaveButton.setOnClickListener(dataWaveClickListener);
		dataTableButton.setSelected(true);
		trendButton=findViewById(R.id.trend);
		// The trend screen needs the patient, so it is offered only when the lookup above found one.
		trendButton.setVisibility(currentUser!=null ? View.VISIBLE : View.GONE);
		trendButton.setOnClickListener(trendClickListener);
		refreshAnimation = AnimationUtils.loadAnimation(this,R.anim.refresh_rotate);
		refreshAnimation.setInterpolator(new LinearInterpolator());
		refreshButton=findViewById(R.id.item_title_refresh);
		refreshButton.setVisibility(View.VISIBLE);
		refreshButton.setOnClickListener(refreshClickListener);
		titleArrow=findViewById(R.id.title_arrow);
		deleteButton=findViewById(R.id.del);
		deleteButton.setOnClickListener(deleteClickListener);
		editButton=findViewById(R.id.edit);
		editButton.setOnClickListener(editClickListener);
		sendButton=findViewById(R.id.select_title_send);
		sendButton.setOnClickListener(sendClickListener);
		userNameText=(TextView) findViewById(R.id.title_user_name);
		if(currentUser!=null){
			userNameText.setText(currentUser.name);
		}
		
		// The ids are listed with the intent's patient id directly, so they load even when the
		// user lookup failed.
		recordIds=LocalDataFacade.getRecordRepo(this).listTidsByUser(patientId, new CreateTimeDesc());
		users =LocalDataFacade.getUserRepo(this).listAll( );
		// Created before any row is drawn, since both row binders read it.
		selectedPositions=new ArrayList<Integer>( );
		refreshLists(recordIds);
		viewMode=ViewMode.DATA_TABLE;
		bindBackgroundService();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 0 matches the check in onOptionsItemSelected.
		menu.add(0,0,0,getString(R.string.manual_get_diagnosis));
		return true;
	}
	@Override
	protected void onDestroy( ) {
		unregisterReceiver(eventReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open user popup and otherwise finishes; repeated back events are
		// ignored, and other keys are reported as not handled.
		if(keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			if(userPopup!=null && userPopup.isShowing( ) ){
				userPopup.dismiss( );
			}
			else{
				finish();
			}
			return true;
		}
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}
	
	 
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == 0){
			// Routes through the refresh button's click so updateFromWeb's busy check still
			// applies.
			refreshButton.performClick( );
		}
		return true;
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Uses the position stored when the context menu was built; a failed lookup skips the
		// action.
		String rid=recordIds.get(selectedIndex);
		EcgRecordInfoType rec=null;
		try {
			rec = LocalDataFacade.getRecordRepo(EcgRecordActivity.this).findRecord(rid);
		} catch (DataNotFoundException e) {
			return super.onContextItemSelected(item);
		} catch (MultipleDataException e) {
			 return super.onContextItemSelected(item);
		}
		// Cases match the ids given in contextMenuListener; delete opens a confirmation first.
		switch(item.getItemId( )){
		case 0:
			openRecord(rec);
			break;
		case 1:
			showRecordInfo(rec);
			break;
		case 2:
			ActivityLauncher.startUploadRecord(this, rec );
			break;
		case 3:
			showAlert(getString(R.string.dialog_confirm_title),
					getString(R.string.dialog_confirm_delete),
					deleteItemConfirmListener);
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for request code 101 are applied as record edits. resultCode is not checked; a
		// result without data (the editor closed by a touch outside it) changes nothing.
		if(requestCode==101 && data!=null){
			applyEditResult(data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	protected void onResume( ) {
		// Reloads on every resume, so edits and uploads made on other screens show here on return.
		reloadRecords( );
		super.onResume( );
	}
}
