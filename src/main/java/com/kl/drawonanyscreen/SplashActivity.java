/*
 * Shows a splash layout, initializes the ad SDK and the app preferences, and after three seconds
 * opens either the instruction screen or the main screen, then finishes itself. The instruction
 * screen opens only when the shown flag is not yet set. The flag is set before that screen opens,
 * so later launches go straight to the main screen.
 */
package com.kl.drawonanyscreen;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.AudienceNetworkAds;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        AudienceNetworkAds.initialize(this);
        MainActivity.initPrefs(this);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!MainActivity.isInstructionShown()) {
                    MainActivity.setInstructionShown();
                    Intent intent = new Intent(SplashActivity.this, InstructionActivity.class)
                            .putExtra("isFromSplash", true);
                    startActivity(intent);
                } else {
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                }
                finish();
            }
        }, 3000);
    }
}
