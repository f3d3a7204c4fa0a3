/*
 * Profile editing screen: the user types a name, the current password and a new password, and
 * editar sends them with the stored user id and Variables.empresa through a background SOAP call.
 * onCreate reads the Id from SharedPreferences before any call can start. The public response
 * field carries the reply from calculate, which runs on the worker thread, to onPostExecute on the
 * UI thread. A reply of "-1" reports a wrong password. Any other reply saves the new name locally
 * and closes the screen, and a failed reply triggers automatic retries.
 */
package com.quasalix.vencafesa;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class EditarPerfil extends AppCompatActivity {
    public ProgressDialog progressBar;
    public Object response;
    public EditText txtNombre;
    public EditText txtPassActual;
    public EditText txtPassNuevo;
    public String id;
    /**
     * Counts automatic retries after failed replies and is reset to 0 after any handled reply.
     */
    public int numIntentos=0;


    private void getData(){
        SharedPreferences prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // When no Id is stored, the current value of id is kept, which is null on first use.
        id=prefs.getString("Id", id);
    }

    /**
     * Runs on the AsyncTask worker thread and puts the reply in response. On any exception
     * response is null.
     */
    public void calculate(){

        // Service names and property keys are obtained at run time from the native getMessage. The
        // method name and the URL are built from the same argument.
        String METHOD_NAME= getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
        String SOAP_ACTION= getMessage("D98939AFB8DE57DFFCFD52868946EDC5");
        String NAMESPACE= getMessage("2FAD55A7DAE2FDA9DBC71E3CE16CB3B1");
        String URL= getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");


        try {
            SoapObject request = new SoapObject(NAMESPACE, SOAP_ACTION);

            // If no Id was stored, id is null and toString throws here; the catch below then
            // leaves response null.
            request.addProperty(getMessage("C7D147A423C5C55DA0CBDE6C730ACA93"),id.toString());
            request.addProperty(getMessage("D379C0D7D58F93002E372410D7784785"),txtPassActual.getText().toString());
            request.addProperty(getMessage("D42D240155FF7812CD33F3B90B414313"),txtNombre.getText().toString());
            request.addProperty(getMessage("048C8FBF05B8F7E1A83F27986ACFB521"),txtPassNuevo.getText().toString());
            request.addProperty(getMessage("C0FE11CCA23AC2CFBF2C49F115485970"),Variables.empresa);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);  //PASAR PARAMETROS AL SERVICIO
            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(METHOD_NAME, envelope);
            response =  envelope.getResponse();

        } catch (Exception e) {
            response = null;
        }
    }

    /**
     * Runs calculate off the UI thread. AsyncTask calls onPreExecute, doInBackground and
     * onPostExecute in that order, so response is reset before each request and is read only after
     * the request has finished.
     */
    private class AsyncCallWS extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            calculate();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog shown by editar is dismissed before anything else, so any retry started
            // below runs with no dialog on screen.
            progressBar.dismiss();
            try{
                // A null response throws here and falls into the catch block; that is the path
                // that retries a failed request.
                if (response.toString().equals("-1")){
                    Toast.makeText(EditarPerfil.this, "Contraseña incorrecta.", Toast.LENGTH_LONG).show();
                }else{
                    SharedPreferences.Editor editor = getSharedPreferences("MyPrefs", MODE_PRIVATE).edit();
                    editor.putString("Name", txtNombre.getText().toString());
                    // commit writes synchronously, so the new name is stored before finish closes
                    // the screen.
                    editor.commit();
                    finish();
                }
                numIntentos=0;
            }catch (Exception e){
                e.printStackTrace();
                // The check passes while numIntentos is 0, 1 and 2. A first attempt can therefore
                // be followed by three retries, and a fourth failure shows the connection error
                // instead.
                if(numIntentos<=2){
                    new AsyncCallWS().execute();
                    numIntentos+=1;
                }else{
                    Toast.makeText(EditarPerfil.this, "Error de conexión", Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Replaces the previous reply with a non-null placeholder before the request runs.
            response = new Object();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editar_perfil);
        txtNombre=findViewById(R.id.editText2);
        txtPassActual=findViewById(R.id.editText3);
        txtPassNuevo=findViewById(R.id.editText4);
        getData();
    }

    /**
     * Click handler bound from the layout. It shows the progress dialog that onPostExecute later
     * dismisses.
     */
    public void editar(View view){
        progressBar = ProgressDialog.show(this, "Conectando", "Esperando respuesta...");
        AsyncCallWS task = new AsyncCallWS();
        task.execute();
    }

    public void goBack(View view){
        finish();
        // Called after finish so the screen leaves with the slide animations.
        overridePendingTransition(R.anim.slide_left, R.anim.exit_right);
    }

    public void goEliminar(View view){
        Intent i = new Intent(this, eliminar_cuenta.class);
        startActivity(i);
        overridePendingTransition(R.anim.slide_right, R.anim.exit_left);
    }
    /**
     * Implemented in native-lib, which the static block loads when the class is initialized. Every
     * service name and property key above comes from this method.
     */
    public native String getMessage(String s);
    static {
        System.loadLibrary("native-lib");
    }
}
