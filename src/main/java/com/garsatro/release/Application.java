package com.garsatro.release;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.models.AnalyticsTracker;
import com.garsatro.apdk.networking.GarsaTroSession;
import com.melvaro.ebola.R;

public class Application extends com.garsatro.apdk.Application {

  @Override
  public void onCreate() {
    super.onCreate();
    
    //Compiled version of APDK config.
    APDK apdk = APDK.getInstance();
    // The same account_id resource is passed to storeCredentials below, so the compiled account
    // and the stored credentials always name one account.
    apdk.setCompiledAccountId(getString(R.string.account_id));
    apdk.setCompiledProjectId(getString(R.string.app_id));
    apdk.setReleased(true);

    //Store release credentials for the compiled account.
    GarsaTroSession session = GarsaTroSession.getInstance();
    // Runs after the compiled ids are set, so the session belongs to the compiled account.
    session.storeCredentials("release@studio.example","", getString(R.string.account_id), false, null);
    
    //Bugsnag and New Relic keys for analytics
    AnalyticsTracker tracker = AnalyticsTracker.getInstance(this);
    tracker.setBugsnag(getString(R.string.bugsnag_token));
    tracker.setNewRelic(getString(R.string.new_relic_token));
  }
}
