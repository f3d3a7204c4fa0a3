/*
 * Shows the data-protection text stored in Variables.politica_protecion_datos_gdrp. The screen
 * closes with the same slide-out animation from both the on-screen back control and the system
 * back key.
 */
package com.quasalix.vencafesa;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

public class GDPR extends AppCompatActivity {
    private TextView tv_proteccion_datos_gdrp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdpr);

        tv_proteccion_datos_gdrp = findViewById(R.id.tv_proteccion_datos);
        tv_proteccion_datos_gdrp.setText(Variables.politica_protecion_datos_gdrp);
    }

    public void goBack(View view){
        finish();
        overridePendingTransition(R.anim.stop_anim, R.anim.exit_right);
    }

    @Override
    public void onBackPressed(){
        finish();
        overridePendingTransition(R.anim.stop_anim, R.anim.exit_right);
        super.onBackPressed();
    }
}
