/*
 * The final step for the machine passed in. On create it hides the result view and shows a
 * countdown dialog of "tiempo" seconds, ending with a toast. showView then sends one SOAP request
 * with the machine name, user id and company. An answer of "1" reveals the result view, "-2" is
 * retried automatically, and any other answer returns to PrincipalActivity. numIntentos, response
 * and progressBar are shared between the activity and the task.
 */
package com.quasalix.vencafesa;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class PasoCuatroDos extends AppCompatActivity {

    //Screen Objects
    public LinearLayout viewFinal;
    //Data
    public Object response;
    public String maquina;
    public String id_usuario;
    public ProgressDialog progressBar;
    /**
     * Counts automatic retries of the current request; showView resets it and an answer of "1"
     * clears it.
     */
    public int numIntentos =0;
    private int time_delay;

    // Used to load the 'native-lib' library on application startup.
    static {
        System.loadLibrary("native-lib");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paso_cuatro_dos);
        this.viewFinal = findViewById(R.id.viewFin);
        this.maquina = getIntent().getStringExtra("maquina");
        time_delay = getIntent().getIntExtra("tiempo", 0);
        // The result view stays hidden until the service answers "1".
        ocultarViews();
        showLoading();
    }
    public CountDownTimer timerComConex;
    private void showLoading() {
        // The four-argument show makes the dialog non-cancelable. The title is "00:" plus the
        // seconds padded to two digits, so a tiempo of 5 gives "00:05".
        final ProgressDialog dialog = ProgressDialog.show(this, "00:" + String.format("%02d", time_delay), "Esperando a que la maquina esté disponible", true);
        dialog.show();
        // The total length is tiempo seconds in milliseconds, ticking once a second; with 0 the
        // timer finishes almost at once.
        timerComConex = new CountDownTimer(time_delay * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Seconds left are truncated, so 4,999 ms shows "00:04".
                dialog.setTitle("00:" + (String.format("%02d", (millisUntilFinished / 1000))));
            }
            @Override
            public void onFinish() {
                dialog.dismiss();
                timerComConex.cancel();
                timerComConex = null;
                Toast.makeText(PasoCuatroDos.this, "Ahora puedes volver a pasar el soporte", Toast.LENGTH_LONG).show();
            }
        };
        timerComConex.start();
    }

    public native String getMessage(String name);
    private class AsyncCallWS extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Each run, including automatic retries, opens a new dialog that its own onPostExecute
            // dismisses.
            progressBar = ProgressDialog.show(PasoCuatroDos.this, "Conectando", "Esperando respuesta de la máquina...");
            // The placeholder's toString is neither "1" nor "-2", so a failed call lands in the
            // final else branch.
            PasoCuatroDos.this.response = new Object();
        }
        @Override
        protected Void doInBackground(Void... params) {
            final String SOAP_ACTION = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
            final String METHOD_NAME = getMessage("62A8B959CEA33A11FF050458698D58EE");
            final String NAMESPACE = getMessage("2FAD55A7DAE2FDA9DBC71E3CE16CB3B1");
            final String URL = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
            try{
                SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
                request.addProperty(getMessage("62C6921F2628A8D0FEAEDD2189216063"),maquina);
                // The user id is added through a PropertyInfo typed as String, instead of the
                // plain addProperty form used for the other values.
                PropertyInfo idUsuario = new PropertyInfo();
                idUsuario.type = String.class;
                idUsuario.setName(getMessage("C7D147A423C5C55DA0CBDE6C730ACA93"));
                idUsuario.setValue(id_usuario);
                request.addProperty(idUsuario);
                request.addProperty(getMessage("C0FE11CCA23AC2CFBF2C49F115485970"), Variables.empresa);
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                HttpTransportSE ht = new HttpTransportSE(URL);
                ht.call(SOAP_ACTION, envelope);
                PasoCuatroDos.this.response = envelope.getResponse();
            } catch (Exception ex) {
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            progressBar.dismiss();
            if(PasoCuatroDos.this.response != null){
                try{
                    progressBar.dismiss();
                    if(PasoCuatroDos.this.response.toString().equals("1")){
                        viewFinal.setVisibility(View.VISIBLE);
                        numIntentos = 0;
                    }else if(PasoCuatroDos.this.response.toString().equals("-2") && numIntentos <=1){
                        new AsyncCallWS().execute();
                        numIntentos++;
                    }else if(PasoCuatroDos.this.response.toString().equals("-2") && numIntentos > 1){
                        Toast.makeText(PasoCuatroDos.this, "Error al detectar dispositivo, vuelva a intentar", Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(PasoCuatroDos.this, "En estos momentos no podemos vincular el dispositivo.", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(PasoCuatroDos.this, PrincipalActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.stop_anim, R.anim.exit_up);
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                    // Retries after an exception while numIntentos is at most 2, sharing the
                    // counter with the "-2" branch.
                    if(numIntentos <= 2){
                        new AsyncCallWS().execute();
                        numIntentos++;
                    }
                }
            }
        }
    }

    public void goToPrincipal(View view){
        Intent intent = new Intent(this, PrincipalActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.stop_anim, R.anim.exit_up);
    }

    private void ocultarViews(){
        viewFinal.setVisibility(View.INVISIBLE);
    }

    private void loadData(){
        SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        this.id_usuario = prefs.getString("Id", this.id_usuario);
    }
    public void goBack(View view){
        finish();
        overridePendingTransition(R.anim.slide_left, R.anim.exit_right);
    }

    public void showView(View view){
        // Entry point from the layout. Each tap starts a new request with its full retries.
        numIntentos = 0;
        new PasoCuatroDos.AsyncCallWS().execute();
    }
    @Override
    protected void onDestroy() {
        // Stops a pending countdown so that its onFinish does not touch the dialog or show a toast
        // after the screen is gone.
        if (timerComConex != null) {
            timerComConex.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the result view again each time the screen comes back.
        ocultarViews();
        loadData();
    }
}
