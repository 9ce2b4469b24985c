/*
 * Shows the local users as a two-level expandable list, where each group is a parent user node and
 * its children are that parent's sub users. The tree comes from the user repository's listTree, is
 * kept in userGroups and is handed to UserListAdapter. The adapter builds a UserItemView for each
 * row and tags each button with the row's user or group node, and the shared click listeners read
 * that tag back. Deletion is split in two: a listener stores its target in pendingUser or
 * pendingParentUser, then the confirm listener deletes it and reloads. A broadcast receiver,
 * registered in onCreate and unregistered in onDestroy, reloads or redraws the list when a user is
 * added, a login succeeds or a web download finishes.
 */
package com.caltetro.myheart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.app.user.local.store.DefaultUserIdStore;
import com.app.user.local.store.UuidChecker;
import com.caltetro.strings.StringUtils;
import com.caltetro.data.local_record.type.EcgRecordInfoType;
import com.caltetro.data.local_user.exception.LocalUserException;
import com.caltetro.data.local_user.type.LocalUserInfoType;
import com.caltetro.data.local_user.type.LocalUserNode;
import com.caltetro.db.exception.DataNotFoundException;
import com.caltetro.db.exception.MultipleDataException;
import com.caltetro.localdata.facade.LocalDataFacade;
import com.caltetro.navigation.ActivityLauncher;
import com.caltetro.navigation.UserNameUtil;
import com.caltetro.prefs.SharedPrefsProvider;
import com.caltetro.ui.FilterBarDrawable;
import com.caltetro.web.WebUserServiceUtils;
import com.caltetro.webdata.WebDataSync;

import java.util.ArrayList;

public class UserManageActivity extends BaseActivity{
	protected static final String TAG = UserManageActivity.class
			.getCanonicalName();
	protected static final boolean DEBUG_ENABLED = AppConfig.DEBUG;
	
	protected TextView titleView;
	protected View backView;
	protected View selectBackView;
	protected View checkView;
	protected ExpandableListView listView;
	protected UserListAdapter adapter;
	protected View normalTitleView;
	protected View selectTitleView;
	protected View deleteView;
	protected ImageView addButton;

	
	/**
	 * Counts the existing sub users of the given parent through listChildren and reports the limit
	 * as reached at five or more. A parent with 4 sub users may still get a fifth; one with 5 may
	 * not.
	 */
	protected Boolean isUserLimitReached(String pendingUserId) {
		 ArrayList<LocalUserInfoType> users = LocalDataFacade.getUserRepo(this).listChildren(pendingUserId);
		 return users.size() >= 5;
	}


	/**
	 * Anchor of the popup, and its width is used to place the popup's arrow.
	 */
	protected View moreOpView;
	/**
	 * Builds the register/login popup. The PopupWindow is created only on the first call and is
	 * sized 160 by 80 dp, scaled by screen density. The content view, listeners and background are
	 * set up again on every call.
	 */
	protected void initPopupWindow() {
		View view = LayoutInflater.from(this).inflate(R.layout.user_operation_popup_window, null);
		View regist = view.findViewById(R.id.regist);
		View login = view.findViewById(R.id.login);
		regist.setOnClickListener(registListener);
		login.setOnClickListener(loginListener);
		
		if(popupWindow == null) {
			popupWindow = new PopupWindow(view, (int)(160 * screenMetrics.density), (int)(80 * screenMetrics.density));
		}
		FilterBarDrawable drawable = new FilterBarDrawable(this);
		// Approximates the horizontal centre of the more-op button as the right_op container's
		// left edge plus half the button width.
		int pos = findViewById(R.id.right_op).getLeft() + moreOpView.getWidth() / 2;
		// Converts that centre into an offset measured from the popup's left edge, assuming the
		// popup's right edge meets the screen edge. For example, with a 1080 px screen, a 320 px
		// popup (160 dp at density 2) and pos 1000, the offset is 240.
		drawable.setPosition(pos + popupWindow.getWidth() - screenMetrics.width);
		popupWindow.setBackgroundDrawable(drawable);
		popupWindow.setAnimationStyle(R.style.QuickActionAboveAnimation);
		
	}
	
	/**
	 * Acts only when the user being removed is the stored default. It clears the stored id and
	 * then calls bindFirstUnused. If that throws LocalUserException, it creates a user with a
	 * generated default name instead.
	 */
	protected void clearDefaultUser(LocalUserInfoType pendingUser) {
		if (DefaultUserIdStore.isSameUser(SharedPrefsProvider
				.getPrefs(this), pendingUser.id)) {
			
			DefaultUserIdStore.clearDefaultUserId(SharedPrefsProvider
					.getPrefs(this));
			
			
			try {
				LocalDataFacade.getUserRepo(this).bindFirstUnused(SharedPrefsProvider
						.getPrefs(this));
			} catch (LocalUserException e) {
				
				LocalDataFacade.getUserRepo(this)
				.createUser(SharedPrefsProvider.getPrefs(this), UserNameUtil.createDefaultName(this));
				 
			}
			
			
		}
	}
	
	/**
	 * Deletes the parent first and then each sub user, each through deleteUser, so each one's
	 * records and web data are removed too. A null children list means the parent alone is
	 * deleted.
	 */
	protected void deleteUserGroup(LocalUserNode userGroup) {
		
		LocalUserInfoType user = userGroup.info;
		deleteUser(user);
		
		 ArrayList<LocalUserInfoType> children = userGroup.children;
		 if (children != null) {
			 for(LocalUserInfoType child : children) {
				 deleteUser(child);
			 }
		 }
		 
	}
	
	/**
	 * Counts users that are not reserved, do not start with the default-name prefix and are
	 * active, and returns false as soon as a second one is found. For example, a reserved user, a
	 * default-named user and one active real user give a count of 1, so pendingUserId is stored as
	 * the default. Two active real users give false and leave the default unchanged.
	 */
	protected Boolean trySetDefaultUser(String pendingUserId) {
		int count = 0;
		for(LocalUserInfoType u : LocalDataFacade.getUserRepo(this)
				.listAll()) {
						
			if (UuidChecker.isReservedId(u.id)) {
				continue;
			}
			
			if (u.name != null && u.name.startsWith(getString(R.string.default_user_info_name))) {
				continue;
			}
			
			if (!LocalDataFacade.getUserRepo(this).isActive(u)) {

				continue;
			}
			
			count++;
			
			if (count > 1) {
				return false;
			}
		}
		
		DefaultUserIdStore.setDefaultUserId(SharedPrefsProvider.getPrefs(this), pendingUserId);
		return true;
	}
	
	
	/**
	 * For add-patient and login-success broadcasts, reloads the tree and expands the default group
	 * only if trySetDefaultUser stored a new default. A download-finished broadcast only redraws
	 * the rows; any other action does nothing.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();

			if(action.equals("com.caltetro.ecg.action.add_patient_info")) {
				 Bundle bundle = intent.getExtras();
				 // The extras are expected to carry the user id under extra_patient_id.
				 String userId =  bundle.getString("extra_patient_id");
				
				refreshData();
				if (!trySetDefaultUser(userId)) {
					return;
				}
				
			} else if (action.equals("com.caltetro.action.login_succ")) {
				Bundle bundle = intent.getExtras();
				 String userId =  bundle.getString("extra_patient_id");
				
				refreshData();
				if (!trySetDefaultUser(userId)) {
					return;
				}

			} else {
				if (action.equals("com.caltetro.action.web_data_download_finish")) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			
			expandDefaultGroup();
		}
	};

	
	/**
	 * One row layout is used for both parent and sub-user rows. It inflates list_item_user into
	 * itself and keeps references to its child views for rebinding.
	 */
	protected class UserItemView extends LinearLayout {
		

		public TextView recordNumView;
		public TextView nameView;
		public TextView memoView;
		public TextView contactView;
		public ImageView defaultTagView;
		public ImageView addSubUserButton;
		public ImageView editButton;
		public ImageView deleteButton;
		public ImageView onlineTagView;
		
		

		public UserItemView(Context context) {
			super(context);
			LayoutInflater.from(context).inflate(R.layout.list_item_user, this);
			recordNumView = (TextView) findViewById(R.id.user_item_record_num);
			nameView = (TextView) findViewById(R.id.user_item_name);
			memoView =  (TextView) findViewById(R.id.user_item_memo);
			contactView = (TextView) findViewById(R.id.user_item_contect);
			defaultTagView = (ImageView) findViewById(R.id.default_user_tag);
			addSubUserButton = (ImageView) findViewById(R.id.add_sub_user_btn);
			editButton = (ImageView) findViewById(R.id.edit_user_btn);
			deleteButton = (ImageView) findViewById(R.id.delete_user_btn);
			onlineTagView = (ImageView) findViewById(R.id.user_web_status_tag);
		}
		
		/**
		 * Hides the default tag, add, edit and delete controls; the record count and online tag
		 * stay visible.
		 */
		protected void hideActions() {
			defaultTagView.setVisibility(View.GONE);
			addSubUserButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
			editButton.setVisibility(View.GONE);
		}
		
		protected void showActions() {
			defaultTagView.setVisibility(View.VISIBLE);
			addSubUserButton.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.VISIBLE);
			editButton.setVisibility(View.VISIBLE);
		}
		
		
		/**
		 * Fills the row from the user and reads the record count from the record repository on
		 * every bind. Because rows are recycled, each branch below must set the icon or visibility
		 * explicitly, so that a previous user's state is overwritten.
		 */
		public void setUserInfoToUI(LocalUserInfoType user) {
			memoView.setText(user.comment);
			contactView.setText(user.cellTel);
			nameView.setText(user.name);

			
			int num = LocalDataFacade.getRecordRepo(UserManageActivity.this).countByUser(user.id);
			recordNumView.setText(String.valueOf(num));
			
			if (DefaultUserIdStore.isSameUser(SharedPrefsProvider.getPrefs(UserManageActivity.this), user.id)) {
				defaultTagView.setImageDrawable(getResources().getDrawable(R.drawable.default_user_enable_small));
			} else {
				defaultTagView.setImageDrawable(getResources().getDrawable(R.drawable.default_user_diable_small));
			}
			
			// Reserved users get no actions; showActions restores the controls on a recycled row
			// that an earlier reserved user had hidden.
			if (UuidChecker.isReservedId(user.id)) {
				hideActions();
			} else {
				showActions();
			}

			if (WebUserServiceUtils.hasWebAccount(UserManageActivity.this, user.id)) {
				onlineTagView.setImageDrawable(getResources().getDrawable(R.drawable.user_online_tag));
			} else {
				onlineTagView.setImageDrawable(getResources().getDrawable(R.drawable.user_offline_tag));
			}

		}
	}
	
	
	/**
	 * The same list object is given to the adapter, so the group indexes used by
	 * expandDefaultGroup match the rows on screen.
	 */
	ArrayList<LocalUserNode> userGroups;
	/**
	 * Holds the view ids toggled by selectListener, not user ids. A non-empty list switches the
	 * title bar into selection mode.
	 */
	ArrayList<Integer> selectedIds;
	/**
	 * Given to showAlert by deleteListener; it deletes the stored pendingUser and reloads the
	 * tree.
	 */
	protected DialogInterface.OnClickListener confirmDeleteListener= new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (pendingUser != null) {
				deleteUser(pendingUser);
				refreshData();
			}

		}
	};
	
	/**
	 * Set by deleteListener and deleteParentListener just before the confirm dialog opens, and
	 * read when it is confirmed. They are not cleared afterwards.
	 */
	LocalUserInfoType pendingUser;
	LocalUserNode pendingParentUser;
	protected DialogInterface.OnClickListener confirmDeleteParentListener= new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (pendingParentUser != null) {
				deleteUserGroup(pendingParentUser);
				refreshData();
			}

		}
	};
	
	
	/**
	 * Dismisses an open popup before finishing, then plays the slide-out-to-right transition.
	 */
	protected View.OnClickListener backListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
			UserManageActivity.this.finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
	};
	
	/**
	 * Toggles the tapped view's id and switches between the normal and selection title bars,
	 * showing the selected count in both the title and its shadow.
	 */
	protected View.OnClickListener selectListener = new View.OnClickListener() {
		public void onClick(View v) {
			int viewId = v.getId();
			if (selectedIds.contains(viewId)) {
				// Integer.valueOf makes this remove(Object), which removes by value; remove(int)
				// would remove by index.
				selectedIds.remove(Integer.valueOf(viewId));
			} else {
				selectedIds.add(viewId);
			}
			
			if (selectedIds.isEmpty()) {
				normalTitleView.setVisibility(View.VISIBLE);
				selectTitleView.setVisibility(View.GONE);
			} else {
				selectTitleView.setVisibility(View.VISIBLE);
				normalTitleView.setVisibility(View.GONE);
				((TextView) findViewById(R.id.stitle))
						.setText(getString(R.string.selected_data, selectedIds.size()));
				((TextView) findViewById(R.id.stitle_shawdow))
						.setText(getString(R.string.selected_data, selectedIds.size()));	
			}
			
			adapter.notifyDataSetChanged();


		}
	};
	
	
	/**
	 * The tag is the LocalUserInfoType set by the adapter; it opens that user's ECG records.
	 */
	protected OnClickListener openRecordListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			LocalUserInfoType user = (LocalUserInfoType)v.getTag();
			
			ActivityLauncher.startEcgRecord(UserManageActivity.this, user.id);

		}
	};
	
	/**
	 * Used on group rows, so the user is edited as a parent.
	 */
	protected OnClickListener editListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			LocalUserInfoType user = (LocalUserInfoType)v.getTag();

			
			ActivityLauncher
				.startEditParentPatient(UserManageActivity.this, user);

		}
	};
	
	/**
	 * Used on sub-user rows and passes the sub user's parentId along with the sub user.
	 */
	protected OnClickListener editSubUserListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			LocalUserInfoType subUser = (LocalUserInfoType)v.getTag();
		
			
			ActivityLauncher.startEditSubPatient(UserManageActivity.this, subUser.parentId, subUser);
		}
	};
	
	/**
	 * Opens the add-sub-user screen unless the parent already has five sub users, in which case it
	 * shows a toast instead.
	 */
	protected OnClickListener addSubUserListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			LocalUserInfoType user = (LocalUserInfoType)v.getTag();

			if (!isUserLimitReached(user.id)) {
				ActivityLauncher.startAddSubPatient(UserManageActivity.this, user.id);
			} else {
				Toast.makeText(UserManageActivity.this, 
						getString(R.string.sub_user_leak), 
						Toast.LENGTH_LONG).show();
			}

		}
	};
	
	/**
	 * Stores the tapped user as the default and redraws, so that every row's default icon is
	 * reselected in setUserInfoToUI.
	 */
	protected OnClickListener defaultListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			LocalUserInfoType user = (LocalUserInfoType)v.getTag();

			DefaultUserIdStore.setDefaultUserId(
					SharedPrefsProvider.getPrefs(UserManageActivity.this), 
					user.id);
			
			adapter.notifyDataSetChanged();

		}
	};
	
	/**
	 * Wired to addButton, which onCreate hides.
	 */
	protected OnClickListener addListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {

			ActivityLauncher.startLogin(UserManageActivity.this);
		}
	};
	
	/**
	 * Wired to sub-user delete buttons and to the title-bar delete view. It expects a
	 * LocalUserInfoType tag.
	 */
	protected OnClickListener deleteListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			pendingUser = (LocalUserInfoType)v.getTag();
			
			showAlert(getString(R.string.dialog_confirm_title), 
					getString(R.string.dialog_confirm_delete), 
					confirmDeleteListener);
			
		}
	};
	
/**
 * The tag here is the whole LocalUserNode, so that confirming removes the parent together with its
 * sub users.
 */
protected OnClickListener deleteParentListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			pendingParentUser = (LocalUserNode)v.getTag();

			showAlert(getString(R.string.dialog_confirm_title), 
					getString(R.string.dialog_confirm_delete_parent_user), 
					confirmDeleteParentListener);
			
		}
	};
	
	/**
	 * The tag is always the group node, so on a sub-user row this checks the parent's web account
	 * and passes the parent's phone number. The login screen opens only when no web account
	 * exists.
	 */
	protected View.OnClickListener webLoginListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			LocalUserNode userNode = (LocalUserNode)v.getTag();
			if (!WebUserServiceUtils.hasWebAccount(UserManageActivity.this, userNode.info.id)) {
				ActivityLauncher.startLoginWithId(UserManageActivity.this, userNode.info.cellTel);
			}
			
		}
		
	};
	
	
	/**
	 * Builds the popup on the first tap, then toggles it on each tap.
	 */
	protected View.OnClickListener moreOpListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (popupWindow == null) {
				initPopupWindow();
			}
			
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			} else {
				showPopupWindow();
			}
		}
	};
	
	/**
	 * Shows the popup directly below the more-op button with no offset.
	 */
	protected void showPopupWindow() {
		popupWindow.showAsDropDown(moreOpView, 0, 0);
	}
	
	/**
	 * Stays null until the more-op button is first tapped.
	 */
	private PopupWindow popupWindow = null;
	/**
	 * These listeners are attached only inside the popup's view, so popupWindow already exists
	 * whenever they run.
	 */
	View.OnClickListener registListener = new View.OnClickListener(){
		public void onClick(View v) {
			ActivityLauncher.startAddParentPatient(UserManageActivity.this);
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
		}
	};
	
	View.OnClickListener loginListener = new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			ActivityLauncher.startLogin(UserManageActivity.this);
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
		}
	};
	
	/**
	 * Leaves selection mode: restores the normal title, clears all selected ids and redraws.
	 */
	protected OnClickListener cancelSelectListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			normalTitleView.setVisibility(View.VISIBLE);
			selectTitleView.setVisibility(View.GONE);
			selectedIds.clear();
			adapter.notifyDataSetChanged();

		}
	};
	
	/**
	 * Opens the scope view with the ECG beep sound resource.
	 */
	protected View.OnClickListener checkListener = new View.OnClickListener() {
		public void onClick(View view) {
			ActivityLauncher.startScopeView(UserManageActivity.this, 
					R.raw.ecg_beep);
			
		}
	
	};
	
	/**
	 * Groups are LocalUserNode entries and children are each node's children list. Ids are plain
	 * positions, which is why hasStableIds returns false.
	 */
	protected class UserListAdapter extends BaseExpandableListAdapter {
		protected Context context;

		ArrayList<LocalUserNode> users;
		
		public UserListAdapter(Context context) {
			this.context = context;
			users = new ArrayList<LocalUserNode> ();
		}
		
	    /**
	     * Keeps the given list itself rather than a copy, so it stays shared with the activity's
	     * userGroups.
	     */
	    public void setUsers(ArrayList<LocalUserNode> users) {
	    	this.users = users;
	    	notifyDataSetChanged();
	    }
		
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return users.get(groupPosition).children.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			final UserItemView userItem;
			// Only UserItemView rows are ever created here, so a recycled view can be cast
			// directly.
			if (convertView != null) {

				userItem = (UserItemView) convertView;
				
			} else {

				userItem = new UserItemView (context);
				
			}
			
			LocalUserInfoType user = users.get(groupPosition).children.get(childPosition);
			// Binding runs before the per-row overrides below because setUserInfoToUI calls
			// showActions, which would otherwise show the add-sub-user button again.
			userItem.setUserInfoToUI(user);
			
			// Tags and listeners are reset on every bind so a recycled row never acts on the user
			// it showed before.
			userItem.recordNumView.setTag(user);
			userItem.recordNumView.setOnClickListener(openRecordListener);

			userItem.editButton.setTag(user);
			userItem.editButton.setOnClickListener(editSubUserListener);

			userItem.deleteButton.setTag(user);
			userItem.deleteButton.setOnClickListener(deleteListener);
			
			// Sub users cannot have sub users of their own
			userItem.addSubUserButton.setVisibility(View.GONE);
			
			// Sub-user rows carry their group node here, so web login works on the parent account.
			userItem.onlineTagView.setTag(getGroup(groupPosition));
			userItem.onlineTagView.setOnClickListener(webLoginListener);
			

			userItem.defaultTagView.setTag(user);
			userItem.defaultTagView.setOnClickListener(defaultListener);
			
			// Indents sub-user rows by 40 raw pixels to set them apart from their parent.
			userItem.setPadding(40, 0, 0, 0);
			
			return userItem;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return users.get(groupPosition).children.size();	
		}

		@Override
		public Object getGroup(int groupPosition) {
			return users.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return users.size();
			
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * Group rows edit as a parent, allow adding sub users and delete the whole node.
		 */
		@Override 
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			final UserItemView userItem;
			if (convertView != null) {

				userItem = (UserItemView) convertView;
				
			} else {

				userItem = new UserItemView (context);
				
			}
			LocalUserInfoType user = users.get(groupPosition).info;
			userItem.setUserInfoToUI(user);
			
			userItem.recordNumView.setTag(user);
			userItem.recordNumView.setOnClickListener(openRecordListener);

			userItem.editButton.setTag(user);
			userItem.editButton.setOnClickListener(editListener);
			
			userItem.addSubUserButton.setTag(user);
			userItem.addSubUserButton.setOnClickListener(addSubUserListener);
			
			userItem.defaultTagView.setTag(user);
			userItem.defaultTagView.setOnClickListener(defaultListener);
			
			userItem.deleteButton.setTag(getGroup(groupPosition));
			userItem.deleteButton.setOnClickListener(deleteParentListener);
			
			userItem.onlineTagView.setTag(getGroup(groupPosition));
			userItem.onlineTagView.setOnClickListener(webLoginListener);
			
			return userItem;
		}

		
		/**
		 * Positions shift after every refresh or deletion, so ids are not stable.
		 */
		@Override
		public boolean hasStableIds() {
			
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {

			return true;
		}
		
	}
	
	protected AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		}
	};
	
	
	/**
	 * Registers the receiver before the list is built, then wires the title bar, loads the tree
	 * and expands the default user's group.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		
		super.onCreate(bundle);
		setContentView(R.layout.activity_user);
		
		
		IntentFilter filter = new IntentFilter();
        filter.addAction("com.caltetro.ecg.action.add_patient_info");
        filter.addAction("com.caltetro.action.login_succ");
        filter.addAction("com.caltetro.action.web_data_download_finish");
        // From API 33 a flag can be passed; RECEIVER_NOT_EXPORTED accepts these broadcasts only
        // from within this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
		
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(R.string.title_user);
		((TextView) findViewById(R.id.title_shawdow))
			.setText(R.string.title_user);
		
		backView = findViewById(R.id.back);
		backView.setOnClickListener(backListener);
		
		selectBackView = findViewById(R.id.sback);
		selectBackView.setOnClickListener(cancelSelectListener);
		
		
		
		checkView = findViewById(R.id.check);
		checkView.setOnClickListener(checkListener);
		
		listView = (ExpandableListView) findViewById(R.id.list);
		adapter = new UserListAdapter(getApplicationContext());
		listView.setOnItemClickListener(itemClickListener);
		listView.setAdapter(adapter);
		
		// The shared title layout has widgets this screen does not use, so they are hidden.
		findViewById(R.id.title_user_detail).setVisibility(View.GONE);
		findViewById(R.id.type).setVisibility(View.GONE);
		
		// The trend slot is reused as an add button but stays hidden.
		addButton = (ImageView) findViewById(R.id.trend);
		addButton.setImageResource(R.drawable.btn_add);
		addButton.setOnClickListener(addListener);
		addButton.setVisibility(View.GONE);
		
		normalTitleView = findViewById(R.id.title_normal);
		selectTitleView = findViewById(R.id.title_select);
		
		selectTitleView.setVisibility(View.GONE);
		
		deleteView = findViewById(R.id.del);
		deleteView.setOnClickListener(deleteListener);
		
		moreOpView = findViewById(R.id.more_op);
		moreOpView.setOnClickListener(moreOpListener);
		moreOpView.setVisibility(View.VISIBLE);
		
		userGroups = LocalDataFacade.getUserRepo(this).listTree();
		
		
		// Created before any selection can happen, because selectListener and cancelSelectListener
		// use it directly.
		selectedIds = new ArrayList<Integer>();
		
		adapter.setUsers(userGroups);
		
		// Runs after setUsers, so the group index found in userGroups matches the adapter's rows.
		expandDefaultGroup();
		

	}
	


	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Item ids 0 and 1 are mapped in onOptionsItemSelected to adding a parent user and logging in.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, getString(R.string.login_add_user));
		menu.add(1, 1, 1, getString(R.string.login));
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return true;
	}
	
	/**
	 * Reports the event as handled for every id, including unknown ones.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			ActivityLauncher.startAddParentPatient(this);
			
			break;
		case 1:
			ActivityLauncher.startLogin(this);

			break;
			
		default:
			break;
		}

		return true;
	}
	
	/**
	 * Removes the user row, tells WebDataSync about the deletion, deletes every record for that
	 * id, and finally reassigns the default. The reassignment runs last, after the user is already
	 * gone from the repository.
	 */
	protected void deleteUser(LocalUserInfoType pendingUser) {
		
		LocalDataFacade.getUserRepo(this).delete(pendingUser);
		
		String userId = pendingUser.id;
		WebDataSync.deleteUser(this, userId);
		
		ArrayList<EcgRecordInfoType> records = LocalDataFacade.getRecordRepo(this)
				.listByUser(userId);
		
		for (EcgRecordInfoType record : records) {
			LocalDataFacade.getRecordRepo(this).delete(record);

		}
		
		clearDefaultUser(pendingUser);
	}
	
	/**
	 * Finds the stored default user and, for a sub user, expands its parent's group, because sub
	 * users appear only inside that group. For example, a default sub user whose parentId is P
	 * expands the group whose info.id is P. Only the first matching group is expanded.
	 */
	protected void expandDefaultGroup() {
		String userId = null;
		try {
			LocalUserInfoType userToExpand = LocalDataFacade.getUserRepo(UserManageActivity.this).findDefaultUser(SharedPrefsProvider
					.getPrefs(UserManageActivity.this));
			
			// A sub user is shown inside its parent's group
			if (StringUtils.isNotEmpty(userToExpand.parentId)) {
				userId = userToExpand.parentId;
			} else {
				userId = userToExpand.id;
			}
		} catch (DataNotFoundException e) {
			
			// No default user means nothing to expand.
			return;
		} catch (MultipleDataException e) {
			
			// With more than one default match, userId stays null and the check below returns.
			e.printStackTrace();
		}
		
		
		// Returns when userId is null or empty.
		if (!StringUtils.isNotEmpty(userId)) {
			return;
		}
		
		for(int i = 0; i<userGroups.size(); i++) {
			LocalUserNode userGroup = userGroups.get(i);
			if (userGroup.info.id.equals(userId)) {
				listView.expandGroup(i);
				return;
			}
		}
	}
	
	/**
	 * Reloads the tree and rebinds it, which replaces userGroups so later index lookups use the
	 * new list.
	 */
	protected void refreshData() {
		userGroups = LocalDataFacade
				.getUserRepo(UserManageActivity.this).listTree();

		adapter.setUsers(userGroups);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * The first back press closes an open popup; only a later one leaves the screen.
	 */
	@Override
	public void onBackPressed() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Rows read record counts, default status and web status at bind time, so they are redrawn
	 * after returning from the screens this one launches.
	 */
	@Override
	protected void onResume() {
		adapter.notifyDataSetChanged();
		super.onResume();
	}

}
