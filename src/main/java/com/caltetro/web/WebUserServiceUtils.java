/*
 * Handles web account registration, login, and copying a logged-in account's users into the local
 * database. Each start method wraps a request in a BaseTask, queues it on a shared ten-thread
 * pool, and reports back through a listener. After login, loginAndSync picks the entry whose phone
 * matches the account phone as owner. It saves that entry as a local user and saves every other
 * entry as the owner's child. For each one it stores a link row, so later lookups by local patient
 * id find the web account and patient ids.
 */
package com.caltetro.web;

import android.content.Context;

import com.app.user.local.store.LocalUserInfoFactory;
import com.caltetro.strings.StringUtils;
import com.caltetro.data.local_user.type.LocalUserInfoType;
import com.caltetro.data.local_web.type.WebUserDataType;
import com.caltetro.db.exception.DataNotFoundException;
import com.caltetro.db.exception.MultipleDataException;
import com.caltetro.localdata.facade.LocalDataFacade;
import com.caltetro.myheart.AppConfig;
import com.caltetro.myheart.R;
import com.caltetro.navigation.BaseTask;
import com.caltetro.navigation.DateUtil;
import com.caltetro.web.api.ServerApi;
import com.caltetro.web.exception.NetworkException;
import com.caltetro.web.exception.ServerException;
import com.caltetro.web.request.LoginRequest;
import com.caltetro.web.request.RegisterPatientRequest;
import com.caltetro.web.request.RegisterRequest;
import com.caltetro.web.types.LoginResultType;
import com.caltetro.web.types.RegistResultType;
import com.caltetro.xml.error.SerializeException;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WebUserServiceUtils {
	public static String logTag = "WebUserServiceUtils";
	public static Boolean debugEnabled = AppConfig.DEBUG;
	// thread pool
	static ExecutorService executor = Executors.newFixedThreadPool(10);

	/**
	 * Reuses the local user with the same cell phone or creates a new one. Either way, the web
	 * entry overwrites its fields, and it is not saved here.
	 */
	protected static LocalUserInfoType loadOrCreateUser(Context context,
			LoginResultType.LoginUserItem webUserInfo) {

		LocalUserInfoType user = LocalDataFacade.getUserRepo(context)
				.findUserByCellPhone(webUserInfo.cellPhone);
		if (user == null) {
			user = LocalUserInfoFactory.createLocalUser();
		}

		fillUserFromLogin(context, user, webUserInfo);
		return user;
	}

	/**
	 * Searches only users owned by parentId, and both cell phone and user name must match.
	 * Otherwise it creates a new user. Nothing is saved here.
	 */
	protected static LocalUserInfoType findOrCreateChildUser(Context context,
			LoginResultType.LoginUserItem webUserInfo, String parentId) {
		LocalUserInfoType user = null;
		for (LocalUserInfoType entry : LocalDataFacade.getUserRepo(context)
				.listChildren(parentId)) {
			// find the first user which belongs to self
			if (entry.cellTel != null && entry.cellTel.equals(webUserInfo.cellPhone)
					&& entry.name.equals(webUserInfo.userName)) {
				user = entry;
				break;
			}
		}
		if (user == null) {
			user = LocalUserInfoFactory.createLocalUser();
		}
		fillUserFromLogin(context, user, webUserInfo);
		return user;
	}

	public static interface RegisterListener {
		void onRegisterSuccess(RegistResultType result);

		void onRegisterError(String msg);
	}

	/**
	 * The password is sent as pwd and the check code as the product check code.
	 */
	public static BaseTask startExtendedRegister(Context context,
			LocalUserInfoType localUser, String password, String checkCode,
			RegisterListener listener) {
		ExtendedRegisterTask task = new ExtendedRegisterTask(context,
				localUser, password, checkCode, listener);
		executor.execute(task);
		return task;
	}

	/**
	 * Registers a new web account from a local user's profile, adding the password, the user's
	 * product code and the given check code.
	 */
	public static class ExtendedRegisterTask extends BaseTask {
		LocalUserInfoType user;
		String checkCode;
		String password;
		RegisterListener listener;

		public ExtendedRegisterTask(Context context, LocalUserInfoType user,
				String password, String checkCode, RegisterListener listener) {
			this.user = user;
			this.password = password;
			this.listener = listener;
			this.context = context;
			this.checkCode = checkCode;
		}

		@Override
		protected void execute() {
			RegisterRequest request = new RegisterRequest();
			RegistResultType result = null;
			request.setUserName(user.name);

			// user.birthday is read as a long here, so the user needs a birthday set before
			// registering.
			request.setBirthday(DateUtil.formatMillis(context,
					user.birthday.longValue()));
			request.setCellPhone(user.cellTel);
			request.setEmail(user.email);
			request.setFixedPhone(user.fixedTel);
			request.setGender(String.valueOf(user.gender));
			request.setIdentify(user.idCard);
			request.setMemo(user.comment);
			request.setRace(user.race);
			request.setHeight(String.valueOf(user.height));
			request.setWeight(String.valueOf(user.weight));
			// The timestamp is the current time in milliseconds, as decimal text.
			request.setTimestamp(String.valueOf(System.currentTimeMillis()));

			request.setPwd(password);
			request.setProductCode(user.productCode);
			request.setProductCheckCode(checkCode);

			try {
				result = ServerApi.getInstance().regist(context, request);
			} catch (ServerException e) {
				if (listener != null) {
					listener.onRegisterError(e.getMessage());
				}
			} catch (NetworkException e) {
				if (listener != null) {
					listener.onRegisterError(e.getMessage());
				}
			}

			// When either catch runs, result stays null, so only onRegisterError is called. A null
			// result without an exception calls neither callback.
			if (listener != null && result != null) {
				listener.onRegisterSuccess(result);
			}
		}

	}

	public static BaseTask startRegister(Context context,
			String parentUserId, LocalUserInfoType localUser,
			RegisterListener listener) {
		RegisterTask task = new RegisterTask(context, parentUserId,
				localUser, listener);
		executor.execute(task);
		return task;
	}

	/**
	 * Registers a patient under the web account cached for parentUserId.
	 */
	public static class RegisterTask extends BaseTask {
		String parentUserId;
		LocalUserInfoType user;
		RegisterListener listener;

		public RegisterTask(Context context, String parentUserId,
				LocalUserInfoType user, RegisterListener listener) {
			this.user = user;
			this.listener = listener;
			this.parentUserId = parentUserId;
			this.context = context;
		}

		@Override
		protected void execute() {
			RegisterPatientRequest request = new RegisterPatientRequest();
			RegistResultType result = null;
			WebUserDataType parentWebUser = null;

			request.setUserName(user.name);
			request.setBirthday(DateUtil.formatMillis(context, user.birthday));
			request.setCellPhone(user.cellTel);
			request.setEmail(user.email);
			request.setFixedPhone(user.fixedTel);
			request.setGender(String.valueOf(user.gender));
			request.setIdentify(user.idCard);
			request.setMemo(user.comment);
			request.setRace(user.race);
			request.setHeight(String.valueOf(user.height));
			request.setWeight(String.valueOf(user.weight));
			request.setTimestamp(String.valueOf(System.currentTimeMillis()));

			// A failed lookup is reported through onRegisterError, and no server call is made.
			try {
				parentWebUser = LocalDataFacade.getWebUserDataRepo(context).findByLocalPatientId(parentUserId);
				// The patient is registered under the parent's web account id, not an id of its
				// own.
				request.setUserId(parentWebUser.webUserId);
			} catch (Exception e) {
				if (listener != null) {
					listener.onRegisterError(e.getMessage());
				}
				return;
			}

			try {
				result = ServerApi.getInstance().registPatient(context, request);
			} catch (ServerException e) {
				if (listener != null) {
					listener.onRegisterError(e.getMessage());
				}
				return;
			} catch (NetworkException e) {
				if (listener != null) {
					listener.onRegisterError(e.getMessage());
				}
				return;
			}

			// The result is tagged with the parent account id before it is reported. Unlike
			// ExtendedRegisterTask, onRegisterSuccess is called here even when result is null.
			if (result != null)
				result.userId = parentWebUser.webUserId;

			if (listener != null) {
				listener.onRegisterSuccess(result);
			}
		}

	}

	public static interface LoginListener {
		void onLoginSuccess(LoginResultType result);

		void onLoginError(String msg);
	}

	public static BaseTask startLogin(Context context, String account,
			String password, LoginListener listener) {
		// The listener is set before the task is queued, so execute sees it.
		LoginTask task = new LoginTask(context, account, password);
		task.setListener(listener);
		executor.execute(task);
		return task;
	}

	protected static class LoginTask extends BaseTask {

		protected String username;
		protected String password;
		protected LoginListener listener;

		public LoginTask(Context context, String username, String password) {
			this.username = username;
			this.password = password;
			this.context = context;
		}

		@Override
		protected void execute() {
			LoginRequest request = new LoginRequest();
			request.setUsername(username);
			request.setPassword(password);

			try {
				LoginResultType result = ServerApi.getInstance().login(context,
						request);
				// The login is refused with user_already_login when any local link row already
				// holds this web user id.
				if (hasLocalUser(context, result.userId)) {
					if (listener != null) {
						listener.onLoginError(context
								.getString(R.string.user_already_login));
					}
				} else {
					if (listener != null) {
						listener.onLoginSuccess(result);
					}
				}
			} catch (Exception e) {
				if (listener != null) {
					listener.onLoginError(e.getMessage());
				}
			}
		}

		public void setListener(LoginListener listener) {
			this.listener = listener;
		}
	}

	/**
	 * Returns true when at least one cached link row has this web account id, and false for a null
	 * or empty list.
	 */
	public static boolean hasLocalUser(Context context, String webUserId) {
		ArrayList<WebUserDataType> local = LocalDataFacade.getWebUserDataRepo(
				context).findByWebUserId(webUserId);
		if (local != null && local.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Gender, height and weight keep their old values when the web text is empty, and non-numeric
	 * text throws NumberFormatException. The other fields are overwritten, even with null.
	 */
	protected static void fillUserFromLogin(Context context,
			LocalUserInfoType instance, LoginResultType.LoginUserItem webUser) {

		instance.cellTel = webUser.cellPhone;
		instance.comment = webUser.memo;
		instance.email = webUser.email;
		instance.fixedTel = webUser.fixedPhone;
		if (StringUtils.isNotEmpty(webUser.gender)) {
			instance.gender = Integer.parseInt(webUser.gender);
		}

		if (StringUtils.isNotEmpty(webUser.height)) {
			instance.height = Integer.parseInt(webUser.height);
		}

		instance.idCard = webUser.identify;
		instance.name = webUser.userName;
		instance.race = webUser.race;
		if (StringUtils.isNotEmpty(webUser.weight))
			instance.weight = Float.parseFloat(webUser.weight);
		instance.birthday = DateUtil.parseToMillis(context, webUser.birthday);
	}

	/**
	 * Returns null when userId is empty, users is null, the account phone is empty or no user's
	 * phone matches it. Otherwise returns the local id of the user whose phone matches the account.
	 */
	public static String loginAndSync(Context context, LoginResultType result)
			throws SerializeException, FileNotFoundException {
		if (!StringUtils.isNotEmpty(result.userId) || result.users == null) {
			return null;
		}

		String ownerPhone = result.cellPhone;
		int ownerIndex = 0;
		if (!StringUtils.isNotEmpty(ownerPhone)) {
			return null;
		}

		// If no entry matches, ownerIndex ends at users.length and there is no owner.
		for (LoginResultType.LoginUserItem entry : result.users) {
			if (ownerPhone.equals(entry.cellPhone)) {
				break;
			}
			ownerIndex++;
		}
		// For example, with three entries and a phone match on the second, ownerIndex stops at 1.
		// With no match it reaches 3, and the method returns null.
		if (ownerIndex >= result.users.length) {
			return null;
		}

		LoginResultType.LoginUserItem webUserInfo = result.users[ownerIndex];
		LocalUserInfoType me = loadOrCreateUser(context, webUserInfo);
		// The product code comes from the login result, not from the user entry, and only the
		// owner gets it.
		me.productCode = result.productCode;

		// The owner's link row pairs the account id and the owner's web entry id with me.id,
		// before the user itself is saved.
		saveWebUserRelation(context, me, result.userId, webUserInfo.id);

		LocalDataFacade.getUserRepo(context).saveOrUpdate(me);

		// Entries are compared by web id, so the owner's own entry is skipped. Each other entry is
		// found among the owner's children or created, then saved, then linked to the same
		// account.
		for (LoginResultType.LoginUserItem webUserEntry : result.users) {
			if (!webUserEntry.id.equals(webUserInfo.id)) {
				LocalUserInfoType child = findOrCreateChildUser(context,
						webUserEntry, me.id);
				child.parentId = me.id;
				LocalDataFacade.getUserRepo(context).saveOrUpdate(child);
				saveWebUserRelation(context, child, result.userId, webUserEntry.id);
			}
		}

		return me.id;
	}

	/**
	 * Each row maps an account id and a web patient id to one local user id, and upsert inserts or
	 * updates it.
	 */
	public static void saveWebUserRelation(Context context,
			LocalUserInfoType user, String account, String id) {
		WebUserDataType webData = new WebUserDataType();
		webData.webUserId = account;
		webData.webPatientId = id;
		webData.localPatientId = user.id;
		LocalDataFacade.getWebUserDataRepo(context).upsert(webData);
	}

	/**
	 * Only the length is checked: "abc123" passes and "abc12" fails. A null password throws.
	 */
	public static boolean isValidPassword(String password) {
		return password.length() >= 6;
	}

	/**
	 * Returns false when no cached web user matches the local user, and true for one or more
	 * matches.
	 */
	public static boolean hasWebAccount(Context context, String localUserId) {
		try {
			LocalDataFacade.getWebUserDataRepo(context).findByLocalPatientId(localUserId);
		} catch (DataNotFoundException e) {
			return false;
		} catch (MultipleDataException e) {
		}
		return true;
	}
}
