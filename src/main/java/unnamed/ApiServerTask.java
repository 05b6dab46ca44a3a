/*
 * Builds, sends and reads one exchange with the server that carries several request methods
 * (registration, update check, statistics) in a single body. shouldRequest picks the methods,
 * buildRequestEntity writes a header about the app and device followed by each method's own
 * request, parseResponse hands each method its part of the reply in the same order, and onResult
 * saves connection figures that a later header reports. After two plain bytes the body is
 * raw-deflated and then XOR-ed with a seed fixed for this instance, so the same instance has to
 * build the request and parse its reply.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Currency;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.ralvitix.GuruLibLoader;
import org.ralvitix.openapi.AbstractGuruStatistics;
import org.obvabex.common.utils.ApkRegisterUtils;
import org.obvabex.common.utils.PackageUtil;

/**
 * [Task] Interact with exchange server
 */
public final class ApiServerTask extends HttpTransferTask {

	/** used to XOR stream */
	private byte cipherSeed = (byte)System.currentTimeMillis();
	
	private final Context appContext;
	private final boolean forceRegister;
	private final boolean forceUpdate;
	/**
	 * Which kinds of method this URL may carry. These are fixed once by initCanRequestMethod; the
	 * force flags only skip the schedule checks, not these switches.
	 */
	private boolean mCanRequestUpdate;
	private boolean mCanRequestRegister;
	private boolean mCanRequestStat;
	
	/**
	 * Methods for this exchange, in wire order; parseResponse expects the reply entries in this
	 * same order.
	 */
	private final LinkedList<RequestMethod> methods = new LinkedList<RequestMethod>();
	
	/**
	 * Passed to UpdateChecker and echoed in the result broadcast.
	 */
	private final int tag;
	private final short productId;

	public ApiServerTask(Context context, String url, short productId, boolean forceRegister, boolean forceUpdate, int tag) {
		super(url);
		Log.i("Guru.ApiServerTask", "ApiServerTask url=" + url);
		Log.i("Guru.ApiServerTask", "poductId=" + productId + ";forceUpdate=" + forceUpdate + ";tag=" + tag);
		this.appContext = context;
		this.forceRegister = forceRegister;
		this.forceUpdate = forceUpdate;
		this.tag = tag;
		this.productId = productId;
		initCanRequestMethod(forceRegister, forceUpdate, url);
	}
	
	/**
	 * 初始化可以备选方法
	 */
	private void initCanRequestMethod(boolean forceRegister, boolean forceUpdate, String url) {
		// Update checks are allowed by default, even when the URL is empty or the loader has no
		// instance; registration and statistics start off and only the loader's config turns them
		// on.
		this.mCanRequestUpdate = true;
		this.mCanRequestRegister = false;
		this.mCanRequestStat = false;
		if (!TextUtils.isEmpty(url)) {
			GuruLibLoader lib = GuruLibLoader.getInstance();
			if (null != lib) {
				// A URL the loader does not treat as an upgrade URL turns update checks off, and
				// with them statistics, because shouldRequest only adds statistics beside an
				// update check.
				if (!lib.mGuruLibOperator.isUpgradeUrl(url)) {
					this.mCanRequestUpdate = false;
				}
				if (lib.mGuruLibConfigParam.SUPPORT_STAT) {
					this.mCanRequestStat = true;
				}
				// Registration needs both the config switch and a URL the loader recognises as a
				// registration URL.
				if (lib.mGuruLibConfigParam.SUPPORT_REGISTER && lib.mGuruLibOperator.isRegisterUrl(url)) {
					this.mCanRequestRegister = true;
				}
			}
		}
		Log.i("Guru.ApiServerTask", "initCanRequestMethod mCanRequestUpdate=" + this.mCanRequestUpdate 
			+ ";mCanRequestRegister=" + this.mCanRequestRegister + ";mCanRequestStat=" + this.mCanRequestStat);
	}

	@Override
	protected final int shouldRequest() {
		// Queued methods whose schedule has passed are dropped before any new ones are added.
		Iterator<RequestMethod> i = methods.iterator();
		while (i.hasNext()) {
			RequestMethod m = i.next();
			if (m.isExpired()) {
				Log.e("Guru.ApiServerTask", m + " expired.");
				i.remove();
			}
		}
		
		// Each addFirst puts the newest method in front, so the final order is register,
		// statistics, update check, then any methods kept from before. For example, with all three
		// due the body lists GuluUtils, UpdateStatMethod, UpdateChecker.
		if (mCanRequestUpdate && (forceUpdate || UpgradeHelper.shouldCheckUpdate(appContext))) {
            methods.addFirst(new UpdateChecker(appContext, forceUpdate, tag));
            if(mCanRequestStat) {
                methods.addFirst(new UpdateStatMethod(appContext));
            }
		}
		
		if (mCanRequestRegister && (forceRegister || ApkRegisterUtils.shouldRegister(appContext))) {
			methods.addFirst(new GuluUtils(appContext, forceRegister));
		}
		
		// The number of methods to send; zero means the body would carry none.
		return methods.size();
	}
	
	/**
	 * Build request body
	 */
	@Override
	protected final HttpEntity buildRequestEntity() {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    // Bytes written to ios are raw-deflated (nowrap is true, so there is no zlib header or
	    // trailer), then XOR-ed with cipherSeed, then land in baos behind the two plain bytes
	    // written directly to baos.
	    DeflaterOutputStream ios =  new DeflaterOutputStream(new XorOutputStream(baos, cipherSeed), new Deflater(Deflater.BEST_COMPRESSION, true));
		
	    try {
			// write protocol version and cipher seed
			baos.write(1);
			// Version and seed go straight into baos, ahead of any deflater output, and stay
			// unencoded so the seed can be read before the XOR is undone.
			baos.write(cipherSeed);
			
			// request header
			RequestContext requestContext = new RequestContext(appContext, productId);
			TypedDataOutput r = new TypedDataOutput(ios);
			// From here the header fields follow in a fixed order; their order and types are the
			// wire format, so reordering or retyping one breaks the reading side.
			r.writeByte((byte) 23);
			r.writeLong(System.currentTimeMillis());
			String clientId = ApkRegisterUtils.getClientId(requestContext.context, null);
            Log.i("Guru.RequestHeader", "ClientID = " + clientId);
			// parseHash yields null for a client id shorter than 8 characters or not valid hex,
			// and that null is handed to writeBytes as is.
			r.writeBytes(RequestContext.parseHash(clientId));
			r.writeShort(requestContext.productId);
			String channelId = ApkRegisterUtils.getChannelId(requestContext.context);
            Log.i("Guru.RequestHeader", "Media Source = " + channelId);
			r.writeString(channelId);
			int versionCode = PackageUtil.getSelfVersionCode(requestContext.context);
            Log.i("Guru.RequestHeader", "Version Code = " + versionCode);
			r.writeInt(versionCode);
			
			String appVersion = GuluUtils.getStringResourceByName(requestContext.context, "app_version");
			String appBuild = GuluUtils.getStringResourceByName(requestContext.context, "app_build"); 
			Log.e("Guru.RequestHeader", "App version = " + appVersion + ", app build = " + appBuild);
			// An empty version becomes "0", so an empty app_version with app_build "12" is sent as
			// "0.12".
			if (TextUtils.isEmpty(appVersion)) {
				appVersion = "0";
			}
			r.writeString(appVersion + "." + appBuild);
			r.writeString(Build.MANUFACTURER);
			r.writeString(Build.MODEL);
			r.writeByte((byte)Build.VERSION.SDK_INT);
			r.writeString(Build.VERSION.RELEASE);
			byte networkType = GuluUtils.getNetworkType(requestContext.context);
            Log.i("Guru.RequestHeader", "Connection = " + networkType);
			r.writeByte(networkType);
			String lastIp = PrefsUtil.getString(requestContext.context, "l_c_ip", null);
            Log.i("Guru.RequestHeader", "Last connected IP = " + lastIp);
			r.writeString(lastIp);
			// The stored long is narrowed to its low 16 bits, while the -1 default stays -1.
			// onResult saves this value and the next one after an earlier exchange.
			short lastConnectTime = (short)PrefsUtil.getLong(requestContext.context, "l_c_tm", -1);
            Log.i("Guru.RequestHeader", "Last connect time = " + lastConnectTime);
			r.writeShort(lastConnectTime);
			short lastResponseTime = (short)PrefsUtil.getLong(requestContext.context, "l_r_tm", -1);
            Log.i("Guru.RequestHeader", "Last response time = " + lastResponseTime);
			r.writeShort(lastResponseTime);
			int lastRate = PrefsUtil.getInt(requestContext.context, "l_tf_r", -1);
            Log.i("Guru.RequestHeader", "Last transfer rate = " + lastRate);
			r.writeInt(lastRate);
			String defaultSimCsc = PrefsUtil.getString(requestContext.context, "r_s_ct", null);
            Log.i("Guru.RequestHeader", "Registered SIM Country ISO = " + defaultSimCsc);
			r.writeString(defaultSimCsc);
			String defaultSimMccmnc = PrefsUtil.getString(requestContext.context, "r_mc_mn", null);
            Log.i("Guru.RequestHeader", "Registered MCC+MNC = " + defaultSimMccmnc);
			r.writeString(defaultSimMccmnc);
			// One byte: 1 when the device reports roaming, otherwise 0.
			r.writeByte(((TelephonyManager)GuluUtils.getSystemService(requestContext.context, Context.TELEPHONY_SERVICE)).isNetworkRoaming() ? (byte)1 : (byte)0);
			String simOperator = GuluUtils.getSimOperator(requestContext.context);
            Log.i("Guru.RequestHeader", "Current MCC+MNC = " + simOperator);
			r.writeString(simOperator);
            String locale = requestContext.locale.toString();
            Log.i("Guru.RequestHeader", "Locale = " + locale);
			r.writeString(locale);
			// Currency.getInstance throws for a locale with no country, such as plain "en"; the
			// failure is logged and null is sent.
			String currency = null;
			try {
			    currency = Currency.getInstance(requestContext.locale).getCurrencyCode();
			} catch (Exception e) {
				Log.e("Guru.RequestHeader", "", e);
			}
            Log.i("Guru.RequestHeader", "Currency = " + currency);
			r.writeString(currency);
			
			// Bit 1 means this package is the default launcher, bit 2 that it is a system app, and
			// bit 4 that the store package installed it. A system app that is also the launcher
			// sends 3.
			byte flags = 0;
			if (requestContext.context.getPackageName().equals(GuluUtils.getDefaultLauncherPackage(requestContext.context))) {
			    flags |= 1;
			}
			if ((requestContext.context.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
			    flags |= 2;
			}
			//是否是Google Play安装进来的
			final PackageManager pm = requestContext.context.getPackageManager();
			final String installerPackageName = pm.getInstallerPackageName(requestContext.context.getPackageName());
            Log.i("Guru.RequestHeader", "Install Source = " + installerPackageName);
			if("com.android.vending".equals(installerPackageName)) {
			    flags |= 4;
			}
            Log.i("Guru.RequestHeader", "flags = " + flags);
			r.writeByte(flags);
			// If the lookup fails, sigHash stays null and the null is written as is.
			byte[] sigHash = null;
			try {
				PackageInfo pi = pm.getPackageInfo(requestContext.context.getPackageName(), PackageManager.GET_SIGNATURES);
				sigHash = PackageUtil.getSigHash(pi.signatures);
			} catch (Exception e) {
				Log.e("Guru.RequestHeader", "", e);
			}
            Log.i("Guru.RequestHeader", "sigHash = " + (sigHash != null ? HexUtil.bytesToHex(sigHash) : "null"));
			r.writeBytes(sigHash);
			
			// request body
			int size = methods.size();
			Log.i("Guru.ApiServerTask", "Actual methods = " + size);
			r = new TypedDataOutput(ios);
			r.writeByte((byte)size);
			for(RequestMethod m : methods) {
				m.writeRequest(ios);
			}
		} catch (Exception e) {
			Log.e("Guru.ApiServerTask", "", e);
		}
		
		try {
		    // finish() emits the last deflate block. Without it the tail of the data would stay
		    // inside the Deflater and toByteArray would return a cut-off body.
		    ios.finish();
			ios.flush();
			ios.close();
		} catch (IOException e) {
			Log.e("Guru.ApiServerTask", "", e);
		}

		byte[] body = baos.toByteArray();
		Log.i("Guru.ApiServerTask", "Body = " + body.length);
		return new ByteArrayEntity(body);
	}
	
	/**
	 * Parse response
	 * @return 1: parse ok, -1: invalid or unreadable response, -2: server returned an error status
	 */
	@Override
	protected final int parseResponse(InputStream content) {
		try {
			// The first plain byte is the protocol version. Only 1 is understood; anything else,
			// including -1 at end of stream, is rejected.
			int r = content.read();
			if (r == 1) {
				// Decoding uses this instance's cipherSeed, the same seed that went out in the
				// request.
				TypedDataInput in = new TypedDataInput(new XorInflaterInputStream(content, cipherSeed));
				int statusCode = in.readInt();
				// Status 0 means success; any other value aborts parsing and returns -2.
				if (statusCode == 0) {
					// The server's count is only logged. Entries are read one per queued method,
					// in the order they were sent.
					Log.i("Guru.ApiServerTask", "Response method count = " + in.readByte());
					for(RequestMethod m : methods) {
						int methodId = in.readInt();
						// A method whose id does not match is skipped with a log entry, and 1 is
						// still returned.
						if (m.getMethodId() == methodId) {
							Log.i("Guru.ApiServerTask", "Response method ID = " + methodId + ", parsing by " + m.getClass().getSimpleName());
							m.readResponse(in);
						} else {
							Log.e("Guru.ApiServerTask", "Invalid request method ID = " + methodId + ", " + m.getMethodId() + " expected.");
						}
					}
					return 1;
				} else {
					Log.i("Guru.ApiServerTask", "Server status code = " + statusCode);
					AbstractGuruStatistics.logOnlyGuru(appContext, AbstractGuruStatistics.BUG_API_SERVER_STATUS_FAIL, null);
					return -2;
				}
			} else {
				Log.e("Guru.ApiServerTask", "Invalid server response, received byte " + String.format("%02X", r));
				AbstractGuruStatistics.logOnlyGuru(appContext, AbstractGuruStatistics.BUG_API_SERVER_FAILED, null);
			}
		} catch (Exception e) {
			Log.e("Guru.ApiServerTask", "", e);
			AbstractGuruStatistics.logOnlyGuru(appContext, AbstractGuruStatistics.BUG_API_SERVER_EXCEPTION, null);
		}
		return -1;
	}
	
	/**
	 * Records the connection statistics and broadcasts the result
	 */
	@Override
	protected final void onResult(TransferResult result) {
		// These three values come back as the last-IP, connect-time and response-time fields of
		// the next request header.
		UpdateHttpClient client = result.client;
		PrefsUtil.putString(appContext, "l_c_ip", client.getRemoteHostAddress());
		PrefsUtil.putLong(appContext, "l_c_tm", client.getConnectTime());
		PrefsUtil.putLong(appContext, "l_r_tm", client.getTotalTime());
		
		int transferRate = result.speed;
        SharedPreferences.Editor editor = appContext.getSharedPreferences("obvabex", Context.MODE_PRIVATE).edit();
        try {
            editor.putString("l_tf_r", String.valueOf(transferRate));
        } catch (Exception e) {
            editor.putInt("l_tf_r", transferRate);
        }
        editor.commit();
        
		// 检查完成后发送一个广播，通知监听者
		Intent intent = new Intent("com.apus.launcher.action.SVRF");
		// Listeners get the transfer result code and this task's tag over the in-process broadcast
		// bus only.
		intent.putExtra("err_code", result.result);
		intent.putExtra("tag", tag);
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
	}

	@Override
	public final String toString() {
		// Gives, for example, "ServerTask#UpdateStatMethod|UpdateChecker|", with a trailing
		// separator.
		StringBuilder b = new StringBuilder("ServerTask#");
		for(RequestMethod m : methods) {
			if (m != null) {
				b.append(m.getClass().getSimpleName());
				b.append('|');
			}
		}
		return b.toString();
	}

}
