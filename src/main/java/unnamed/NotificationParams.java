/*
 * Plain mutable holder for the values that build one notification, set to auto-cancel and not
 * ongoing by default; toString lists the fields for logging.
 */
package unnamed;

import android.app.PendingIntent;
import android.graphics.Bitmap;

public final class NotificationParams {
   public int notifyId;
   public Bitmap bigPicture;
   public String bigTitle;
   public String bigSummary;
   public int smallIconResId;
   public Bitmap largeIcon;
   public String ticker;
   public String contentInfo;
   public String normalTitle;
   public String normalSummary;
   public boolean autoCancel = true;
   public boolean ongoing = false;
   /**
    * Both intents stay null until a caller assigns them.
    */
   public PendingIntent clickIntent = null;
   public PendingIntent dismissIntent = null;

   @Override
   public final String toString() {
      // Starts from Object.toString, so the text begins with the class name and identity hash,
      // then lists the fields in braces.
      StringBuilder builder = new StringBuilder(super.toString());
      builder = builder.append("{notifyId:").append(this.notifyId).append(", bigPic:").append(this.bigPicture).append(", bigTitle:").append(this.bigTitle).append(", bigSummary:");
      builder.append(this.bigSummary).append(", smallIconResId:").append(this.smallIconResId).append(", largeIcon:").append(this.largeIcon).append(", ticker:");
      builder = builder.append(this.ticker).append(", contentInfo:").append((String) null).append(", normalTitle:").append(this.normalTitle).append(", normalSummary:");
      builder.append(this.normalSummary).append(", isAutoCancel:").append(this.autoCancel).append(", onClickintent:").append(this.clickIntent).append("}");
      return builder.toString();
   }
}
