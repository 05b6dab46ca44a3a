/*
 * Sends a deferred or forced new-version event to every registered listener, then clears the
 * pending flag that UpgradeChecker.showUpgradeNotice sets when it finds no listener.
 */
package unnamed;

import android.util.Log;

import java.util.Iterator;

public final class NotifyNewVersionTask implements Runnable {
   private UpgradeChecker checker;

   public NotifyNewVersionTask(UpgradeChecker checker) {
      this.checker = checker;
   }

   @Override
   public final void run() {
      Iterator<UpdateListener> iterator = this.checker.callbacks.iterator();

      while (iterator.hasNext()) {
         UpdateListener listener = iterator.next();
         if (this.checker.pendingDelayShow || this.checker.upgradeInfo.isForced()) {
            listener.onNewVersion(this.checker.upgradeInfo, false);
         }

         if (this.checker.upgradeInfo != null) {
            Log.d("Guru.upgrade", "notify new version. " + this.checker.upgradeInfo.hasNewVersion());
         }
      }

      // Cleared even when the list was empty, so a later run passes on only forced updates unless
      // the flag is set again.
      this.checker.pendingDelayShow = false;
   }
}
