/*
 * Turns a parsed upgrade reply into results the user sees, and keeps the request state it shares
 * with CheckUpdateTask and NotifyNewVersionTask. onUpgradeMessage parses the message's Intent into
 * the shared UpgradeInfo and then does one of three things: it stops on a parse failure, reports
 * that no update is needed, or announces a new version, caches its image and sends message 201 to
 * the work handler. Listener calls and toasts are posted to the UI handler. showUpgradeNotice
 * shows the dialog through the listeners, or defers it when there are none, and may also show the
 * notification bar.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.ralvitix.core.GuruLibOperator;
import org.ralvitix.openapi.AbstractGuruStatistics;

public final class UpgradeChecker {
   /**
    * Shares the operator's list, so listeners registered there are seen here.
    */
   final List<UpdateListener> callbacks;
   public Context context;
   /**
    * Set when a dialog notice finds no listener; NotifyNewVersionTask delivers the notice later
    * and clears the flag.
    */
   boolean pendingDelayShow = false;
   /**
    * Compared with the tag of each parsed reply to tell whether that reply answers the latest
    * request; CheckUpdateTask replaces it for each check.
    */
   public int requestId = (int) (System.currentTimeMillis() & 65535);
   public boolean checkInProgress = false;
   public final UpgradeInfo upgradeInfo;
   public final GuruLibOperator operator;
   public final Handler uiHandler;
   public final UpgradeHandler workHandler;

   public UpgradeChecker(GuruLibOperator operator, UpgradeInfo upgradeInfo) {
      this.operator = operator;
      this.upgradeInfo = upgradeInfo;
      this.uiHandler = operator.mUiHandler;
      this.workHandler = operator.mWorkHandler;
      this.context = operator.mContext;
      this.callbacks = operator.mCallbackList;
   }

   public final void onUpgradeMessage(Message message) {
      try {
         String imageUrl = null;
         // Messages whose obj is not an Intent are ignored.
         if (message.obj != null && message.obj instanceof Intent) {
            Intent intent = (Intent) message.obj;
            // If parsing fails, the message is dropped and nothing is saved.
            if (!this.upgradeInfo.parseIntent(intent)) {
               Log.e("Guru.upgrade", "[update] 更新的数据解析失败，终止");
            } else if (!this.upgradeInfo.isValidType) {
               Log.d("Guru.upgrade", "[update] no update found. tag: " + this.upgradeInfo.tag);
               // Only a reply that carries the current request id shows the no-upgrade toast;
               // other replies stay silent.
               if (this.requestId == this.upgradeInfo.tag) {
                  this.uiHandler.post(new Runnable() {
                     @Override
                     public final void run() {
                        ToastUtils.showToast(UpgradeChecker.this.context, UpgradeChecker.this.upgradeInfo.update_check_no_upgrade);
                     }
                  });
               }

               this.upgradeInfo.clearSavedVersion();
               this.uiHandler.post(new Runnable() {
                  @Override
                  public final void run() {
                     Log.d("Guru.upgrade", "[update] New Version! Mark update icon");
                     // Removes the notification posted under id 1609, if there is one, then tells
                     // each listener that no update is needed.
                     GuluUtils.cancelNotification(UpgradeChecker.this.context, 1609);
                     Iterator<UpdateListener> iterator = UpgradeChecker.this.callbacks.iterator();

                     while (iterator.hasNext()) {
                        iterator.next().onNoNeedUpdate(UpgradeChecker.this.upgradeInfo);
                     }

                  }
               });
            } else {
               if (this.operator.mGuruLibConfigParam.SUPPORT_APK_CHANNEL) {
                  UpgradeHelper.handleApkChannel(this.context, this.upgradeInfo, this.operator);
               }

               // A reply that does not match the current request and whose token check passes
               // counts as a repeat and is dropped; tag 100 with requestId 200 stops here when
               // checkToken is true, and goes on when it is false.
               if (this.requestId != this.upgradeInfo.tag && this.upgradeInfo.checkToken()) {
                  Log.e("Guru.upgrade", "[update] [checkRepeatUpdate] repeat update notify, cancel! ");
               } else {
                  // Only a matching reply whose token check fails logs the manual-receive
                  // statistic; a matching reply with a passing token goes on without it.
                  if (this.requestId == this.upgradeInfo.tag && !this.upgradeInfo.checkToken()) {
                     Log.e("Guru.upgrade", "手动更新，收到广播打点");
                     AbstractGuruStatistics.logOnlyGuru(this.context, AbstractGuruStatistics.FUNC_ONRECEIVE_UPGRADE_BROADCAST_BY_MANUAL, null);
                  }

                  // Listeners always get false as the second argument here, and for DIALOG the
                  // 1609 notification is removed first.
                  this.uiHandler.post(new Runnable() {
                     @Override
                     public final void run() {
                        Log.d("Guru.upgrade", "[update] New Version! Mark update icon");
                        if (UpgradeChecker.this.upgradeInfo.type == UpgradeInfo.UpgradeType.DIALOG) {
                           GuluUtils.cancelNotification(UpgradeChecker.this.context, 1609);
                        }

                        Iterator<UpdateListener> iterator = UpgradeChecker.this.callbacks.iterator();

                        while (iterator.hasNext()) {
                           iterator.next().onNewVersion(UpgradeChecker.this.upgradeInfo, false);
                        }

                     }
                  });
                  // When a notification is needed, the image is chosen by type, and 201 is sent
                  // only once that image is found readable; with no image URL or a failed
                  // download, nothing is sent from here.
                  if (this.upgradeInfo.needsNotification()) {
                     if (this.upgradeInfo.type == UpgradeInfo.UpgradeType.DIALOG) {
                        imageUrl = this.upgradeInfo.dialogImagePath;
                     } else if (this.upgradeInfo.type == UpgradeInfo.UpgradeType.NOTIFICATION) {
                        imageUrl = this.upgradeInfo.notifyImagePath;
                     }

                     if (imageUrl != null) {
                        Log.i("Guru.upgrade", "[update] 需要下载图片: " + imageUrl);
                        File file = DownloadFileManager.downloadFile(this.context, imageUrl, this.operator.mGuruLibConfigParam.EXTERNAL_CACHE_DIR, this.upgradeInfo.downloadTag, this.operator, 7);
                        if (file != null && file.canRead()) {
                           this.upgradeInfo.imagePath = file.getAbsolutePath();
                           Log.i("Guru.upgrade", "[update] 已匹配到本地缓存：" + this.upgradeInfo.imagePath);
                           this.workHandler.removeMessages(201);
                           this.workHandler.sendEmptyMessage(201);
                        } else {
                           Log.w("Guru.upgrade", "[update] 未匹配到本地缓存，尝试下载");
                        }
                     }
                  } else {
                     this.workHandler.removeMessages(201);
                     this.workHandler.sendEmptyMessage(201);
                  }

                  this.upgradeInfo.save();
               }
            }
         }
      } catch (Exception e) {
         Log.i("Guru.upgrade", "[update] err", e);
      }

   }

   public final void showUpgradeNotice() {
      if (this.upgradeInfo.type == UpgradeInfo.UpgradeType.NONE) {
         Log.e("Guru.upgrade", "[update] NotifyType.NONE");
      } else {
         if (this.upgradeInfo.type == UpgradeInfo.UpgradeType.DIALOG) {
            if (this.callbacks.size() > 0) {
               this.pendingDelayShow = false;
               Iterator<UpdateListener> iterator = this.callbacks.iterator();

               while (iterator.hasNext()) {
                  UpdateListener listener = iterator.next();
                  // The second argument is true only when the reply's tag equals the current
                  // request id.
                  listener.onNewVersion(this.upgradeInfo, this.requestId == this.upgradeInfo.tag);
                  Log.w("Guru.upgrade", "[update] 通知展示升级弹窗！");
               }
            } else {
               // With no listener yet, the dialog is deferred and NotifyNewVersionTask delivers
               // it.
               this.pendingDelayShow = true;
               Log.w("Guru.upgrade", "[update] 延时展示升级弹窗！");
            }
         }

         // Checked separately from the dialog branch, so a DIALOG notice can also show the bar
         // when the operator asks for it.
         if (this.upgradeInfo.type == UpgradeInfo.UpgradeType.NOTIFICATION || this.operator.shouldUseUpgradeNotification()) {
            Log.w("Guru.upgrade", "[update] 展示升级通知栏！");
            AbstractGuruStatistics.logOnlyGuru(this.context, AbstractGuruStatistics.FUNC_SHOW_UPGRADE_NOTIFY_COUNT, null);
            UpgradeHelper.showUpgradeNotifyBar(this.context, this.upgradeInfo, true);
         }

      }
   }
}
