/*
 * Signs the user in with email and password through two chained SOAP calls, then opens the main
 * screen. goToMain validates both fields and checks the network before starting AsyncCallWS, which
 * sends the credentials. On a JSON reply, its onPostExecute saves the user's id and name to the
 * "MyPrefs" preferences and starts AsyncTaskAltaApp. That task registers this install for the
 * user, stores any card tag and machine code it gets back, and launches PrincipalActivity with the
 * GDPR flag. Both tasks share the response field, and failures in the first call are retried up to
 * three times.
 */
package com.quasalix.vencafesa;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class LoginCorreo extends AppCompatActivity {
    /**
     * Both are set from the first call's reply; AsyncTaskAltaApp then sends them in its request.
     */
    public String name_usuario, id_usuario;
    public TextView txtPassword, txtCorreo;
    public ProgressDialog progressBar;
    public Object response;
    public int numIntentos = 0;
    /**
     * Holds the card tag already stored for this user id, if any; AsyncTaskAltaApp reads it.
     */
    public String tagHCE;
    public String email_usuario = "";

    static {
        System.loadLibrary("native-lib");
    }

    public native String getMessage(String param);

    public void goBack(View v) {
        finish();
        overridePendingTransition(R.anim.slide_left, R.anim.exit_right);
    }

    public void goToMain(View v) {
        Boolean comProvisional = comprobarTextos();

        // No dialog is shown unless validation passes and a network is active, so an early failure
        // never leaves a dialog open.
        if (comProvisional) {
            // Conectividad servicio
            if (isNetworkAvailable()) {
                progressBar = ProgressDialog.show(LoginCorreo.this, "Identificando", "Esperando respuesta...");
                AsyncCallWS task = new AsyncCallWS();
                task.execute();
            } else {
                Toast.makeText(this, "Error de conexión", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Comprobamos el formato del correo y de la contraseña
     */
    private boolean comprobarTextos() {
        Boolean comProvisional = true;

        Pattern patron1 = Pattern.compile("^.+@.+\\.[a-z]{2,6}$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE); // Correo
        // The password needs at least six characters and no whitespace. The first lookahead passes
        // if there is a lowercase letter anywhere or if the first character is an uppercase letter
        // or a digit. So "abc123" and "ABCDEF" pass, while "abc 12" and "!!!!!!" fail.
        Pattern patron2 = Pattern.compile("^(?=.*[a-z]|[A-Z]|[0-9])(?=\\S+$).{6,}$", Pattern.UNICODE_CASE); // Contraseña
        String mensaje = "";

        // Only the first failing check shows a toast, so a bad email hides any password problem
        // until the email is corrected.
        if (!patron1.matcher(txtCorreo.getText()).find()) { // Correo
            mensaje = "El correo no es correcto";
            Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show();
            comProvisional = false;
        } else if (!patron2.matcher(txtPassword.getText()).find()) { // Contraseña
            mensaje = "La contraseña debe tener al menos 6 carácteres";
            Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show();
            comProvisional = false;
        }
        return comProvisional;
    }

    /*
     * Comprobamos si hay conexión a la RED
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // Only reports whether a network is active and connected. The server can still be
        // unreachable; then the call fails and the retry logic in onPostExecute takes over.
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_correo);

        txtCorreo = findViewById(R.id.editText);
        txtPassword = findViewById(R.id.editText5);

        TextView recover_pass = findViewById(R.id.recover_pass);
        // Opens password recovery without finishing this screen, so going back returns here.
        recover_pass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LoginCorreo.this, LostPassActivity.class);
                startActivity(i);
            }
        });

    }

    private class AsyncCallWS extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // Sends the typed email, the password and Variables.empresa. An exception is ignored
            // and leaves response as the placeholder set in onPreExecute.
            String SOAP_ACTION = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
            String FUNC_NAME = getMessage("63D6499F14AD02474AA0F9F998CFED37");
            String NAMESPACE = getMessage("2FAD55A7DAE2FDA9DBC71E3CE16CB3B1");
            String URL = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");

            try {
                SoapObject Request = new SoapObject(NAMESPACE, FUNC_NAME);
                Request.addProperty(getMessage("BAEF27F5348395CE240ADCF92D208C2A"), txtCorreo.getText().toString());
                Request.addProperty(getMessage("D3B401C8186BADCF7A4C66B509FBD11D"), txtPassword.getText().toString());
                Request.addProperty(getMessage("C0FE11CCA23AC2CFBF2C49F115485970"), Variables.empresa);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;

                envelope.setOutputSoapObject(Request);
                HttpTransportSE ht = new HttpTransportSE(URL);
                ht.call(SOAP_ACTION, envelope);

                response = envelope.getResponse();

            } catch (Exception ex) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The dialog opened in goToMain is closed here, before any branch runs.
            progressBar.dismiss();
            try {
                // The service answers "-1" for wrong credentials and "-2" for a rejected email
                // format; any other text is parsed as a JSON user object. After a failed call the
                // placeholder's text is neither code and is not JSON, so the parse throws and the
                // retry branch runs.
                if (response.toString().equals("-1")) {
                    Toast toast = Toast.makeText(LoginCorreo.this, "Correo o contraseña incorrectos.", Toast.LENGTH_LONG);
                    toast.show();
                } else if (response.toString().equals("-2")) {
                    Toast toast = Toast.makeText(LoginCorreo.this, "Formato del correo incorrecto. Solo se aceptan números, letras, ., _ y @.", Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    // The user object has the id at its top level and a properties array whose
                    // index 0 holds the display name.
                    JSONObject obj = new JSONObject(response.toString());
                    JSONArray arrProperties = new JSONArray(obj.getString("properties"));

                    SharedPreferences sp = getSharedPreferences("MyPrefs", 0);
                    SharedPreferences.Editor editor = sp.edit();
                    name_usuario = arrProperties.getString(0);
                    // AsyncTaskAltaApp reads these two fields, so they must be set before
                    // task.execute below.
                    id_usuario = obj.getString("id");

                    // "Id" is the key ListaDispositivos reads back as the user id. Both
                    // social-login flags are stored as the string "false".
                    editor.putString("Id", obj.getString("id"));
                    editor.putString("Name", arrProperties.getString(0));
                    editor.putString("Correo", txtCorreo.getText().toString());
                    editor.putString("isFacebook", "false");
                    editor.putString("isGoogle", "false");
                    editor.apply();


                    AsyncTaskAltaApp task = new AsyncTaskAltaApp();
                    task.execute();
                }
                // Reached only when nothing threw, which includes the error toasts for "-1" and
                // "-2".
                numIntentos = 0;
            } catch (Exception e) {
                e.printStackTrace();
                // The count is checked before it is incremented, so failures at counts 0, 1 and 2
                // retry, three retries in all. The next failure shows the toast, and the counter
                // stays at 3 until a successful reply resets it.
                if (numIntentos <= 2) {
                    AsyncCallWS task = new AsyncCallWS();
                    task.execute();
                    numIntentos++;
                } else {
                    Toast.makeText(LoginCorreo.this, "Error de conexión", Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            response = new Object();
        }
    }

    /**
     * Second step of the login: registers this app install for the signed-in user. It is started
     * only from AsyncCallWS's success branch.
     */
    private class AsyncTaskAltaApp extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            /*
             * Solicitud de acceso con Correo
             */
            String SOAP_ACTION = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
            String FUNC_NAME = getMessage("ED4585C6C87595AF139053EA51B359BC");
            String NAMESPACE = getMessage("2FAD55A7DAE2FDA9DBC71E3CE16CB3B1");
            String URL = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
            try {
                SoapObject Request = new SoapObject(NAMESPACE, FUNC_NAME);
                Request.addProperty(getMessage("C7D147A423C5C55DA0CBDE6C730ACA93"), id_usuario);
                Request.addProperty(getMessage("275B26BEBC72997B2E5386A1D5158BAF"), name_usuario);
                Request.addProperty(getMessage("BAEF27F5348395CE240ADCF92D208C2A"), txtCorreo.getText().toString());

                // If a tag is already stored under this user id, the flag is sent as false and
                // that tag becomes the active account in AccountStorage. With no tag, or if
                // reading the preferences throws, the flag is sent as true.
                try {
                    SharedPreferences settings = getSharedPreferences("MyPrefs", 0);
                    tagHCE = settings.getString(id_usuario, null);
                    if (tagHCE != null) {
                        Request.addProperty(getMessage("0274110BF9AF96BC1CD2D56225C8B519"), false);
                        AccountStorage.DEFAULT_ACCOUNT_NUMBER = tagHCE;
                        AccountStorage.SetAccount(LoginCorreo.this, AccountStorage.DEFAULT_ACCOUNT_NUMBER);
                    } else {
                        Request.addProperty(getMessage("0274110BF9AF96BC1CD2D56225C8B519"), true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Request.addProperty(getMessage("0274110BF9AF96BC1CD2D56225C8B519"), true);
                }

                // getPackageInfo can throw NameNotFoundException. Like a transport failure, it is
                // caught below and leaves the placeholder response, which then fails JSON parsing
                // in onPostExecute and shows the registration error toast.
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = pInfo.versionName;

                Request.addProperty(getMessage("AE05FFA27067E6B67381A7D6C5534DBC"), version);
                Request.addProperty(getMessage("C0FE11CCA23AC2CFBF2C49F115485970"), Variables.empresa);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;

                envelope.setOutputSoapObject(Request);
                HttpTransportSE ht = new HttpTransportSE(URL);
                ht.call(SOAP_ACTION, envelope);

                response = envelope.getResponse();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A null response skips all handling; otherwise the reply must be a JSON object.
            if (response != null) {
                try {
                    JSONObject obj = new JSONObject(response.toString());
                    // An id of "1" means success. Any other id, or a reply that is not such an
                    // object, shows the same registration error toast.
                    if (obj.getString("id").equals("1")) {
                        SharedPreferences.Editor editor;
                        editor = getSharedPreferences("MyPrefs", 0).edit();
                        // A non-empty property is the card tag for this phone. It is stored under
                        // the user id, the key ListaDispositivos uses to put this phone's card
                        // first, and it becomes the active account in AccountStorage.
                        if (obj.getString("property").length() > 0) {
                            editor.putString(id_usuario, obj.getString("property"));
                            AccountStorage.DEFAULT_ACCOUNT_NUMBER = obj.getString("property");
                            AccountStorage.SetAccount(LoginCorreo.this, obj.getString("property"));
                        }
                        if (!obj.getString("code").trim().isEmpty())
                            editor.putString("code_user_machine", obj.getString("code"));

                        // GDPR acceptance defaults to true when the reply has no gdpr field; when
                        // the field is present, only "1" counts as accepted.
                        Boolean acceptedGdpr = true;
                        if (obj.has("gdpr"))
                            acceptedGdpr = obj.getString("gdpr").equals("1");

                        editor.apply();

                        progressBar.dismiss();
                        Intent intent = new Intent(getApplicationContext(), PrincipalActivity.class);
                        // PrincipalActivity receives the GDPR result as the boolean extra
                        // accept_gdpr.
                        intent.putExtra("accept_gdpr", acceptedGdpr);
                        startActivity(intent);
                    } else {
                        progressBar.dismiss();
                        Toast toast = Toast.makeText(LoginCorreo.this, "En estos momentos no podemos realizar el registro. Disculpe las molestias.", Toast.LENGTH_LONG);
                        toast.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressBar.dismiss();
                    Toast toast = Toast.makeText(LoginCorreo.this, "En estos momentos no podemos realizar el registro. Disculpe las molestias.", Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Overwrites the reply left by AsyncCallWS, so a failure in this call cannot be
            // mistaken for the login reply.
            response = new Object();
        }
    }
}
