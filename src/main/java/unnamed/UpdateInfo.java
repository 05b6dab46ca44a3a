/*
 * Describes one file to download and place locally, and fixes its destination from the filename
 * string at construction. An absolute name is used as given. A name starting with a {$var} or
 * {$var(arg)} prefix is placed under the matching storage or app directory, with the rest of the
 * name appended. Anything else is placed under the app's files directory, the only case that sets
 * inFilesDir. md5, sigBytes, size and versionCode are not set by the constructor.
 * UpgradeFileHandler reads md5, versionCode, filename and localFile.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public final class UpdateInfo {

    public final String url, filename;
    public final File localFile;
    public final boolean inFilesDir;
    public byte[] md5, sigBytes;
    private byte updateType;
    public int size, versionCode;
    
    public UpdateInfo(Context context, String srcFilename, byte upType, String srcUrl) {
    	filename = srcFilename;
    	updateType= upType;
        url = srcUrl;
        File internalFile = null;
        if (filename.startsWith("/")) {
            localFile = new File(filename);
            inFilesDir = false;
        } else {
        	String varPrefix = "{$", varSuffix = "}";
            if (filename.startsWith(varPrefix)) {
            	// The } is searched for after the {$ prefix, so a found index is at least 2 and
            	// the > 0 test only rules out -1.
            	int suffixInd = filename.indexOf(varSuffix, varPrefix.length());
            	if (suffixInd > 0) {
            		String varStr = filename.substring(varPrefix.length(), suffixInd);
            		int argsInd = varStr.indexOf('(');
            		// argsInd > 0 requires a non-empty name before '('. Example:
            		// "{$internalFiles(data)}/a.bin" gives varName internalFiles and arg data, and
            		// the file becomes "/a.bin" under context.getDir("data", MODE_PRIVATE).
            		if (argsInd > 0) {
            			if (varStr.endsWith(")")) {
	            			String arg = varStr.substring(argsInd + 1, varStr.length() - 1);
	            			String varName = varStr.substring(0, argsInd);
	            			if (KEY_EXTERNAL_FILES_DIR.equals(varName))
	            				internalFile = new File(context.getExternalFilesDir(arg), filename.substring(suffixInd + 1));
							else if (KEY_FILES_DIR.equals(varName))
	                			internalFile = new File(context.getDir(arg, Context.MODE_PRIVATE), filename.substring(suffixInd + 1));
            			}
            		} else {
            			if (KEY_EXTERNAL_DIR.equals(varStr))
                			internalFile = new File(Environment.getExternalStorageDirectory(), filename.substring(suffixInd + 1));
                		else if (KEY_CACHE_DIR.equals(varStr))
                			internalFile = new File(context.getCacheDir(), filename.substring(suffixInd + 1));
                		else if (KEY_OBB_DIR.equals(varStr))
                			internalFile = new File(context.getObbDir(), filename.substring(suffixInd + 1));
            		}
            	}
            }
            
            // An unknown variable name, a missing } or a missing ) leaves internalFile null. The
            // whole string, prefix included, then becomes a relative name under getFilesDir().
            if (internalFile != null) {
                localFile = internalFile;
                inFilesDir = false;
            } else {
                localFile = new File(context.getFilesDir(), filename);
                inFilesDir = true;
            }
        }
    }
    
    @Override
    public final String toString() {
    	return String.format(Locale.US, "Update type = %d,  url = %s, filename = %s, local = %s, download md5 = %s, size = %d, versionCode = %s", updateType, url, filename,
    			localFile.getAbsolutePath(), md5 != null ? HexUtil.bytesToHex(md5) : "<null>", size, versionCode);
    }
    
    private static final String KEY_EXTERNAL_DIR = "external", KEY_EXTERNAL_FILES_DIR = "externalFiles",
    		KEY_CACHE_DIR = "cache", KEY_FILES_DIR = "internalFiles", KEY_OBB_DIR = "obb";
}
