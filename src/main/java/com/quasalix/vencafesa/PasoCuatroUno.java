/*
 * Screen that asks a remote SOAP service to confirm a machine before moving on to PasoCuatroDos.
 * The machine id and a time value arrive as intent extras in onCreate, and the user id is read
 * from preferences on each onResume. A 15-second timer started in onResume closes the screen
 * unless the user taps through first. goPasoCuatroDos stops that timer and starts AsyncCallWS,
 * which shows a progress dialog, makes the call off the main thread, and in onPostExecute either
 * opens PasoCuatroDos with the same extras or shows an error toast. The response field carries the
 * result from the background thread to onPostExecute.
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
import android.widget.Toast;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class PasoCuatroUno extends AppCompatActivity {

    ProgressDialog progressBar;
    /**
     * Counts retries made from the catch branch of onPostExecute; it is never reset, so the limit
     * applies across all taps for the life of this activity.
     */
    int numIntentos = 0;
    CountDownTimer timerComConex;
    /**
     * Received as the "tiempo" extra (0 when absent) and forwarded unchanged to PasoCuatroDos;
     * this screen does not otherwise use it.
     */
    private int time_delay;
    String id_usuario, maquina;

    /**
     * Written by doInBackground and read in onPostExecute; onPreExecute sets a placeholder first,
     * so a failed call leaves a non-null object whose toString is not "1".
     */
    Object response;

    /**
     * A native method that is implemented by the 'native-lib' native library,
     * which is packaged with this application.
     */
    public native String getMessage(String s);

    // Used to load the 'native-lib' library on application startup.
    static {
        System.loadLibrary("native-lib");
    }

    private void loadData() {
        SharedPreferences sp = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        // Keeps the current value when no id has been stored yet
        id_usuario = sp.getString("Id",id_usuario);
    }

    public void goBack(View v)
    {
        finish();
        overridePendingTransition(R.anim.slide_left,R.anim.exit_right);
    }

    /**
     * Cancelling the timeout before the call means a slow service reply no longer closes the
     * screen through onFinish; onResume starts a new timer when the user comes back.
     */
    public void goPasoCuatroDos(View v)
    {
        if(timerComConex!=null){
            timerComConex.cancel();
        }

        timerComConex = null;

        new AsyncCallWS().execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_paso_cuatro_uno);
        maquina = getIntent().getStringExtra("maquina");
        time_delay = getIntent().getIntExtra("tiempo",0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(timerComConex!=null){
            timerComConex.cancel();
        }
        timerComConex = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadData();

        // Total and interval are both 15000 ms, and onTick does nothing, so only onFinish matters.
        // onPause cancels the timer and every onResume creates it again, so coming back to this
        // screen restarts the 15 s window.
        timerComConex = new CountDownTimer(15000, 15000) {
            public void onTick(long millisUntilFinished) {
            }

            // Fires only if neither goPasoCuatroDos nor onPause cancelled the timer within the 15
            // s.
            public void onFinish() {
                Toast.makeText(PasoCuatroUno.this, "Tiempo de espera elevado.", Toast.LENGTH_LONG).show();
                timerComConex.cancel();
                timerComConex = null;
                finish();
            }
        }.start();
    }

    private class AsyncCallWS extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Dismissed in onPostExecute.
            progressBar = ProgressDialog.show(PasoCuatroUno.this, "Conectando", "Esperando respuesta de la máquina...");

            response = new Object();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Action, method name, namespace and endpoint are all obtained at runtime from the
            // native getMessage; action and URL use the same key, so they get the same string.
            String SOAP_ACTION = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
            String METHOD_NAME = getMessage("FBC57AB698BDDF75146FA2FE0D14AF30");
            String NAMESPACE = getMessage("2FAD55A7DAE2FDA9DBC71E3CE16CB3B1");
            String URL = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");

            //Añadir parámetros
            try{
                SoapObject request;

                request = new SoapObject(NAMESPACE, METHOD_NAME);

                // Three parameters are sent: the machine id from the intent, the stored user id as
                // an explicitly String-typed property, and the shared Variables.empresa value.
                request.addProperty(getMessage("62C6921F2628A8D0FEAEDD2189216063"),maquina);

                PropertyInfo pi=new PropertyInfo();
                pi.setType(String.class);
                pi.setName(getMessage("C7D147A423C5C55DA0CBDE6C730ACA93"));
                pi.setValue(id_usuario);

                request.addProperty(pi);
                request.addProperty(getMessage("C0FE11CCA23AC2CFBF2C49F115485970"),Variables.empresa);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                HttpTransportSE androidHttpTransportSe = new HttpTransportSE(URL);

                androidHttpTransportSe.call(SOAP_ACTION, envelope);

                // On success response becomes the service reply; any exception above skips this
                // line and is swallowed, so response keeps the placeholder from onPreExecute.
                response = envelope.getResponse();
            }catch(Exception e){
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressBar.dismiss();
            // A null reply from getResponse ends here with only the dialog dismissed. The
            // placeholder Object's toString has the form class@hash, so a failed call takes the
            // error toast rather than the catch.
            if(response!=null) {
                try {
                    //Identificar respuesta y tomar acción en función de la misma
                    if (response.toString().equals("1")) {
                        Intent paso = new Intent(PasoCuatroUno.this, PasoCuatroDos.class);
                        paso.putExtra("maquina", maquina);
                        paso.putExtra("tiempo", time_delay);
                        startActivity(paso);
                        overridePendingTransition(R.anim.slide_right, R.anim.exit_left);
                    }
                    else
                    {
                        Toast toast =
                                Toast.makeText(PasoCuatroUno.this,
                                        "Error al detectar dispositivo, vuelva a intentar", Toast.LENGTH_LONG);

                        toast.show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Retries run while numIntentos is 0, 1 or 2, so at most three extra calls in
                    // total; each retry shows its own dialog in onPreExecute.
                    if (numIntentos <= 2) {
                        new AsyncCallWS().execute();
                        numIntentos++;
                    }
                }
            }
        }
    }
}
