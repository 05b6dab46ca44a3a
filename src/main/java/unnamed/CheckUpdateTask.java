/*
 * Runs one update check and reports how it ended. It stamps the shared UpgradeChecker with a new
 * request id, asks UpgradeHelper for the check, waits for the result and shows a network-error
 * toast when the result is negative. UpgradeChecker uses that id to recognize replies to this
 * request.
 */
package unnamed;

import android.util.Log;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class CheckUpdateTask implements Runnable {
   final UpgradeChecker checker;

   public CheckUpdateTask(UpgradeChecker checker) {
      this.checker = checker;
   }

   @Override
   public final void run() {
      // Keeps only the low 16 bits of the clock, so the id is in 0..65535; for example 1000000 ms
      // gives 16960.
      this.checker.requestId = (int)(System.currentTimeMillis() & 65535);
      Future<Integer> future = UpgradeHelper.checkUpdate(this.checker.context, this.checker.operator.getUpgradeUrl(), this.checker.requestId, true);
      int result = -1;
      Log.d("Guru.upgrade", "[update] request check update: " + this.checker.requestId);

      try {
         if (future != null) {
            // Waits at most five minutes; a timeout or an interruption goes to the catch below,
            // and the finally clears checkInProgress either way.
            result = future.get(5L, TimeUnit.MINUTES).intValue();
            if (result < 0) {
               this.checker.uiHandler.post(new Runnable() {
                  @Override
                  public final void run() {
                     ToastUtils.showToast(CheckUpdateTask.this.checker.context, CheckUpdateTask.this.checker.context.getString(CheckUpdateTask.this.checker.upgradeInfo.update_network_err));
                  }
               });
            }
         }

         Log.d("Guru.upgrade", "[update] check update task done = " + result);
      } catch (Exception e) {
         Log.e("Guru.upgrade", "[update] err", e);
      } finally {
         this.checker.checkInProgress = false;
      }

   }
}
