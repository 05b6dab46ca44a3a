/*
 * Loads a properties file once at construction and serves lookups from the loaded set. It reads
 * the app's private copy when that copy's version is not older than the bundled asset's, and
 * otherwise reads the asset. A load failure is logged and leaves the set empty or partly filled,
 * so getters fall back to null or the default.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.obvabex.common.utils.Libs;

public class PropertiesLoader {
	
	// 属性配置文件
	private Properties mProperties = new Properties();

	public PropertiesLoader(final Context context, final String fileName) {
		InputStream in = null;
		try {
            // 读取配置信息..
		    final File file = context.getFileStreamPath(fileName);
		    final String sigFilePath = file.getAbsolutePath();
			final int localVersion = GuluUtils.readSigFileVersion(sigFilePath, false);
			final int assetVersion = GuluUtils.readAssetVersion(context, fileName);
			if (localVersion >= assetVersion) {  // 缓存中的文件不比资产中的旧，就使用缓存文件
			    in = new FileInputStream(sigFilePath);
			} else {
                in = context.getAssets().open(fileName);
			}
            // On failure the stream is still closed in the finally block.
            mProperties.load(in);
        } catch (Exception ex) {
            Log.e("Guru.PropertiesLoader", "", ex);
        } finally {
			Libs.closeIO(in);
		}
	}
	
	public final String getString(final String key) {
		// Returns null for a missing key.
		return mProperties.getProperty(key);
	}

	public final int getInt(final String key, final int defValue) {
		// A missing or unparsable key returns defValue.
		int value = defValue;
		try {
			value = Integer.parseInt(mProperties.getProperty(key, String.valueOf(defValue)));
		} catch (final Exception ignore) {
		}
		return value;
	}
}
