/*
 * Records usage counters and string values for the library in a private SharedPreferences file,
 * then serializes them for upload. A subclass instance registers itself through
 * initGuruLibStatisticsProxy as the static mGuruStat, and every static log call does nothing until
 * then. When a StatisticLogger exists, most log calls post messages to that Handler so the writes
 * run on its looper; logsync instead writes on the caller's thread. Without a logger, calls go to
 * the subclass's projectLog. collectAllStatDatat later gathers subclass data, stored entries and
 * state pairs into TypedDataOutput records, and reset wipes the file.
 */
package org.ralvitix.openapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ralvitix.GuruLibConfigParam;
import org.ralvitix.GuruLibLoader;

import unnamed.TypedDataOutput;

/**
 * 	guru 库的统计实现
 */
public abstract class AbstractGuruStatistics {
	private static final boolean DEBUG = true;
	private static final String TAG = "Guru.stat";

	/**
	 * Key of the timing record that collectAllStatDatat appends at the end, after it is passed
	 * through convertFunctionCodeByGuru.
	 */
	public static final int BUG_COLLECT_STATISTICS = 505;
	private static final String STAT_PREF = "stat_pref";
	/**
	 * Singleton set by initGuruLibStatisticsProxy; the static methods read it and return early
	 * while it is null.
	 */
	private static AbstractGuruStatistics mGuruStat = null;

	/**
	 * Null when statistics are not supported, which sends log calls to projectLog instead of the
	 * preference file.
	 */
	private StatisticLogger mStatisticLogger;

	/**
	 * 统计的Bug值均从500开始
	 */
	private static final int GURU_BUG_BASE = 500;

	/**
	 * These resolve to 501 through 505 and are stored under their decimal string, for example key
	 * "503".
	 */
	public static final int BUG_API_SERVER_STATUS_FAIL = GURU_BUG_BASE + 1;
	public static final int BUG_API_SERVER_FAILED = GURU_BUG_BASE + 2;
	public static final int BUG_API_SERVER_EXCEPTION = GURU_BUG_BASE + 3;
	public static final int BUG_API_SERVER_DOWNLOAD_TIMEOUT = GURU_BUG_BASE + 4;
	public static final int BUG_API_SERVER_DOWNLOAD_CHECK_FIEL_FAILED = GURU_BUG_BASE + 5;

	/**
	 * guru统计的功能值均从600开始
	 */
	private static final int GURU_FUNCTION_BASE = 600;
	public static final int FUNC_SHOW_UPGRADE_NOTIFY_COUNT = GURU_FUNCTION_BASE + 1;
	/**
	 * 检测到手动升级的接口被调用次数
	 */
	public static final int FUNC_ONRECEIVE_UPGRADE_BROADCAST_BY_MANUAL = GURU_FUNCTION_BASE + 2;
	
	/**
	 *	命令升级升级的接口被调用次数
	 */
	public static final int FUNC_ONRECEIVE_UPGRADE_BROADCAST = GURU_FUNCTION_BASE + 3;;
	
	/**
	 * The network codes interleave: the three UNKNOWN codes are 604, 606 and 608, and the ENV_ERR
	 * codes below are 605, 607 and 609.
	 */
	public static final int FUNC_GURU_START_DOWNLOAD_NETWORK_UNKNOWN = GURU_FUNCTION_BASE + 4;
	public static final int FUNC_GURU_RUN_DOWNLOAD_NETWORK_UNKNOWN = GURU_FUNCTION_BASE + 6;
	public static final int FUNC_GURU_RUNNING_DOWNLOAD_NETWORK_UNKNOWN = GURU_FUNCTION_BASE + 8;
	
	public static final int FUNC_GURU_START_DOWNLOAD_NETWORK_ENV_ERR = GURU_FUNCTION_BASE + 5;
	public static final int FUNC_GURU_RUN_DOWNLOAD_NETWORK_ENV_ERR = GURU_FUNCTION_BASE + 7;
	public static final int FUNC_GURU_RUNNING_DOWNLOAD_NETWORK_ENV_ERR = GURU_FUNCTION_BASE + 9;
	
	public static final int DEBUG_BASE = 800;
	
	public static final int FUNCTION_BASE = 1000; // 所有和sdk功能相关的打点项目都放到这个基准点之上。
	public static final int SETTING_BASE = 3000; // base 3000以上为setting页面内容

	/**
	 * Carries a string key and value in Message.obj, because a Message's int arguments cannot hold
	 * a string key.
	 */
	static final class KeyValueMessage {
		String key;
		String value;

		private KeyValueMessage(String k, String v) {
			key = k;
			value = v;
		}
	}

	/**
	 * Without SUPPORT_STAT the logger stays null, and the static log calls then hand the code to
	 * projectLog instead.
	 */
	void initGuruLibStatisticsProxy(Context context, GuruLibConfigParam config, Looper looper) {
		mGuruStat = this;
		if (config.SUPPORT_STAT) {
			mStatisticLogger = new StatisticLogger(context, looper);
		}
	}
	
	/**
	 * Runs every queued preference write on the looper passed at construction, one message at a
	 * time on that looper's thread.
	 */
	static final class StatisticLogger extends Handler {
		/**
		 * These are msg.what values; for the count messages, arg1 carries the code and arg2 the
		 * count.
		 */
		private static final int MSG_STAT_COUNT = 17;
		private static final int MSG_STAT_NOT_COUNT = 18;
		private static final int MSG_STAT_VALUE_STRING = 19;
		private static final int MSG_STAT_KEY_VALUE_STRING = 20;

		private Context context;

		private StatisticLogger(Context context, Looper looper) {
			super(looper);
			this.context = context;
		}

		/**
		 * Either adds to or replaces the int stored under the code's decimal key, and raises
		 * counts below 1 to 1.
		 */
		private void logCount(int errorCode, int count, boolean acc) {
			// Example: a count of 0 or -4 becomes 1. A count of 3 with 5 already stored stores 8
			// when acc is true, and stores 3 when acc is false.
			int value = Math.max(1, count);
			if (DEBUG) {
				Log.i(TAG, "logCount:" + errorCode + ";value" + count + ";isAcc=" + acc);
			}
			try {
				SharedPreferences prefs = context.getSharedPreferences(STAT_PREF, 0);
				SharedPreferences.Editor editor = prefs.edit();
				String code = String.valueOf(errorCode);
				if (acc) {
					// An absent key starts from 0, so the first accumulated log of 1 stores 1.
					int usage = value + prefs.getInt(code, 0);
					Log.d(TAG, "累加打点 log: -> usage= " + usage);
					editor.putInt(code, usage);
				} else {
					Log.d(TAG, "非累加打点 log: -> usage= " + value);
					editor.putInt(code, value);
				}
				// commit writes synchronously, so the value is persisted before the message
				// finishes.
				editor.commit();
			} catch (Throwable e) {
				Log.e(TAG, "", e);
			}
		}

		private void putStringValue(String errorCode, String value) {
			if (DEBUG) {
				Log.d(TAG, "logString: " + errorCode + ", VALUE = " + value);
			}
			try {
				// Replaces space, dot, pipe, semicolon, comma and slash with underscores, so
				// "v1.2/a b" becomes "v1_2_a_b". A null value throws here, and the catch below
				// skips the write.
				String newValue = value.replace(' ', '_').replace('.', '_').replace('|', '_').replace(';', '_')
						.replace(',', '_').replace('/', '_');
				SharedPreferences prefs = context.getSharedPreferences(STAT_PREF, 0);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(errorCode, newValue);
				editor.commit();
			} catch (Throwable e) {
				Log.e(TAG, "", e);
			}
		}

		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_STAT_COUNT:
				logCount(msg.arg1, msg.arg2, true);
				break;
			case MSG_STAT_NOT_COUNT:
				logCount(msg.arg1, msg.arg2, false);
				break;
			case MSG_STAT_VALUE_STRING:
				if (DEBUG) {
					Log.i(TAG, "MSG_STAT_VALUE_STRING");
				}
				// The int key becomes its decimal string, so logString(700, ...) writes key "700";
				// arg2 is not read.
				putStringValue(String.valueOf(msg.arg1), (String) msg.obj);
				break;
			case MSG_STAT_KEY_VALUE_STRING:
				if (DEBUG) {
					Log.i(TAG, "MSG_STAT_KEY_VALUE_STRING");
				}
				KeyValueMessage kvMessage = (KeyValueMessage) msg.obj;
				// A message without a KeyValueMessage is ignored.
				if (kvMessage != null) {
					putStringValue(kvMessage.key, kvMessage.value);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Each record holds the key and then the value, encoded by TypedDataOutput.
	 */
	protected final byte[] toByteArray(String key, String value) throws IOException {
		// Uses a fresh stream on each call, so each returned array holds exactly one key-value
		// record.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		TypedDataOutput out = new TypedDataOutput(bos);
		if (DEBUG) {
			Log.i(TAG, "toByteArray" + key + " = " + value);
		}
		out.writeString(key);
		out.writeString(value);
		out.close();
		return bos.toByteArray();
	}

	/**
	 * @return 转换为服务器标识的code，如果没有转换的功能，则返回原始的值
	 */
	protected abstract int convertFunctionCodeByGuru(int code);

	/**
	 * 收集 SharedPreferences持久性存储数据
	 */
	public final ArrayList<Object> collectAllStatDatat(Context context) throws IOException {
		// Start time for the collection-cost record appended at the end.
		long timeStamp = System.currentTimeMillis();
		SharedPreferences prefs = context.getSharedPreferences(STAT_PREF, 0);
		// Takes a snapshot of every stored entry, counts and strings alike.
		Set<? extends Map.Entry<String, ?>> statSet = prefs.getAll().entrySet();
		if (DEBUG) {
			Log.i(TAG, "collectAllStatDatat Dump " + statSet.size() + " stats.");
		}
		// Records go into the result in this order: subclass entries first, then stored entries in
		// the map's iteration order, then state pairs, then the timing record.
		ArrayList<Object> result = new ArrayList<Object>(512);
		
		//收集子类的统计数据。
		onCollectStatDataExtend(context, result);
		//收集子类的状态数据
		ArrayList<String[]> stateList = new ArrayList<String[]>(100);
		
		// Each String[] must hold a key at index 0 and a value at index 1, as read below.
		onCollectStateStatData(context, stateList);
		
		
		for (Map.Entry<String, ?> stat : statSet) {
			// Int values become text through String.valueOf, so a stored 8 is written as "8".
			result.add(toByteArray(stat.getKey(), String.valueOf(stat.getValue())));
		}
		for(String[] kv : stateList){
			result.add(toByteArray(kv[0], kv[1]));
		}
		
		// 统计数据收集后加入本次的打点;
		try {
			// The last record maps the converted code of 505 to the milliseconds spent collecting,
			// cast to int; 12 ms gives "12". A failure here is only logged, while an IOException
			// from an earlier record propagates to the caller.
			result.add(toByteArray(String.valueOf(convertFunctionCodeByGuru(BUG_COLLECT_STATISTICS)),
					String.valueOf(Integer.valueOf(((int) (System.currentTimeMillis() - timeStamp))))));
		} catch (Exception e) {
			Log.e(TAG, "ERROR", e);
		}
		return result;
	}
	
	protected abstract void onCollectStatDataExtend(Context context, ArrayList<Object> result);

	/**
	 * 收集当前的状态数据。
	 * 状态数据不做累加，保存的是最后一次的设置。
	 */
	protected abstract void onCollectStateStatData(Context context, List<String[]> stateList);

	/**
	 * guru 同步日志
	 *
	 * @param errorCode
	 *            日志id
	 */
	public static void logSync(int errorCode) {
		// Synchronous counterpart of log: adds 1 immediately.
		logsync(errorCode, 1);
	}

	public static void logsync(int errorCode, int count) {
		if (mGuruStat != null) {
			if (mGuruStat.mStatisticLogger != null) {
				// Runs on the caller's thread rather than on the logger's looper.
				mGuruStat.mStatisticLogger.logCount(errorCode, count, true); //同步累加打点；
			} else {
				mGuruStat.projectLog(null, errorCode);
			}
		}

	}

	/**
	 * guru 异步日志
	 *
	 * @param errorCode
	 *            日志id
	 */
	public static void log(int errorCode) {
		if (mGuruStat != null) {
			if (mGuruStat.mStatisticLogger != null) {
				// Queues an accumulating count of 1, which handleMessage later adds to the stored
				// value.
				mGuruStat.mStatisticLogger.sendMessage(mGuruStat.mStatisticLogger.obtainMessage(
						StatisticLogger.MSG_STAT_COUNT, errorCode, 1));
			} else {
				mGuruStat.projectLog(null, errorCode);
			}
		}

	}

	/**
	 * guru 只做guru库的上传。
	 *
	 * @param errorCode
	 *            日志id
	 */
	public static void logOnlyGuru(Context context, int errorCode, String c) {
		if (mGuruStat != null) {
			// The code is converted before both branches, so projectLog also receives the
			// converted code, together with the caller's context instead of null.
			int funcCode = mGuruStat.convertFunctionCodeByGuru(errorCode);
			if (mGuruStat.mStatisticLogger != null) {
				mGuruStat.mStatisticLogger.sendMessage(mGuruStat.mStatisticLogger.obtainMessage(
						StatisticLogger.MSG_STAT_COUNT, funcCode, 1));
			} else {
				mGuruStat.projectLog(context, funcCode);
			}
		}

	}
	
	protected abstract void projectLog(Context context, int code);
	
	/**
	 * 收集guru的统计数据。
	 */
	public static final Object[] collectAllStatDatatOnlyGuru(Context context) throws IOException {
		ArrayList<Object> all = new ArrayList<Object>();
		// Before initialization an empty array is returned.
		if (mGuruStat != null) {
			all = mGuruStat.collectAllStatDatat(context);
		}
		return all.toArray();

	}

	/**
	 * guru 异步日志
	 *
	 * @param errorKey
	 *            字符串标志位
	 * @param value
	 *            统计字符串
	 */
	public static void logString(int errorKey, String value) {
		if (mGuruStat != null) {
			if (mGuruStat.mStatisticLogger != null) {
				// Posts the raw int key; the string value travels in obj.
				mGuruStat.mStatisticLogger.sendMessage(mGuruStat.mStatisticLogger.obtainMessage(
						StatisticLogger.MSG_STAT_VALUE_STRING, errorKey, 1, value));
			} else {
				mGuruStat.projectLog(null, errorKey);
			}
		}
	}

	/**
	 * guru 异步日志
	 *
	 * @param errorKey
	 *            字符串标志位
	 * @param value
	 *            统计字符串
	 */
	public static void logString(String errorKey, String value) {
		if (mGuruStat != null) {
			if (mGuruStat.mStatisticLogger != null) {
				mGuruStat.mStatisticLogger.sendMessage(mGuruStat.mStatisticLogger.obtainMessage(
						StatisticLogger.MSG_STAT_KEY_VALUE_STRING, new KeyValueMessage(errorKey, value)));
			} else {
				// With no logger, neither the key nor the value is passed on; projectLog receives
				// code 0.
				mGuruStat.projectLog(null, 0);
			}
		}
	}

	/**
	 * guru 异步日志
	 *
	 * @param errorCode
	 *            日志id
	 */
	public static void logAddition(int errorCode, int addition) {
		if (mGuruStat != null) {
			if (mGuruStat.mStatisticLogger != null) {
				// Adds addition to the stored count, raising it to 1 first if it is below 1.
				mGuruStat.mStatisticLogger.sendMessage(mGuruStat.mStatisticLogger.obtainMessage(
						StatisticLogger.MSG_STAT_COUNT, errorCode, addition));
			} else {
				mGuruStat.projectLog(null, errorCode);
			}
		}

	}

	/**
	 * guru 异步日志
	 *
	 * @param errorCode
	 *            日志id
	 */
	public static void logNoAddition(int errorCode, int addition) {
		if (mGuruStat != null) {
			if (mGuruStat.mStatisticLogger != null) {
				// Overwrites the stored count with addition (at least 1) instead of adding to it.
				mGuruStat.mStatisticLogger.sendMessage(mGuruStat.mStatisticLogger.obtainMessage(
						StatisticLogger.MSG_STAT_NOT_COUNT, errorCode, addition));
			} else {
				mGuruStat.projectLog(null, errorCode);
			}
		}
	}

	/**
	 * 清除所有统计数据。
	 */
	public static final void reset(Context context) {
		// Nothing is cleared before initGuruLibStatisticsProxy has run, even though the
		// preferences are reached through the given context.
		if (mGuruStat == null) {
			return;
		}
		if (DEBUG) {
			Log.i(TAG, "Clear all stats.");
		}
		try {
			SharedPreferences.Editor editor = context.getSharedPreferences(STAT_PREF, 0).edit();
			// Removes every key in the file, both counters and string values.
			editor.clear();
			editor.commit();
		} catch (Throwable e) {
			Log.e(TAG, "", e);
		}
	}

}
