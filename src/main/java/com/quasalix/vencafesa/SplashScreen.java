/*
 * Shows a splash layout for one second, starts CardService, then opens the tutorial unless the
 * "tutorial" preference is "true", in which case it opens MainActivity.
 */
package com.quasalix.vencafesa;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

public class SplashScreen extends AppCompatActivity {

    /**
     * Delay in milliseconds before leaving the splash screen.
     */
    private static int SPLASH_TIME_OUT = 1000;
    public String tutorial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        startService(new Intent(SplashScreen.this, CardService.class));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences preferences = getSharedPreferences(
                            "MyPrefs", Context.MODE_PRIVATE);

                    // The fallback is the field itself, still null on first run, so a missing
                    // preference makes equals throw and the catch opens the tutorial.
                    tutorial = preferences.getString("tutorial", tutorial);

                    Intent i;
                    if (!tutorial.equals("true")) {
                        i = new Intent(SplashScreen.this, TutorialOne.class);
                    } else {

                        i = new Intent(SplashScreen.this, MainActivity.class);
                    }

                    startActivity(i);
                } catch (Exception e) {
                    Intent i;
                    i = new Intent(SplashScreen.this, TutorialOne.class);
                    startActivity(i);
                }
                // Finishing the splash keeps it out of the back stack.
                finish();
            }
        }, SPLASH_TIME_OUT);
    }
}
