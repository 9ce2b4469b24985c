/*
 * Fetches a user's ECG record list and records from the server and fills the local repositories;
 * it also queues single file downloads. Both kinds of work run as tasks on one shared pool of ten
 * threads. For each listed record, the list task fetches it, converts it with convertRecord and
 * resolves the local patient id. It then upserts ECG data and diagnosis, updates or saves the
 * local record while keeping its local state and file path, and sends a broadcast. needsDownload,
 * loadRecordContent and existsRecord query the web ECG data repository by record tid.
 */
package com.caltetro.web;

import android.content.Context;
import android.content.Intent;

import com.caltetro.data.local_record.path.EcgRecordFiles;
import com.caltetro.data.local_record.type.EcgRecordInfoType;
import com.caltetro.data.local_web.type.WebDiagnosisType;
import com.caltetro.data.local_web.type.WebECGDataType;
import com.caltetro.db.exception.DataNotFoundException;
import com.caltetro.db.exception.MultipleDataException;
import com.caltetro.filemanager.util.FileUtils;
import com.caltetro.localdata.facade.LocalDataFacade;
import com.caltetro.myheart.R;
import com.caltetro.navigation.BaseTask;
import com.caltetro.strings.StringUtils;
import com.caltetro.web.api.ServerApi;
import com.caltetro.web.exception.RequestException;
import com.caltetro.web.exception.ResponseException;
import com.caltetro.web.http.ApiRequest;
import com.caltetro.web.request.DownloadListRequest;
import com.caltetro.web.request.DownloadRequest;
import com.caltetro.web.types.DownloadRecordListResultType;
import com.caltetro.web.types.DownloadRecordResultType;
import com.caltetro.webdata.WebDataSync;
import com.caltetro.xml.error.SerializeException;

import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 从服务器下载文件，主要功能：
 * 1、下载心电文件列表
 * 2、根据服务端的数据下载心电数据，再将数据构造为心电数据文件
 * 3、将网络数据填充到本地数据库中
 * 
 */
public class WebDownloader {
	
	/**
	 * Shared by both task kinds, so at most ten tasks run at once and extra ones wait in the
	 * queue.
	 */
	static ExecutorService executor = Executors.newFixedThreadPool(10);
	
	/**
	 * Maps a server record to a local one. A time that does not match the 24-hour format string
	 * throws ParseException. Blank numeric fields keep their defaults; unparsable ones become -1.
	 */
	public static EcgRecordInfoType convertRecord(Context context, DownloadRecordResultType remote) throws ParseException {
		EcgRecordInfoType record = new EcgRecordInfoType();
		// Starts as the server pid; RecordListTask replaces it with the local patient id.
		record.localUserId = remote.pid;
		record.tid = remote.tid;
		// Epoch milliseconds of dateStart, parsed in the device's default locale and time zone.
		record.createTime = new SimpleDateFormat(context.getString(R.string.time_format_24_hour)).parse(remote.dateStart).getTime();
		// Every downloaded record gets isFlitter and ecgFlag of 1.
		record.isFlitter = 1;
		record.ecgFlag = 1;
		record.app = remote.app;
		record.version = remote.version;
		record.model = remote.model;
		record.guid = remote.guid;
		record.doctor = remote.doctor;
		record.totalTime = remote.time;
		record.avgHr = remote.hrAvg;
		record.minHr = remote.hrMin;
		record.maxHr = remote.hrMax;
		record.memo = remote.memo;
		
		// Each optional field follows one rule: an empty string leaves the default, "72" gives 72,
		// and "abc" gives -1.
		try {
            if (StringUtils.isNotEmpty(remote.leadType)) {
                record.leadType = Integer.parseInt(remote.leadType);
            }
        }
        catch (Exception e) {
            record.leadType = -1;
        }
		
		try {
            if (StringUtils.isNotEmpty(remote.bloodPressureSystolic)) {
                record.systolicPressure = Integer.parseInt(remote.bloodPressureSystolic);
            }
        }
        catch (Exception e) {
            record.systolicPressure = -1;
        }
		
		try {
            if (StringUtils.isNotEmpty(remote.bloodPressureDiastolic)) {
                record.diastolicPressure = Integer.parseInt(remote.bloodPressureDiastolic);
            }
        }
        catch (Exception e) {
            record.diastolicPressure = -1;
        }
		
		try {
            if (StringUtils.isNotEmpty(remote.bloodGlucose)) {
                record.bloodSugar = Float.parseFloat(remote.bloodGlucose);
            }
        }
        catch (Exception e) {
            record.bloodSugar = -1f;
        }
		
		try {
            if (StringUtils.isNotEmpty(remote.score)) {
                record.score = Float.parseFloat(remote.score);
            }
        }
        catch (Exception e) {
            record.score = -1f;
        }
		
		try {
            if (StringUtils.isNotEmpty(remote.rating)) {
                record.rating = Integer.parseInt(remote.rating);
            }
        }
        catch (Exception e) {
            record.rating = -1;
        }
		
		try {
            if (StringUtils.isNotEmpty(remote.level)) {
                record.level = Integer.parseInt(remote.level);
            }
        }
        catch (Exception e) {
            record.level = -1;
        }
		
		try {
            // A status of 0 keeps the record's default.
            if (remote.status != 0) {
                record.status = remote.status;
            }
        }
        catch (Exception e) {
            record.status = 0;
        }
		
		return record;
	}
	
	/**
	 * 下载用户的心电记录列表
	 */
	public static BaseTask startRecordListDownload(Context context, String account) {
		RecordListTask downloadTask = new RecordListTask(context, account);
		executor.execute(downloadTask);
		
		return downloadTask;
	}
	
	/**
	 * Only queues the download. Results arrive through the callback on a pool thread.
	 */
	public static BaseTask startFileDownload(String remotePath, String localPath, ApiRequest.Callback callback) {
		FileDownloadTask downloadTask = new FileDownloadTask(remotePath, localPath);
        downloadTask.setCallback(callback);
		executor.execute(downloadTask);
		
		return downloadTask;
	}
	
	public static String getRecordFilePath(EcgRecordInfoType ecgRecordInfo) {
		return EcgRecordFiles.dataFilePath(ecgRecordInfo);
	}
	
	/**
	 * Sets the name as contentFilePath and writes the record. Failures are only printed, so the caller
	 * cannot see them.
	 */
	public static void saveRecordWithName(Context context, EcgRecordInfoType ecgRecordInfo, String name) {
		ecgRecordInfo.contentFilePath = name;
        
		try {
			LocalDataFacade.getRecordRepo(context).update(ecgRecordInfo);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (SerializeException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns false when a non-empty local file exists. Otherwise returns whether the record is in
	 * the web ECG data repository.
	 */
	public static boolean needsDownload(Context context, EcgRecordInfoType ecgRecordInfo) {
		// Both checks must pass; a set path whose file check fails still falls through to the
		// repository lookup.
		if (StringUtils.isNotEmpty(ecgRecordInfo.contentFilePath) && FileUtils.isFileNotEmpty(ecgRecordInfo.contentFilePath)) {
			return false;
		}
		
		// True only when web ECG data is stored for this tid.
		return existsRecord(context, ecgRecordInfo.tid);
	}
	
	/**
	 * 读取已经下载的心电数据内容
	 * @return 心电数据内容，找不到记录时为空
	 */
	public static String loadRecordContent(Context context, EcgRecordInfoType model) {
		try {
			// Yields the stored downloadPath; finding no entry or several entries gives null.
			return LocalDataFacade.getWebECGDataRepo(context).findByLocalRecordId(model.tid).downloadPath;
		} catch (DataNotFoundException e) {
			return null;
		} catch (MultipleDataException e) {
			return null;
		}
	}

	/**
	 * 检查该记录是否已经下载
	 */
	protected static boolean existsRecord(Context context, String recordId) {
		try {
			LocalDataFacade.getWebECGDataRepo(context).findByLocalRecordId(recordId);
			return true;
		} catch (DataNotFoundException e) {
			return false;
		} catch (MultipleDataException e) {
			// Several matches still count as present.
			return true;
		}
	}
	
	protected static class FileDownloadTask extends BaseTask {
		protected String remotePath;
		protected String localPath;
		protected ApiRequest.Callback callback;
		
		public FileDownloadTask(String remotePath, String localPath) {
			this.remotePath = remotePath;
			this.localPath = localPath;
		}
		
		@Override
		protected void execute() {
			// Runs on a pool thread and reports through the callback, so setCallback must come
			// before the task is queued.
			ApiRequest apiRequest = ServerApi.getInstance().newRequest(remotePath, localPath);
			apiRequest.setCallback(callback);
			apiRequest.start();
		}
		
		public void setCallback(ApiRequest.Callback callback) {
			this.callback = callback;
		}
	}
	
	protected static class RecordListTask extends BaseTask {
		protected String account;
		
		public RecordListTask(Context context, String account) {
			this.account = account;
			this.context = context;
		}

		@Override
		protected void execute() {
			// A request or response failure ends the whole sync and is only printed; records
			// handled before it stay stored.
			try {
				downloadRecords();
			} catch (RequestException e) {
				e.printStackTrace();
			} catch (ResponseException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * 下载用户的心电数据记录列表
		 * @throws RequestException
		 * @throws ResponseException
		 */
		protected void downloadRecords() throws RequestException, ResponseException {
			DownloadListRequest request = new DownloadListRequest();
			request.setUserId(account);
			DownloadRecordListResultType resultType = ServerApi.getInstance().getDownloadRecordList(context, request);
			// A missing records array ends the sync at once, and null entries are skipped.
			if (resultType.records == null) {
				return;
			}
			
			for (DownloadRecordListResultType.RecordInfo item : resultType.records) {
				if (item == null)
					continue;
				
				DownloadRequest downloadRequest = new DownloadRequest();
				downloadRequest.setUserId(account);
				downloadRequest.setRecordId(item.recordId);
				
				// Each listed record is fetched with its own request.
				DownloadRecordResultType result = ServerApi.getInstance().getDownloadRecord(context, downloadRequest);
				
				EcgRecordInfoType record;
				try {
					record = WebDownloader.convertRecord(context, result);
					
					// A record is skipped before anything is stored if its start time does not
					// parse or its server patient maps to no local patient or several.
					record.localUserId = LocalDataFacade.getWebUserDataRepo(context).localPatientIdOf(result.pid);
				} catch (DataNotFoundException e) {
					// 跳过该记录
					continue;
				} catch (MultipleDataException e) {
					continue;
				} catch (ParseException e) {
					continue;
				}
				
				WebECGDataType webECGDataType = WebDataSync.toEcgData(result);
				WebDiagnosisType diagnosisType = WebDataSync.toDiagnosis(result);
				
				// The ECG data is saved before the diagnosis. If the diagnosis save throws, the
				// ECG data stays and the record is skipped.
				try {
					LocalDataFacade.getWebECGDataRepo(context).upsert(webECGDataType);
					LocalDataFacade.getWebDiagnosisRepo(context).upsert(diagnosisType);
				} catch (MultipleDataException e) {
					continue;
				}
				
				try {
					// Looking the record up by tid decides between update and save.
					EcgRecordInfoType last = LocalDataFacade.getRecordRepo(context).findRecord(record.tid);
					// Keeps localState and contentFilePath, so server data does not unlink an existing
					// local file.
					record.localState = last.localState;
					record.contentFilePath = last.contentFilePath;
					
					LocalDataFacade.getRecordRepo(context).update(record);
				} catch (DataNotFoundException e) {
					// 本地没有该记录，新增
					try {
						// Save failures are ignored; the broadcast is still sent.
						LocalDataFacade.getRecordRepo(context).save(record);
					} catch (FileNotFoundException e1) {
						// 忽略
					} catch (SerializeException e1) {
						// 忽略
					}
				} catch (MultipleDataException e) {
					// 忽略
				} catch (FileNotFoundException e) {
					// 忽略
				} catch (SerializeException e) {
					// 忽略
				} finally {
					// Sent in finally, so one broadcast goes out for each record that reaches this
					// step, whether or not it was stored.
					context.sendBroadcast(new Intent("com.caltetro.action.web_data_download_finish"));
				}
			}
		}
	}
}
