/*
 * Holds one process-wide set of local data services in static fields and hands them out through
 * getters. Each getter first calls ensureInitialized, which builds the database DAO manager and
 * the file DAO registry and then wraps their DAOs into a user service, a record service and three
 * server-data services. getSyncTasks builds scanner tasks over the same DAOs, for DataSyncer to
 * run.
 */
package com.caltetro.localdata.facade;

import android.content.Context;

import com.caltetro.data.local_record.cache.EcgRecordScanner;
import com.caltetro.data.local_record.service.EcgRecordService;
import com.caltetro.data.local_record.storage.EcgRecordRepository;
import com.caltetro.data.local_user.cleanup.LocalUserOrphanChecker;
import com.caltetro.data.local_user.service.LocalUserService;
import com.caltetro.data.local_user.storage.LocalUserStore;
import com.caltetro.data.local_web.service.WebDiagnosisService;
import com.caltetro.data.local_web.service.WebECGDataService;
import com.caltetro.data.local_web.service.WebUserDataService;
import com.caltetro.db.exception.NotInitializedException;
import com.caltetro.filemanager.exception.FileManagerNotInitializedException;
import com.caltetro.localdata.manager.DaoManager;
import com.caltetro.localdata.registry.DaoRegistry;
import com.caltetro.localdata.scanner.LocalDataScanner;

import java.util.ArrayList;

/**
 * 本地数据仓库外观类
 */
public class LocalDataFacade {

    private static DaoManager manager;               // 数据库访问对象管理器
    private static DaoRegistry registry;             // 文件访问对象集合
    private static LocalUserService userRepo;         // 本地用户数据操作构造器
    private static EcgRecordService recordRepo;       // 本地心电采集数据处理器
    private static WebUserDataService webUserDataRepo;           // 服务器用户数据仓库
    private static WebECGDataService  webECGDataRepo;// 服务器心电数据仓库
    private static WebDiagnosisService webDiagnosisRepo;          // 服务器诊断数据仓库


    /**
     * 检查本地数据仓库是否初始化
     *
     * @return true 表示已初始化，否则为 false
     */
    public static Boolean isInitialized() {
        // True only when all seven fields are set, so a partly finished initialize leaves this
        // false and the next getter tries again.
        return !(manager == null
                || registry == null
                || userRepo == null
                || recordRepo == null
                || webUserDataRepo == null
                || webECGDataRepo == null
                || webDiagnosisRepo == null);
    }

    /**
     * 初始化
     * @param context App上下文
     */
    public static void initialize(Context context) throws FileManagerNotInitializedException,NotInitializedException {
        // manager and registry are created first because the five services below are built from
        // their DAOs. If a DAO getter throws, the fields set so far stay set, but isInitialized
        // still returns false.
        manager = new DaoManager(context);
        registry = new DaoRegistry();
        userRepo = new LocalUserService(new LocalUserStore(manager.getUserDao(), registry.getUserDao()));
        recordRepo = new EcgRecordService(new EcgRecordRepository(manager.getRecordDao(), registry.getRecordDao()));
        webUserDataRepo = new WebUserDataService(manager.getWebUserDataDao());
        webECGDataRepo = new WebECGDataService(manager.getWebECGDataDao());
        webDiagnosisRepo = new WebDiagnosisService(manager.getWebDiagnosisDao());
    }

    /**
     * 获取本地数据扫描任务集合
     * @return
     */
    public static ArrayList<LocalDataScanner<?>> getSyncTasks() throws FileManagerNotInitializedException,NotInitializedException {
        // Does not call ensureInitialized, so manager and registry must already be set, for
        // example by an earlier getter call, or this throws NullPointerException. Each call builds
        // new store and repository objects over the same shared DAOs, and the user orphan check
        // comes before the record scan.
        ArrayList<LocalDataScanner<?>> tasks = new ArrayList<LocalDataScanner<?>>();
        tasks.add(new LocalUserOrphanChecker(new LocalUserStore(manager.getUserDao(), registry.getUserDao())));
        tasks.add(new EcgRecordScanner(new EcgRecordRepository(manager.getRecordDao(), registry.getRecordDao())));
        return tasks;
    }

    /**
     * 确保数据仓库的初始化
     * @param context
     */
    public static void ensureInitialized(Context context) {
        // Both checked exceptions are caught and only printed, so a failed initialize never
        // reaches the caller and the getters below can then return null.
        if (!isInitialized()) {
            try {
                initialize(context);
            } catch (NotInitializedException e) {
                e.printStackTrace();
            } catch (FileManagerNotInitializedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取本地用户数据处理器对象
     * @param context
     * @return
     */
    public static LocalUserService getUserRepo(Context context) {
        // The first call builds everything; later calls return the same shared instance, and the
        // context matters only for that first build.
        ensureInitialized(context);
        return userRepo;
    }

    /**
     * 获取本地心电采集数据处理器对象
     * @param context
     * @return
     */
    public static EcgRecordService getRecordRepo(Context context) {
        ensureInitialized(context);
        return recordRepo;
    }

    /**
     * 获取服务器用户数据仓库对象
     * @param context
     * @return
     */
    public static WebUserDataService getWebUserDataRepo(Context context) {
        ensureInitialized(context);
        return webUserDataRepo;
    }

    /**
     * 获取服务器心电数据仓库对象
     * @param context
     * @return
     */
    public static WebECGDataService getWebECGDataRepo(Context context) {
        ensureInitialized(context);
        return webECGDataRepo;
    }

    /**
     * 获取服务器诊断数据仓库对象
     * @param context
     * @return
     */
    public static WebDiagnosisService getWebDiagnosisRepo(Context context) {
        ensureInitialized(context);
        return webDiagnosisRepo;
    }

}
