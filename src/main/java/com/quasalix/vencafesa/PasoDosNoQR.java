/*
 * Screen where the user types a machine id by hand, and two SOAP calls confirm it before
 * PasoConfirmar opens. goPasoConfirmar shows a progress dialog and runs AsyncCallWSValidar, whose
 * reply is either "-1" (machine not ready) or an integer stored in time_delay. The integer case
 * chains straight into AsyncCallWS, which sends the same id with the user id loaded in onResume. A
 * reply of "1" then opens PasoConfirmar with the id and time_delay as extras. Both tasks share the
 * response field and the numIntentos retry counter.
 */
package com.quasalix.vencafesa;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class PasoDosNoQR extends AppCompatActivity {

    String id_usuario;

    /**
     * Source of the machine id; both tasks read it directly from their background threads, once
     * converted to an Integer and once as raw text.
     */
    EditText editText;

    ProgressDialog progressBar;

    /**
     * Shared by both task classes, so retries from either one count against the same limit; it is
     * never reset.
     */
    int numIntentos = 0;

    /**
     * Set from the validation reply and passed to PasoConfirmar as "tiempo"; it stays 0 until a
     * validation succeeds.
     */
    private int time_delay = 0;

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

    public void goPasoConfirmar(View v)
    {
        // The dialog is created here rather than in a task, so it stays up across both chained
        // calls; both onPostExecute methods dismiss it.
        progressBar = ProgressDialog.show(PasoDosNoQR.this, "Identificando", "Esperando respuesta de la máquina...");
        new AsyncCallWSValidar().execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_paso_dos_no_qr);
        editText=findViewById(R.id.editText);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadData();
    }

    private class AsyncCallWSValidar extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

            // Placeholder so that a failed call leaves response non-null; see the parse in
            // onPostExecute.
            response = new Object();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String SOAP_ACTION = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
            String METHOD_NAME = getMessage("23B348434992600B3844C5B34D99DE39");
            String NAMESPACE = getMessage("2FAD55A7DAE2FDA9DBC71E3CE16CB3B1");
            String URL = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");

            //Añadir parámetros
            try{
                SoapObject request;

                request = new SoapObject(NAMESPACE, METHOD_NAME);

                // The id goes out as an Integer here; empty or non-numeric text makes
                // Integer.valueOf throw, and the catch below swallows that before any network
                // call.
                request.addProperty(getMessage("62C6921F2628A8D0FEAEDD2189216063"),Integer.valueOf(editText.getText().toString()));
                request.addProperty(getMessage("C0FE11CCA23AC2CFBF2C49F115485970"),Variables.empresa);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                HttpTransportSE androidHttpTransportSe = new HttpTransportSE(URL);

                androidHttpTransportSe.call(SOAP_ACTION, envelope);

                // Exceptions anywhere in the try are ignored, so on failure response keeps the
                // placeholder set in onPreExecute.
                response = envelope.getResponse();
            }catch(Exception e){
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressBar.dismiss();
            if(response!=null) {
                try {
                    //Identificar respuesta y tomar acción en función de la misma
                    if (response.toString().equals("-1")) {
                        Toast toast =
                                Toast.makeText(PasoDosNoQR.this,
                                        "Máquina no preparada,vuelva a intentar", Toast.LENGTH_LONG);

                        toast.show();
                    }
                    else
                    {
                        // Any reply other than "-1" must parse as an int. For example, "30" gives
                        // time_delay 30 and starts the second call, while the placeholder left by
                        // a failed call throws NumberFormatException into the retry branch.
                        time_delay = Integer.parseInt(response.toString());
                        new AsyncCallWS().execute();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Retries while numIntentos is 0, 1 or 2, so three retries and then the
                    // failure toast. Because the counter is not reset, later taps whose parse
                    // fails go straight to the toast. A retry does not show the dialog again,
                    // since only goPasoConfirmar creates it.
                    if (numIntentos <= 2) {
                        new AsyncCallWSValidar().execute();
                        numIntentos++;
                    } else {
                        Toast.makeText(PasoDosNoQR.this, "No se ha podido comprobar la máquina, vuelva a intentar", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
    private class AsyncCallWS extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Reset so that a failure here is not read as the earlier validation reply; for
            // example, a validation reply of "1" would otherwise count as success below.
            response = new Object();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String SOAP_ACTION = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
            String METHOD_NAME = getMessage("EE831438F7E146D61D4E5A7B64A70744");
            String NAMESPACE = getMessage("2FAD55A7DAE2FDA9DBC71E3CE16CB3B1");
            String URL = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");

            //Añadir parámetros
            try{
                SoapObject request;

                request = new SoapObject(NAMESPACE, METHOD_NAME);

                // Unlike the validation call, the id is sent as text, together with the user id
                // from preferences and Variables.empresa.
                request.addProperty(getMessage("62C6921F2628A8D0FEAEDD2189216063"),editText.getText().toString());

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

                response = envelope.getResponse();
            }catch(Exception e){
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressBar.dismiss();
            if(response!=null) {
                try {
                    progressBar.dismiss();
                    //Identificar respuesta y tomar acción en función de la misma
                    if (response.toString().equals("1")) {
                        Intent paso = new Intent(PasoDosNoQR.this, PasoConfirmar.class);
                        paso.putExtra("maquina", editText.getText().toString());
                        paso.putExtra("tiempo", time_delay);
                        startActivity(paso);
                        overridePendingTransition(R.anim.slide_right, R.anim.exit_left);
                    }
                    else
                    {
                        Toast toast =
                                Toast.makeText(PasoDosNoQR.this,
                                        "Máquina no preparada,vuelva a intentar", Toast.LENGTH_LONG);

                        toast.show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Shares the counter with the validation retries, so the retries left here
                    // depend on how many the validation step already used; when none remain,
                    // nothing is shown.
                    if (numIntentos <= 2) {
                        new AsyncCallWS().execute();
                        numIntentos++;
                    }
                }
            }

        }
    }
}
