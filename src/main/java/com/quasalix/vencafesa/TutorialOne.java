/*
 * Steps through a fixed series of tutorial images on one image button, one image per tap, by
 * raising a counter and switching on its value. A tap past the seventh image stores "tutorial" =
 * "true" in the "MyPrefs" preferences and starts MainActivity. The back key rewinds one step by
 * lowering the counter and replaying next().
 */
package com.quasalix.vencafesa;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;

public class TutorialOne extends AppCompatActivity {
    /**
     * Net count of taps minus back steps: 1 to 7 pick an image, 8 finishes the tutorial, and any
     * other value matches no case and leaves the screen unchanged.
     */
    public int contador = 0;
    public ImageButton imgTutorial;

    /**
     * Click handler that raises the counter before the switch, so the first tap shows the first
     * listed image.
     */
    public void next(View v){

        contador +=1;


        switch (contador){
            case 1:
                imgTutorial.setImageResource(R.drawable.registrarse);
                break;
            case 2:
                imgTutorial.setImageResource(R.drawable.noticias);
                break;
            case 3:
                imgTutorial.setImageResource(R.drawable.soportes);
                break;
            case 4:
                imgTutorial.setImageResource(R.drawable.modifica_cuenta);
                break;
            case 5:
                imgTutorial.setImageResource(R.drawable.incidencia);
                break;
            case 6:
                imgTutorial.setImageResource(R.drawable.recargar_saldo);
                break;
            case 7:
                imgTutorial.setImageResource(R.drawable.finalizar);
                break;
            case 8:
                // The flag is stored as the string "true", not a boolean, so readers must use
                // getString; apply() updates the in-memory preferences at once and writes to disk
                // in the background.
                SharedPreferences sharedPreferences = getSharedPreferences(
                        "MyPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("tutorial", "true");
                editor.apply();
                Intent intent = new Intent(TutorialOne.this, MainActivity.class);
                startActivity(intent);

                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Lowering by two lets next() land one step back. From step 1 this gives 0, which matches
        // no case, so the image stays. Before the first tap, back leaves the screen.
        if (contador == 0) {
            super.onBackPressed();
            return;
        }
        contador -=2;
        next(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_one);
        // The button is looked up here because next() and onBackPressed() use it directly.
        imgTutorial = findViewById(R.id.imageButton28);
    }
}
