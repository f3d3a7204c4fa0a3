/*
 * Screen for reporting a machine incidence. On create it reads the stored user Id and fetches the
 * incidence types from a SOAP service, parsing the JSON reply into IncidenceType objects that fill
 * the spinner. setIncidencia requires a machine number and a problem. It then sends them with the
 * selected type's id, a contact name and phone, the device model, the OS version, NFC support and
 * Variables.empresa. Both background tasks pass their replies through the shared response field
 * and share the numIntentos retry counter. A reply of "0" means the report was stored.
 */
package com.quasalix.vencafesa;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Incidencia extends AppCompatActivity {
    /**
     * Written by whichever background task ran last and read in that task's onPostExecute. The two
     * tasks overwrite each other's value.
     */
    public Object response;
    /**
     * One retry counter shared by the type-loading task and the submit task, so retries used by
     * one reduce those left for the other until a handled reply resets it.
     */
    public int numIntentos =0 ;

    public EditText txtMaquina;
    public EditText txtProblema;
    public EditText txtNombre;
    public EditText txtTelefono;
    private Spinner spinner_type;

    public ProgressDialog progressDialog;

    public String id;
    /**
     * Null until AsyncCallIncidencesType parses a reply, then filled in reply order. The spinner
     * shows the names in the same order, so a spinner position indexes this list directly.
     */
    private ArrayList<IncidenceType> incidenceTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incidencia);

        txtMaquina=findViewById(R.id.editText3);
        txtProblema=findViewById(R.id.editText4);
        txtNombre=findViewById(R.id.editText6);
        txtTelefono=findViewById(R.id.editText7);

        spinner_type = findViewById(R.id.spinner_type);

        getData();
    }


    private void getData() {
        SharedPreferences prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        id = prefs.getString("Id", id);

        // The task starts before the dialog is shown. onPostExecute is posted to the UI thread and
        // cannot run until this method returns, so progressDialog is set by the time it is
        // dismissed.
        new AsyncCallIncidencesType().execute();
        progressDialog = ProgressDialog.show(this, "Conectando", "Esperando respuesta...");
    }

    private void setIncidencesType(){
        List<String> types = new ArrayList<>();

        for (IncidenceType type: incidenceTypes) {
            types.add(type.getName());
        }

        // The names are copied into a plain array for the adapter, keeping the order of
        // incidenceTypes.
        String[] types_array = types.toArray(new String[0]);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, types_array);
        spinner_type.setAdapter(adapter);
    }

    public void calculate() {

        String METHOD_NAME = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
        String SOAP_ACTION = getMessage("5902542852CAD296BAFF143331925851");
        String NAMESPACE = getMessage("2FAD55A7DAE2FDA9DBC71E3CE16CB3B1");
        String URL = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");


        // Manufacturer and device code joined by a single space.
        String info_dispositive = Build.MANUFACTURER + " " + Build.DEVICE;
        String version = Build.VERSION.RELEASE;

        Boolean has_NFC = false;

        // NFC is reported only when the device has both plain NFC and host card emulation.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC) && getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) {
            has_NFC = true;
        }

        try {
            SoapObject request = new SoapObject(NAMESPACE, SOAP_ACTION);

            // A non-numeric machine number makes parseInt throw. The catch below then leaves
            // response as the placeholder from onPreExecute, and onPostExecute shows the
            // registration-failure toast rather than retrying.
            request.addProperty(getMessage("62C6921F2628A8D0FEAEDD2189216063"),
                    Integer.parseInt(txtMaquina.getText().toString()));
            request.addProperty(getMessage("C7D147A423C5C55DA0CBDE6C730ACA93"), id);
            request.addProperty(getMessage("275B26BEBC72997B2E5386A1D5158BAF"), txtProblema.getText().toString());
            // The selected spinner position indexes incidenceTypes directly. If the types never
            // loaded, this line throws and lands in the same catch block.
            IncidenceType type = incidenceTypes.get(spinner_type.getSelectedItemPosition());
            request.addProperty(getMessage("B30474F841345460E6480ADCF8FC3A34"), type.getId());
            request.addProperty(getMessage("D0016E5D26E314D0E21293FEC872C6CD"), txtNombre.getText().toString());
            request.addProperty(getMessage("FFC9A15CD0F260DB618A741B4B66DC10"), txtTelefono.getText().toString());
            request.addProperty(getMessage("F6DEC59942EAA4F2052914AC225223EF"), has_NFC);
            request.addProperty(getMessage("AB1DA1D3F30F72A6CD45E2FB2E7C1368"), info_dispositive);
            request.addProperty(getMessage("249323E2992ACF54E1899B7FB598F6D6"), "Android " + version);
            request.addProperty(getMessage("C0FE11CCA23AC2CFBF2C49F115485970"), Variables.empresa);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);  //PASAR PARAMETROS AL SERVICIO

            // Sets a JVM-wide property, so keep-alive is turned off for every later HTTP
            // connection in the process, not just this call.
            System.setProperty("http.keepAlive", "false");
            HttpTransportSE transport = new HttpTransportSE(URL);
            transport.call(METHOD_NAME, envelope);

            response = envelope.getResponse();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setIncidencia(View view) {
        // Only the machine number and the problem are required; name and phone may be sent empty.
        if (txtMaquina.getText().toString().isEmpty() || txtProblema.getText().toString().isEmpty()) {
            Toast.makeText(this, "Introduce número máquina y problema", Toast.LENGTH_LONG).show();
        } else {
            progressDialog = ProgressDialog.show(this, "Conectando", "Esperando respuesta...");
            AsyncCallWS task = new AsyncCallWS();
            task.execute();
        }
    }

    private class AsyncCallWS extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            calculate();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            try {
                // Any reply other than "0", including the untouched placeholder, shows the failure
                // toast. Only a null response throws and reaches the retry path.
                if (response.toString().equals("0")) {


                    Toast.makeText(Incidencia.this, "Incidencia registrada correctamente, " +
                            "nos pondremos en contacto lo antes posible.", Toast.LENGTH_LONG).show();

                    // The fields are cleared only after a stored report. After a failure the user
                    // can resend without retyping.
                    txtMaquina.setText("");
                    txtProblema.setText("");
                    txtNombre.setText("");
                    txtTelefono.setText("");
                } else {
                    Toast.makeText(Incidencia.this, "Fallo al registrar, vuelva a intentar.", Toast.LENGTH_LONG).show();
                }
                // Reset after any handled reply, so a later failure gets the full number of
                // retries again.
                numIntentos = 0;
            } catch (Exception e) {
                e.printStackTrace();
                // Retries without showing the dialog again, for up to three retries. After that
                // the failure passes silently.
                if (numIntentos <= 2) {
                    new AsyncCallWS().execute();
                    numIntentos += 1;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // A plain Object whose toString does not equal "0", so a reply that never arrived
            // reads as a failure rather than a success.
            response = new Object();

        }
    }

    private class AsyncCallIncidencesType extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            String METHOD_NAME = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
            String SOAP_ACTION = getMessage("86F16B183CFC6319DAC8A12DE92BB28F");
            String NAMESPACE = getMessage("2FAD55A7DAE2FDA9DBC71E3CE16CB3B1");
            String URL = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
            try {

                SoapObject request = new SoapObject(NAMESPACE, SOAP_ACTION);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);  //PASAR PARAMETROS AL SERVICIO

                System.setProperty("http.keepAlive", "false");
                HttpTransportSE transport = new HttpTransportSE(URL);
                transport.call(METHOD_NAME, envelope);

                response = envelope.getResponse();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            try {
                // Expects a JSON array whose elements each hold an int id and a properties array
                // with the name first. For example, {"id":3,"properties":["Averia "]} becomes type
                // 3 named "Averia". The placeholder left by a failed call is not valid JSON, so it
                // throws and goes to the retry path.
                JSONArray objects = new JSONArray(response.toString());
                incidenceTypes = new ArrayList<>();
                for (int i = 0; i < objects.length(); i++) {
                    // Each element is read as a string and parsed again. This accepts elements
                    // sent either as nested objects or as JSON text.
                    JSONObject obj = new JSONObject(objects.getString(i));
                    int id = obj.getInt("id");
                    String name = obj.getJSONArray("properties").getString(0).trim();
                    IncidenceType incidenceType = new IncidenceType(id, name);
                    incidenceTypes.add(incidenceType);
                }
                setIncidencesType();
            } catch (Exception e) {
                e.printStackTrace();
                // A failed load shows the dialog again and repeats the request, while the shared
                // counter is 0, 1 or 2. After that the spinner stays empty.
                if (numIntentos <= 2) {
                    progressDialog.show();
                    new AsyncCallIncidencesType().execute();
                    numIntentos++;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            response = new Object();

        }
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

    /**
     * Implemented in native-lib, which the static block loads. It supplies the service names and
     * property keys that both tasks use.
     */
    public native String getMessage(String s);

    static {
        System.loadLibrary("native-lib");
    }
}
