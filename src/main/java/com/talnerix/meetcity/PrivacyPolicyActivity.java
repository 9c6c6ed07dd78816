/*
 * Shows the privacy policy PDF bundled in the app's assets in a full-screen viewer, with
 * Calligraphy wrapping the context for its fonts; close finishes the activity.
 */
package com.talnerix.meetcity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.github.barteksc.pdfviewer.PDFView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // The wrap happens in attachBaseContext because the base context is fixed before onCreate
        // runs.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        PDFView pdfView = findViewById(R.id.pdfView);
        // The name must match an asset called privacy.pdf; load starts rendering it into pdfView.
        pdfView.fromAsset("privacy.pdf").load();
    }

    public void close(View view) {
        finish();
    }

}
