/*
 * Identifies one download by url, local path and tag, and carries the network mask it may run on
 * plus mutable progress state. compareTo and equals supply the identity that DownloadFileManager's
 * skip-list set uses to spot duplicates. isNetworkAllowed checks a mask against the type reported
 * by GuluUtils.getNetworkType.
 */
package unnamed;

import android.content.Context;

/**
 * Implements raw Comparable, so compareTo casts its argument and throws ClassCastException for
 * anything that is not a DownloadInfo.
 */
public final class DownloadInfo implements Comparable {

	public final String url;
	public final String localPath;
	public final Object tag;
	public final int checkNet;
	public long downloadedSize = 0;
	private int downloadedFlags = 0;

    @Override
	public final int  compareTo(Object another) {
		DownloadInfo o = (DownloadInfo) another;
		// Equal objects give 0; otherwise the order is the string order of url|localPath|tag. For
		// example "a|/x|1" sorts before "a|/x|2". Null fields print as "null", so they sort
		// without throwing.
		return equals(o) ? 0 : (url + '|' + localPath + '|' + tag).compareTo(o.url + '|' + o.localPath + '|' + o.tag);
	}

	public DownloadInfo(String url, String localPath, Object tag, int checkNet) {
		this.url = url;
		this.localPath = localPath;
		this.tag = tag;
		this.checkNet = checkNet;
	}

	public final void markDownloaded(int flags) {
		// Sets bit 0x01, the only bit isDownloaded reads.
		downloadedFlags |= 0x01;
	}

	public final boolean isDownloaded() {
		return (downloadedFlags & 0x01) != 0;
	}

	/**
	 * Mask bits: 1 allows type 9, 2 allows type 1, and 4 allows types 2 and 3. Any other type is
	 * refused unless the mask is exactly 7, which skips the switch. Example: mask 6 on type 2
	 * gives 6 & 4 = 4, allowed; on type 9 it gives 6 & 1 = 0, refused.
	 */
	public static boolean isNetworkAllowed(Context context, int checkNet) {
	    boolean allowed = true;
	    // 7 allows any network type
	    if (checkNet != 7) {
	        switch (GuluUtils.getNetworkType(context)) {
	        case 1:
	            if ((checkNet & 2) != 2) {
	                allowed = false;
	            }
	            break;

	        case 2:
	        case 3:
	            if ((checkNet & 4) != 4) {
	                allowed = false;
	            }
	            break;

	        case 9:
	            if ((checkNet & 1) != 1) {
	                allowed = false;
	            }
	            break;

	        default:
	            allowed = false;
	            break;
	        }
	    }

	    return allowed;
	}

	@Override
	public final String toString() {
		return new StringBuilder(super.toString()).append("{")
		        .append("url:").append(url)
		        .append(", ").append("localPath:").append(localPath)
		        .append(", ").append("tag:").append(tag)
		        .append(", ").append("checkNet:").append(checkNet)
		        .append(",").append("downloadedSize:").append(downloadedSize)
		        .append(",").append("downloadedFlag:").append(downloadedFlags).append("}")
		        .toString();
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if ((obj == null) || (getClass() != obj.getClass())) {
			return false;
		}

		DownloadInfo other = (DownloadInfo)obj;

		// A null field matches only another null. These early returns leave the final expression
		// to call equals only on non-null pairs.
		if (((url == null) || (other.url == null)) && (url != other.url)) {
			return false;
		}

		if (((localPath == null) || (other.localPath == null)) && (localPath != other.localPath)) {
			return false;
		}

		if (((tag == null) || (other.tag == null)) && (tag != other.tag)) {
			return false;
		}

		return ((url == null) || (other.url == null) || url.equals(other.url))
			&& ((localPath == null) || (other.localPath == null) ||localPath.equals(other.localPath))
			&& ((tag == null) || (other.tag == null) || tag.equals(other.tag));
	}
}
