/*
 * A confirmation step that shows the machine name received from the previous screen and passes it,
 * with the waiting time, on to PasoCuatroUno. The user id is reloaded from preferences on every
 * resume.
 */
package com.quasalix.vencafesa;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

public class PasoConfirmar extends AppCompatActivity {

    //Data
    public String maquina;
    public String id_usuario;

    //Screen Objects
    public TextView txtMaquina;
    private int time_delay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paso_confirmar);
        this.txtMaquina = findViewById(R.id.textView57);
        // Null when the extra is missing, in which case the text view shows nothing.
        this.maquina = getIntent().getStringExtra("maquina");
        this.txtMaquina.setText(this.maquina);
        // Defaults to 0 when the caller did not send "tiempo".
        time_delay = getIntent().getIntExtra("tiempo", 0);
    }



    private void loadData(){
        SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        // Keeps the current value when the "Id" key is missing.
        this.id_usuario = prefs.getString("Id", this.id_usuario);
    }

    public void goBack(View view){
        finish();
        // Plays the reverse of the forward transition used in goToPasoCuatroUno.
        overridePendingTransition(R.anim.slide_left, R.anim.exit_right);
    }


    public void goToPasoCuatroUno(View view){
        Intent intent = new Intent(this, PasoCuatroUno.class);
        intent.putExtra("maquina", maquina);
        intent.putExtra("tiempo", time_delay);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right, R.anim.exit_left);
    }





    @Override
    protected void onResume() {
        super.onResume();
        loadData();
    }






}
