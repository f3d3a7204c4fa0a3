/*
 * Registers a new user by email. The form's name, email and password are checked locally, then a
 * first SOAP call creates the account. When that call returns a user id, a second SOAP call
 * registers the app for that id before the main screen opens. goToMain starts the chain, and
 * AsyncCallWS launches AsyncTaskAltaApp from its onPostExecute, so the two calls run in that
 * order. Both tasks pass their result through the shared response field and keep user data in the
 * private "MyPrefs" preferences, where the id from the first call becomes the key the second call
 * reads and writes.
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
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class RegistroCorreo extends AppCompatActivity {

    /**
     * <----------- VARIABLES ----------->
     */
    //Textos del layout
    private TextView tv_registro_correo_1;
    //Datos del usuario
    public String id_usuario, name_usuario;
    /**
     * Holds the raw result of the SOAP task that ran last; each task's onPreExecute replaces it
     * with a plain Object before the request, and onPostExecute reads it on the UI thread.
     */
    public Object response;
    public EditText txtNombre , txtCorreo, txtPassword;
    /**
     * Set back to 0 after the first call's result is handled without an exception.
     */
    public int numIntentos = 0;
    public String email_usuario = "";
    /**
     * Account tag read from preferences under the user id; when present it is reused, and the
     * second call is told so through its last flag.
     */
    public String tagHCE;
    /**
     * Must be ticked for comprobarTextos to pass.
     */
    private CheckBox politics;
    private TextView gdpr;

    /**
     * <----------- MÉTODOS ----------->
     */
    private boolean comprobarTextos(){
        // Stays true; the method returns false at the first failing check, so only input that
        // passes all four checks reaches the final return.
        Boolean correcto = true;
        // The leading group may match nothing, so any name of three or more characters passes:
        // "Al" fails, "Ana" passes.
        Pattern patron_nombre       = Pattern.compile("^([A-Za-z0-9]*).{3,}$",Pattern.UNICODE_CASE);
        Pattern patron_correo       = Pattern.compile("^.+@.+\\.[a-z]{2,6}$",Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        // Requires six or more characters with no whitespace; the first lookahead accepts a
        // lowercase letter anywhere or an uppercase letter or digit at the start, so "abc123" and
        // "ABCDEF" pass while "ab 123" fails.
        Pattern patron_password     = Pattern.compile("^(?=.*[a-z]|[A-Z]|[0-9])(?=\\S+$).{6,}$",Pattern.UNICODE_CASE);
        Matcher mtch_nombre         = patron_nombre.matcher(this.txtNombre.getText());
        Matcher mtch_correo         = patron_correo.matcher(this.txtCorreo.getText());
        Matcher mtch_password       = patron_password.matcher(this.txtPassword.getText());

        // Checks run in form order (name, email, password, then the policy box), so the user sees
        // one message at a time.
        if (!mtch_nombre.find()){
            Toast.makeText(RegistroCorreo.this,"Completa el campo del nombre",Toast.LENGTH_LONG).show();
            return false;
        }else{
            if (!mtch_correo.find()){
                Toast.makeText(RegistroCorreo.this,"El correo no es correcto",Toast.LENGTH_LONG).show();
                return false;
            }else{
                if (!mtch_password.find()){
                    Toast.makeText(RegistroCorreo.this,"La contraseña debe tener al menos 6 carácteres",Toast.LENGTH_LONG).show();
                    return false;
                }else {
                    if (!politics.isChecked()){
                        Toast.makeText(this, "Tienes que aceptar las políticas para poder continuar", Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
            }
        }
        return correcto;
    }
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network or it is not connected; goToMain then shows an
        // error instead of calling the service.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    /**
     * Second call: registers the app for the id returned by AsyncCallWS, sending id, name, email,
     * app version and company, and on success stores the account tag it gets back.
     */
    private class AsyncTaskAltaApp extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {

            // The endpoint, action, namespace and property names are obtained at run time from the
            // native getMessage.
            String SOAP_ACTION            = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
            String METHOD_NAME            = getMessage("ED4585C6C87595AF139053EA51B359BC");
            String NAMESPACE              = getMessage("2FAD55A7DAE2FDA9DBC71E3CE16CB3B1");
            String URL                    = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");

            try {
                // Creamos el objeto soap
                SoapObject soapObject = new SoapObject(NAMESPACE, METHOD_NAME);

                // Ahora añadimos las propiedades
                soapObject.addProperty(getMessage("C7D147A423C5C55DA0CBDE6C730ACA93"),
                                    RegistroCorreo.this.id_usuario);
                soapObject.addProperty(getMessage("275B26BEBC72997B2E5386A1D5158BAF"),
                                    txtNombre.getText().toString());
                soapObject.addProperty(getMessage("BAEF27F5348395CE240ADCF92D208C2A"),
                                    txtCorreo.getText().toString());

                // A failure while reading the preference sends true for the last flag, the same as
                // having no stored tag.
                try{
                    SharedPreferences settings = getSharedPreferences("MyPrefs",MODE_PRIVATE);
                    tagHCE = settings.getString(RegistroCorreo.this.id_usuario, null);

                    // With a tag already stored for this id, the flag is false and the tag is set
                    // as the current account before the call.
                    if(tagHCE != null) {
                        soapObject.addProperty(getMessage("0274110BF9AF96BC1CD2D56225C8B519"),
                                Boolean.valueOf(false));
                        AccountStorage.DEFAULT_ACCOUNT_NUMBER = tagHCE;
                        AccountStorage.SetAccount(RegistroCorreo.this,tagHCE);
                    } else {
                        soapObject.addProperty(getMessage("0274110BF9AF96BC1CD2D56225C8B519"),
                                Boolean.valueOf(true));

                    }
                }catch(Exception ex){
                    soapObject.addProperty(getMessage("0274110BF9AF96BC1CD2D56225C8B519"),
                            Boolean.valueOf(true));

                }


                //Obtenemos la versión actual de la app
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                // The versionName of the installed package is sent along with the request.
                String version = pInfo.versionName;

                soapObject.addProperty(getMessage("AE05FFA27067E6B67381A7D6C5534DBC"),
                        version );

                soapObject.addProperty(getMessage("C0FE11CCA23AC2CFBF2C49F115485970"),
                        Variables.empresa );


                // Creamos un objeto sobre e indicamos soap version
                SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

                // Makes ksoap2 write the request in the form .NET web services expect.
                soapEnvelope.dotNet = true;
                soapEnvelope.setOutputSoapObject(soapObject);

                // Creamos el objeto transporte
                HttpTransportSE transportSE = new HttpTransportSE(URL);

                // Invocamos el webservice
                transportSE.call(SOAP_ACTION, soapEnvelope);

                // Obtenemos la respuesta
                response = soapEnvelope.getResponse();

            } catch (Exception e) {
            }

            return null;
        }
        @Override
        protected void onPostExecute(Void result) {

            // If the call failed, response is still the Object set in onPreExecute; its toString
            // is not JSON, so the JSONException branch closes the dialog and shows the error
            // toast.
            if (response != null) {

                //Creamos el objeto JSON
                JSONObject object = null;
                try {
                    object = new JSONObject(response.toString());
                    // Only id "1" counts as success; any other id, or a missing "id", "property"
                    // or "code" key, ends in the error toast.
                    if (object.getString("id").equals("1")) {

                        //Obtenemos shared preferences
                        SharedPreferences settings = getSharedPreferences("MyPrefs", MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();

                        //Guardamos variables
                        if (object.getString("property").length() > 0) {
                            // The tag is stored under the user id itself, which is the key the
                            // next run of this task reads in doInBackground.
                            editor.putString(RegistroCorreo.this.id_usuario, object.getString("property"));
                            AccountStorage.DEFAULT_ACCOUNT_NUMBER = object.getString("property");
                            AccountStorage.SetAccount(RegistroCorreo.this,object.getString("property"));
                        }

                        // A blank or whitespace-only code leaves any earlier "code_user_machine"
                        // value unchanged.
                        if (!object.getString("code").trim().isEmpty()) {
                            editor.putString("code_user_machine",object.getString("code"));
                        }

                        // apply writes to disk in the background, while later getSharedPreferences
                        // reads in this process already see the new values.
                        editor.apply();

                        //Cerramos el spinner y abrimos la pantalla principal
                        progressBar.dismiss();
                        // PrincipalActivity opens only on this success path.
                        Intent intent = new Intent(getApplicationContext(), PrincipalActivity.class);
                        startActivity(intent);

                    }else{
                        //Cerramos el spinner
                        progressBar.dismiss();
                        //mostrar el mensaje de que no funciona
                        Toast.makeText(RegistroCorreo.this, "En estos momentos no podemos realizar el registro. Disculpe las molestias.",Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {

                    //Cerramos el spinner
                    progressBar.dismiss();
                    //mostrar el mensaje de que no funciona
                    Toast.makeText(RegistroCorreo.this, "En estos momentos no podemos realizar el registro. Disculpe las molestias.",Toast.LENGTH_LONG).show();
                }
            }
        }
        @Override
        protected void onPreExecute() {
            // Resetting the field means this run never reads the previous task's result.
            response = new Object();
        }
    }
    /**
     * First call: creates the account from email, password and name plus company and a fixed true
     * flag; onPostExecute treats "-1" and "-2" as errors and any other value as the new user id.
     */
    private class AsyncCallWS extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {

            String SOAP_ACTION            = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
            String METHOD_NAME            = getMessage("500515040F21AD8C82E7590952A87FD8");
            String NAMESPACE              = getMessage("2FAD55A7DAE2FDA9DBC71E3CE16CB3B1");
            String URL                    = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");

            try {
                // Creamos el objeto soap
                SoapObject soapObject = new SoapObject(NAMESPACE, METHOD_NAME);

                // Ahora añadimos las propiedades
                soapObject.addProperty(getMessage("BAEF27F5348395CE240ADCF92D208C2A"), txtCorreo.getText().toString());
                soapObject.addProperty(getMessage("D3B401C8186BADCF7A4C66B509FBD11D"), txtPassword.getText().toString());
                soapObject.addProperty(getMessage("D42D240155FF7812CD33F3B90B414313"), txtNombre.getText().toString());

                // Añadimos empresa
                soapObject.addProperty(getMessage("C0FE11CCA23AC2CFBF2C49F115485970"),
                        Variables.empresa );
                soapObject.addProperty(getMessage("389B965E4EEC297FD14EA5A54688B00D"),
                        Boolean.valueOf(true));
                // Creamos un objeto sobre e indicamos soap version
                SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

                soapEnvelope.dotNet = true;
                soapEnvelope.setOutputSoapObject(soapObject);

                // Creamos el objeto transporte
                HttpTransportSE transportSE = new HttpTransportSE(URL);

                // Invocamos el webservice
                transportSE.call(SOAP_ACTION, soapEnvelope);

                // Obtenemos la respuesta
                response = soapEnvelope.getResponse();

            } catch (Exception e) {
                // A failed call leaves null, so response.toString() in onPostExecute throws and
                // the catch shows the generic error toast.
                response = null;
            }

            return null;
        }
        @Override
        protected void onPostExecute(Void result) {

            //Cerramos el spinner
            progressBar.dismiss();

            try{
                // For example, "-1" shows the duplicate-email toast and "-2" the format toast; in
                // both cases nothing is saved and no second call starts.
                if (RegistroCorreo.this.response.toString().equals("-1")) {

                    Toast.makeText(RegistroCorreo.this,"El correo ya está registrado.",Toast.LENGTH_LONG).show();

                }else {
                    if(RegistroCorreo.this.response.toString().equals("-2")) {

                        Toast.makeText(RegistroCorreo.this,"Formato del correo incorrecto. Solo se aceptan números, letras, ., _ y @.",Toast.LENGTH_LONG).show();

                    }else{

                        //Obtenemos shared preferences
                        SharedPreferences settings = getSharedPreferences("MyPrefs", MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();

                        //Guardamos variables
                        id_usuario = response.toString();
                        editor.putString("Id", response.toString());
                        editor.putString("Name", txtNombre.getText().toString());
                        editor.putString("Correo", txtCorreo.getText().toString());
                        // Both social sign-in flags are stored as the string "false" for an email
                        // registration.
                        editor.putString("isFacebook", "false");
                        editor.putString("isGoogle", "false");
                        editor.apply();

                        //Damos de alta el registro en la base de datos
                        new AsyncTaskAltaApp().execute();

                    }
                }

                // Also reached after the two error toasts, not only after success.
                numIntentos = 0;

            }catch (Exception ex){
                //mostrar el mensaje de que no funciona
                Toast.makeText(RegistroCorreo.this, "En estos momentos no podemos realizar el registro. Disculpe las molestias.",Toast.LENGTH_LONG).show();
            }
        }
        @Override
        protected void onPreExecute() {
            // Same reset as in the other task; here doInBackground overwrites it with null on
            // failure.
            response = new Object();
        }
    }
    /**
     * Created in goToMain before AsyncCallWS starts; both tasks' onPostExecute dismiss it, so it
     * must exist before either task finishes.
     */
    public ProgressDialog progressBar;
    private void openGDPR() {
        // Abrimos la pantalla de políticas
        Intent intent = new Intent(this, GDPR.class);
        startActivity(intent);
        // Cancelamos animacions y cargamos las nuestras
        overridePendingTransition(R.anim.slide_right, R.anim.exit_left);
    }

    /**
     * <----------- EVENTOS ----------->
     */

    //Volver atrás con el botón
    public void goBack(View view) {
        // Uses the default back handling, closing this screen.
        super.onBackPressed();
    }
    //Abrir pantalla
    public void goToLogin(View view) {
        Intent intent = new Intent(RegistroCorreo.this, LoginCorreo.class);
        startActivity(intent);
        // Cancelamos animacions y cargamos las nuestras
        overridePendingTransition(R.anim.slide_right, R.anim.exit_left);
    }
    //Abrir pantalla
    public void goToMain(View view) {

        // Only valid input followed by an available network leads to the dialog and the first
        // call; otherwise a toast explains why nothing happened.
        if(comprobarTextos()){

            if (isNetworkAvailable()) {
                this.progressBar = ProgressDialog.show(this, "Identificando", "Esperando respuesta...");
                AsyncCallWS task = new AsyncCallWS();
                task.execute();
            } else {
                Toast.makeText(this, "Error de conexión",Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * <----------- SOBRECARGAS ----------->
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro_correo);

        //Obtenemos el objeto texto 1
        tv_registro_correo_1 = findViewById(R.id.tv_registro_correo_1);

        //Obtenemos el objeto nombre
        txtNombre = findViewById(R.id.editText2);
        //Obtenemos el objeto correo
        txtCorreo = findViewById(R.id.editText3);
        //Obtenemos el objeto password
        txtPassword = findViewById(R.id.editText4);

        //Links políticas
        politics = findViewById(R.id.politics);
        gdpr = findViewById(R.id.gdpr);

        gdpr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGDPR();
            }
        });
        // The whole policy text gets an underline span from index 0 to its length, and tapping it
        // opens GDPR through the listener above.
        String content = getString(R.string.politicas_link); // Need to underline
        SpannableString ss = new SpannableString(content);
        ss.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        gdpr.setText(ss);

        //Cargamos el texto del registro
        tv_registro_correo_1.setText(Variables.registro_correo);
    }
    /**
     * Returns the protocol strings for a given key; implemented in the native library loaded
     * below.
     */
    public native String getMessage(String key);
    static {
        // Runs once when the class is loaded, so getMessage is bound before any task can call it.
        System.loadLibrary("native-lib");
    }
}
