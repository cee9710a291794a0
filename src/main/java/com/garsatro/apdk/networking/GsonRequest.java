/*
 * Volley request that decodes a response body as JSON into a given class and delivers the object
 * to a listener. It uses Gson with custom deserializers for pages, project data and project lists.
 * Volley calls parseNetworkResponse first and then, for a successful parse, deliverResponse. A
 * project-data response flagged unsuccessful is turned into an error between those two steps.
 */
package com.garsatro.apdk.networking;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.garsatro.apdk.deserializers.PageDeserializer;
import com.garsatro.apdk.deserializers.ProjectDataDeserializer;
import com.garsatro.apdk.deserializers.ProjectListDeserializer;
import com.garsatro.apdk.models.ProjectDataResponse;
import com.garsatro.apdk.models.ProjectListResponse;
import com.garsatro.apdk.models.ProjectPage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

/**
 * Request using Gson to ease response deserialization
 */
public class GsonRequest<T> extends Request<T> {

    // region Constants

    private static final String TAG = GsonRequest.class.getSimpleName();

    // endregion

    // region Instance Properties

    private final Gson mGson;
    private final Class<T> mClass;
    private final Response.Listener<T> mListener;

    // endregion

    // region Public Methods

    public GsonRequest(int method, String url, Class<T> cls, Response.Listener<T> listener, Response.ErrorListener errorListener){
        super(method, url, errorListener);
        // Sets Volley's default timeout, retry count and backoff multiplier explicitly.
        this.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.mClass = cls;
        this.mListener = listener;
        // A new Gson is built for each request. Dates are read as year-month-day, a literal T,
        // then hours, minutes and seconds, with no zone or fraction.
        this.mGson = new GsonBuilder()
                .registerTypeAdapter(ProjectPage.class, new PageDeserializer())
                .registerTypeAdapter(ProjectDataResponse.class, new ProjectDataDeserializer())
                .registerTypeAdapter(ProjectListResponse.class, new ProjectListDeserializer())
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();
    }

    // endregion

    // region Overrides

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> parsedResponse;

        Log.v(TAG, "Got response: " + response.data.length);
        try {
            // The charset comes from the Content-Type header, or Volley's default when the header
            // has none.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Log.v(TAG, json);
            parsedResponse = Response.success(mGson.fromJson(json, mClass),
                    HttpHeaderParser.parseCacheHeaders(response));

            // A ProjectDataResponse whose success flag is false becomes an error, so the listener
            // never receives it.
            if (parsedResponse.result instanceof ProjectDataResponse) {
                ProjectDataResponse parsed = (ProjectDataResponse) parsedResponse.result;
                if (!parsed.getSuccess()) {
                    return Response.error(new VolleyError("Failed to download project data."));
                }
            }

            Log.v(TAG, "Returning parsed response");

        }catch (UnsupportedEncodingException e){
            // Only encoding and JSON syntax failures become ParseError; other exceptions from the
            // custom deserializers leave this method uncaught.
            parsedResponse = Response.error(new ParseError(e));
        } catch (JsonSyntaxException e){
            parsedResponse = Response.error(new ParseError(e));
        }
        return parsedResponse;
    }

    @Override
    protected void deliverResponse(T response) {
        // Reached only for successful parses, with the object built in parseNetworkResponse.
        mListener.onResponse(response);
    }

    // endregion
}
