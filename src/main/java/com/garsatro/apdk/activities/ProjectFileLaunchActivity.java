package com.garsatro.apdk.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.garsatro.apdk.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Opens the file given as intent data, reads its first line as a share link, and hands it to
 * ShareLinkLaunchActivity.
 */
public class ProjectFileLaunchActivity extends GarsaTroActivity {
    private static final String TAG = ShareLinkLaunchActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        Uri uri = intent.getData();

        // ContentResolver.openInputStream can return null as well as throw, so both outcomes lead to
        // the same error toast. The stream is closed when the block ends.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (null == in) {
                Toast toast = Toast.makeText(this, getString(R.string.share_error_loading_project), Toast.LENGTH_SHORT);
                toast.show();
                Log.e(TAG, "Failed to open input stream");
                finish();
                return;
            } else {
                BufferedReader buf = new BufferedReader(new InputStreamReader(in));
                // Only the first line is used. An empty file gives null here, an error like a
                // failed read.
                String url = buf.readLine();
                if (null == url) {
                    throw new IOException("Empty project file");
                }
                
                Log.v(TAG, "URL is " + url);
                
                Intent launchIntent = new Intent(this, ShareLinkLaunchActivity.class);
                launchIntent.setData(Uri.parse(url));
                startActivity(launchIntent);
                finish();
            }
        } catch (IOException e) {
            Toast toast = Toast.makeText(this, getString(R.string.share_error_loading_project), Toast.LENGTH_SHORT);
            toast.show();
            Log.e(TAG, "IO Exception");
            finish();
        }

        Log.v(TAG, uri.toString());

        finish();
    }
}
