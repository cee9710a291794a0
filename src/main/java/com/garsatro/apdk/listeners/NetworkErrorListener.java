/*
 * Volley error handler that maps a failed request to a user-facing message from string resources,
 * logs it and hands it to an optional completion listener. onErrorResponse logs the HTTP status
 * when a response arrived, then handleError picks the message by error type. The stored Context is
 * used only for these resource lookups.
 */
package com.garsatro.apdk.listeners;

import android.content.Context;
import android.util.Log;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.garsatro.apdk.R;
import com.garsatro.apdk.interfaces.NetworkErrorProcessingCompleteListener;

public class NetworkErrorListener implements Response.ErrorListener {
    private static final String TAG = NetworkErrorListener.class.getSimpleName();
    private Context mContext;
    private NetworkErrorProcessingCompleteListener mListener;

    public NetworkErrorListener(Context _context, NetworkErrorProcessingCompleteListener _listener) {
        mContext = _context;
        mListener = _listener;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // networkResponse is null when no response came back, for example on a timeout or with no
        // connection, so the status is logged only when present.
        if (error.networkResponse != null) {
            Log.e(TAG, "Error Response code: " + error.networkResponse.statusCode);
        }
        handleError(error);
    }

    private void handleError(VolleyError error) {
        String errorMessage = null;

        // Checks run in order and the first matching type wins, so NoConnectionError comes before
        // its supertype NetworkError. Other errors fall back to their own message, which may be
        // null.
        if (error instanceof NoConnectionError) {
            errorMessage = mContext.getString(R.string.error_message_no_connection);
        } else if (error instanceof NetworkError) {
            errorMessage = mContext.getString(R.string.error_message_network_error);
        } else if (error instanceof ServerError) {
            errorMessage = mContext.getString(R.string.error_message_server_error);
        } else if (error instanceof ParseError) {
            errorMessage = mContext.getString(R.string.error_message_parse_error);
        } else if (error instanceof TimeoutError) {
            errorMessage = mContext.getString(R.string.error_message_timeout);
        } else {
            errorMessage = error.getMessage();
        }

        // Every failure is logged with this same prefix, whichever request failed.
        Log.e(TAG, "Authentication failed: " + errorMessage);


        // A null listener is accepted and just skips the callback.
        if (mListener != null) {
            mListener.onProcessingComplete(errorMessage);
        }
    }
}
