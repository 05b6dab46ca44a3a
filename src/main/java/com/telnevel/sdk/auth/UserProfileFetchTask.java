/*
 * AsyncTask that takes one profile. Its token is refreshed over the network in doInBackground, off
 * the main thread. onPostExecute, on the main thread, stores the result as the current user and
 * then calls the listener. Set the listener before execute.
 */
package com.telnevel.sdk.auth;

import android.os.AsyncTask;

import com.telnevel.sdk.UserProfile;

public final class UserProfileFetchTask extends AsyncTask<UserProfile, Void, UserProfile> {


  public interface ProfileCompleteListener {
	void onUserProfileComplete(UserProfile profile);    
  }
  
  private static String TAG = "TelneVelSdk-FetchUserTokenTask";
  private ProfileCompleteListener listener = null;
  
  @Override
  protected final UserProfile doInBackground(UserProfile... userProfileArray) {
	  // Only the first profile is used. An empty array throws ArrayIndexOutOfBoundsException.
	  UserProfile userProfile = userProfileArray[0];
	  userProfile = refreshProfileToken(userProfile);
	  return userProfile;
  }

  @Override
  protected final void onPostExecute(UserProfile userProfile) {
	    
	  // The user is stored before the listener runs. Both listeners then store it again.
	  AuthManager.setCurrentUser(userProfile);
	  if (listener != null) {
	      listener.onUserProfileComplete(userProfile);
	  }
  }
	  
  public final void setListener(ProfileCompleteListener listener) {
    this.listener = listener;
  }
  
  private static UserProfile refreshProfileToken(UserProfile userProfile) {
	    return UserProfileHelper.refreshProfileToken(userProfile);
	  }

	  private void notifyComplete(UserProfile userProfile) {
	    AuthManager.setCurrentUser(userProfile);
	    
	    if (listener != null) 
	      listener.onUserProfileComplete(userProfile);
	    
	  }

}
