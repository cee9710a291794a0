/*
 * Acts as a launch trampoline. It opens ProjectActivity with the account and project ids read from
 * the APDK singleton, marked as released and with analytics on, and then closes itself. Those ids
 * must already be set, as the Application subclass does at startup.
 */
package com.garsatro.release.activities;

import android.content.Intent;
import android.os.Bundle;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.Constants;
import com.garsatro.apdk.activities.GarsaTroActivity;
import com.garsatro.apdk.activities.ProjectActivity;

public class AppLaunchActivity extends GarsaTroActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    //Set the compiled information into Project Activity.
    Intent projectActivityIntent = new Intent(this, ProjectActivity.class);

    APDK apdk = APDK.getInstance();
    Bundle extras = new Bundle();
    extras.putString(Constants.EXTRA_ACCOUNT_ID, apdk.getCompiledAccountId());
    extras.putString(Constants.EXTRA_PROJECT_ID, apdk.getCompiledProjectId());
    extras.putBoolean(Constants.EXTRA_PROJECT_IS_RELEASED, true);
    
    extras.putBoolean(Constants.EXTRA_ENABLE_ANALYTICS, true);
    projectActivityIntent.putExtras(extras);
    // The same bundle is attached twice, so its values can be read either as top-level extras or
    // under the project-data key.
    projectActivityIntent.putExtra(Constants.EXTRA_PROJECT_DATA, extras);

    //Launch to Project
    startActivity(projectActivityIntent);
    overridePendingTransition(0, 0);
    // With no animation and finish(), this screen is never visible and Back skips it.
    finish();
  }
}
