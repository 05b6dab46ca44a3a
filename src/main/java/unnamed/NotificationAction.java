/*
 * Carries the title and PendingIntent of a single notification action in public mutable fields.
 */
package unnamed;

import android.app.PendingIntent;

public final class NotificationAction {
   public CharSequence title;
   public int actionId = 0;
   public PendingIntent intent;

   public NotificationAction(int id, CharSequence title, PendingIntent intent) {
      this.title = title;
      this.intent = intent;
   }
}
