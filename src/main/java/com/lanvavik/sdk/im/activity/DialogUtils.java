/*
 * Shows or dismisses a dialog only when its context is not a finishing Activity. Any Throwable is
 * swallowed, so these calls never throw into the caller.
 */
package com.lanvavik.sdk.im.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class DialogUtils {
   public static void showDialog(Dialog dialog){
       if(dialog!=null){
           try{
           Context context=dialog.getContext();
           // Null contexts and non-Activity contexts pass this check; only a finishing Activity
           // blocks the show.
           if(    null==context||!(context instanceof Activity)||!((Activity)context).isFinishing()){
               // Shows only when not already visible, so repeated calls do nothing.
               if(dialog!=null&&!dialog.isShowing()){
                    dialog.show();
               }
           }
           }catch (Throwable tr){

           }
       }
   }

    public static void dismissDialog(Dialog dialog){
        if(dialog!=null){
            try{
                Context context=dialog.getContext();
                // Dismissal is skipped while the owning Activity is finishing.
                if(    null==context||!(context instanceof Activity)||!((Activity)context).isFinishing()){
                    if(dialog!=null&&dialog.isShowing()){
                        dialog.dismiss();
                    }
                }
            }catch (Throwable tr){

            }
        }
    }
}
