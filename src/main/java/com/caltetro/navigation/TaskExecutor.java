/*
 * Startup work runs on a shared pool of five threads through startTask. StartupTask loads
 * settings, starts the background service and checks storage. Without writable external storage it
 * calls the callback and stops. Otherwise it installs sample assets and runs the sync tasks on
 * first use, ensures a default user exists and copies the weights file. It then may trigger a
 * diagnosis notification and calls the callback. Every step runs on the pool thread.
 */
package com.caltetro.navigation;

import android.content.Context;
import android.content.Intent;

import com.caltetro.data.local_user.exception.LocalUserException;
import com.caltetro.db.exception.NotInitializedException;
import com.caltetro.filemanager.exception.FileManagerNotInitializedException;
import com.caltetro.filemanager.util.FileLocation;
import com.caltetro.filemanager.util.FileUtils;
import com.caltetro.localdata.facade.LocalDataFacade;
import com.caltetro.localdata.sync.DataSyncer;
import com.caltetro.myheart.ECGWebBackgroundService;
import com.caltetro.myheart.ExportSettings;
import com.caltetro.prefs.SharedPrefsProvider;
import com.caltetro.setup.SetupHelper;
import com.caltetro.web.DiagnosisServiceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {

    static ExecutorService executor;
    static {
        // Created once when the class loads and shared by all startTask calls.
        executor = Executors.newFixedThreadPool(5);
    }

    /**
     * onDone runs on the pool thread. It is not reached if execute throws before its end.
     */
    public static interface Callback {
        public void onDone();
    }

    public static BaseTask startTask(Context context, Callback onDone) {
        BaseTask task = new StartupTask(context, onDone);
        // Returns at once; the caller gets the task while it runs in the background.
        executor.execute(task);
        return task;
    }

    protected static class StartupTask extends BaseTask {
        protected Context context;
        protected Callback listener;

        public StartupTask(Context context, Callback onDone) {
            this.listener = onDone;
            this.context = context;
        }

        /**
         * Copies each entry of the asset folder into dest under the same name. The first
         * IOException ends the loop silently, so later files are not copied.
         */
        protected void copyAssets(String src, String dest) {
            try {
                String[] assets = context.getAssets().list(src);
                FileUtils.ensureDirectory(dest);
                for (String file : assets) {
                    InputStream is = context.getAssets().open(src + "/" + file);
                    File destFile = FileUtils.createFile(dest + "/" + file);
                    FileOutputStream fos = new FileOutputStream(destFile);
                    FileUtils.copyStream(is, fos);
                }
            } catch (IOException e) {
            }
        }

        protected void copySampleData() {
            copyAssets("sample_data", FileLocation
                    .getDirectory(FileLocation.FileType.DATA_FILE));
        }

        protected void copySampleUser() {
            copyAssets("sample_user", FileLocation
                    .getDirectory(FileLocation.FileType.USER_FILE));
        }

        protected void copySamples() {
            copySampleData();
            copySampleUser();

        }

        protected void startBackgroundService() {
            Intent service = new Intent(context, ECGWebBackgroundService.class);
            context.startService(service);
        }

        /**
         * Acts only when no default user id is stored. It first tries to bind an unused existing
         * user and creates a new timestamp-named user if that throws LocalUserException.
         */
        protected void ensureDefaultUser() {
            if (!com.app.user.local.store.DefaultUserIdStore.hasDefaultUserId(SharedPrefsProvider.getPrefs(context))) {
                // ensure there is a default user
                try {
                    LocalDataFacade.getUserRepo(context).bindFirstUnused(SharedPrefsProvider.getPrefs(context));
                } catch (LocalUserException e) {
                    LocalDataFacade.getUserRepo(context).createUser(SharedPrefsProvider.getPrefs(context),
                            UserNameUtil.createDefaultName(context));
                }
            }
        }

        protected void initHeartSettings() {
            // load heart settings
            ExportSettings.loadSettings(context);

        }


        /**
         * Copies the weights asset into private internal storage once only; an existing file is
         * kept as it is. A failed copy removes the partial file, so a later start copies again.
         */
        protected void copyWeightsFile() {
            try {
                // Built on getFilesDir, the same directory openFileOutput writes to, so the
                // existence check and the write refer to one file.
                String weightsPath = context.getFilesDir() + "/" + "WCNNBase.weights";
                File weightsFile = new File(weightsPath);
                if (!weightsFile.exists()) {
                    InputStream is = context.getAssets().open("WCNNBase.weights");
                    FileOutputStream fos = context.openFileOutput("WCNNBase.weights",
                            Context.MODE_PRIVATE);
                    FileUtils.copyStream(is, fos);
                }
            } catch (IOException e) {
                context.deleteFile("WCNNBase.weights");
            }
        }

        @Override
        protected void execute() {
            initHeartSettings();
            startBackgroundService();
            // Only NO_SD_CARD ends the task early. LOW_MEMORY and SD_CARD_LOW_SPACE continue to
            // the steps below.
            DeviceStatus.StorageStatus status = DeviceStatus.checkStorage(context);

            if (DeviceStatus.StorageStatus.NO_SD_CARD == status) {
                if (null != listener) {
                    listener.onDone();
                }
                return;
            }
            // first start: install the samples and run the initial sync
            if (SetupHelper.isFirstUse(context)) {
                copySamples();
                try {
                    // Initialisation exceptions from the sync are swallowed. This method does not
                    // call SetupHelper.markFirstUse, so the first-use branch repeats until the
                    // flag is written.
                    DataSyncer.runAllSequentially(LocalDataFacade.getSyncTasks());
                } catch (NotInitializedException e) {
                } catch (FileManagerNotInitializedException e) {
                }
            }

            ensureDefaultUser();
            startBackgroundService();

            copyWeightsFile();
            // 判断是否自动拉取
            final int autoGetDiagnosis = ExportSettings.getAutoGetDiagnosis(context);
            // Only a setting of 0 triggers the check for new diagnoses; any other value skips it.
            if (autoGetDiagnosis == 0) {
                // 如果发现有新的描述单，则发出通知
                DiagnosisServiceUtils.notifyNewDiagnosis(context);
            }
            if (null != listener) {
                listener.onDone();
            }
        }
    }
}
