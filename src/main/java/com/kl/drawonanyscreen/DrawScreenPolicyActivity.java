/*
 * Shows an HTML page bundled in the app's assets in a WebView below a toolbar, with a back image
 * that closes the screen the same way the system back key does.
 */
package com.kl.drawonanyscreen;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class DrawScreenPolicyActivity extends AppCompatActivity {

    ImageView backButton;
    WebView policyWebView;

    @Override
    public void onBackPressed() {
        // The default handling already finishes the activity; the explicit finish() keeps closing
        // the screen as the result of every back action.
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_screen_policy);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        backButton = findViewById(R.id.settingback);
        policyWebView = findViewById(R.id.webViewprivacy);

        policyWebView.getSettings().setJavaScriptEnabled(true);
        policyWebView.loadUrl("file:///android_asset/pp_policy.html");
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Routing the toolbar image through onBackPressed gives both exits one code path.
               onBackPressed();

            }
        });

    }
}
