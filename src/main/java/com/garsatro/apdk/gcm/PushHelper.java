/*
 * Registers the device for push in two steps. InitializeGCMTask first obtains a registration id
 * off the main thread. Its completion callback then sends that id to the server through
 * GarsaTroAPI, together with the package name, the project, and release and sandbox flags. Success
 * is only logged, and failures are turned into a message by NetworkErrorListener and logged.
 * Nothing is returned to the caller, so the registration outcome is visible only in the log.
 */
package com.garsatro.apdk.gcm;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.garsatro.apdk.APDK;
import com.garsatro.apdk.Application;
import com.garsatro.apdk.interfaces.AsyncTaskCompleteListener;
import com.garsatro.apdk.interfaces.NetworkErrorProcessingCompleteListener;
import com.garsatro.apdk.listeners.NetworkErrorListener;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.GCMRegistrationResponse;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.apdk.tasks.InitializeGCMTask;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

public class PushHelper {

    private static final String TAG = PushHelper.class.getSimpleName();

    /**
     * The project is read only when the task completes, so its released state at that moment is
     * what the server receives.
     */
    public static void RegisterPush(final Application application, final GarsaTroProject app){
        Context context = application.getApplicationContext();
        InitializeGCMTask gcmTask = new InitializeGCMTask(context, new AsyncTaskCompleteListener<String>(){
            @Override
            public void onTaskComplete(String regId){
                // The server takes both flags as ints: a released project sends 1. A previewer
                // build sends sandbox 0, and any other build sends 1.
                int isReleased = app.isReleased() ? 1 : 0;
                int sandboxMode = APDK.getInstance().isCompiledAsPreviewer() ? 0 : 1;
                GarsaTroAPI api = GarsaTroAPI.getInstance();

                api.registerGCMIdWithServer(application.getPackageName(), app, regId, isReleased, sandboxMode,
                    new Response.Listener<GCMRegistrationResponse>() {
                        @Override
                        public void onResponse(GCMRegistrationResponse response) {
                          Log.v(TAG, "App push registered " + regId);
                        }
                      },
                      new NetworkErrorListener(context, new NetworkErrorProcessingCompleteListener<String>() {
                          @Override
                          public void onProcessingComplete(String error)
                          {
                            // The message may be null, which Log refuses.
                            Log.e(TAG, String.valueOf(error));
                          }
                      }));
            }
        });
        // Execution is routed through New Relic's instrumentation
        Context[] contexts = new Context[0];
        // The empty array means the task gets no arguments.
        AsyncTaskInstrumentation.execute(gcmTask, contexts);
    }

}
