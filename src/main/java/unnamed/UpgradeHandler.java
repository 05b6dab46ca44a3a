/*
 * Sends each work-thread message to the GuruLibOperator callback that matches its what code,
 * running it on the looper given at construction; codes other than 201 to 205 are ignored.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.ralvitix.core.GuruLibOperator;

public final class UpgradeHandler extends Handler {
   private GuruLibOperator operator;

   public UpgradeHandler(GuruLibOperator operator, Looper looper) {
      super(looper);
      this.operator = operator;
   }

   @Override
   public final void handleMessage(Message message) {
      switch(message.what) {
         // UpgradeChecker sends this once a new version has been processed and any image it needs
         // is cached.
         case 201:
            this.operator.onExecuteUpgradeCloudResult();
            break;
         case 202:
            this.operator.onParseUpgradeCloudResult(message);
            break;
         case 203:
            this.operator.onScreenOnBackground();
            break;
         case 204:
            this.operator.onScreenOffBackground();
            break;
         case 205:
            this.operator.onStartOperatorAsyncInit();
     }

   }
}
