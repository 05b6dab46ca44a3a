/*
 * Carries the context, the product id and the default locale captured at construction into header
 * building, and turns a hex client id into bytes.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

/**
 * 请求上下文
 */
public final class RequestContext {
	
	final Context context;
	public final Locale locale;
	final short productId;

	public RequestContext(Context context, short productId) {
		this.locale = Locale.getDefault();
		this.context = context;
		this.productId = productId;
	}
	
	static byte[] parseHash(String clientId) {
		byte[] hashBytes = null;
		// Ids under 8 characters, or ones that are not hex, give null.
		if (!TextUtils.isEmpty(clientId) && clientId.length() >= 8) {
			try {
				hashBytes = HexUtil.hexToBytes(clientId);
			} catch (Exception e) {

			}
		}
		return hashBytes;
	}
}
