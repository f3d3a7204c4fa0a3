/*
 * Account deletion screen. It shows the stored balance and lets the user type a reason, then asks
 * for confirmation in a panel. It sends a SOAP request to delete the account and, on success, ends
 * the session and restarts the app. Confirmation starts AsyncCallWS, whose background step runs
 * calculate. calculate and onPostExecute exchange data only through the shared response field. A
 * server answer of "-1" is treated as a refusal, a failed call leads to automatic retries, and any
 * other answer runs exit.
 */
package com.quasalix.vencafesa;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Registers itself as the connection-failure listener of the auto-managed Google client built in
 * onCreate.
 */
public class eliminar_cuenta extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {


    /**
     * Confirmation panel. hideViews and hideConfirm make it INVISIBLE and eliminar makes it
     * VISIBLE, so the layout keeps its space either way.
     */
    public LinearLayout viewCerrar;
    public TextView txtSaldo;
    public EditText txtRazones;
    /**
     * Balance text read from preferences on every onResume and shown as-is, with no parsing.
     */
    public String saldo;
    /**
     * User identifier read from preferences on every onResume and sent as the first SOAP property.
     */
    public String id;

    static {
        // Runs once when the class is first used, so the native getMessage implementation is
        // linked before any instance can call it.
        System.loadLibrary("native-lib");
    }

    /**
     * Implemented in the native library. calculate uses its results as the SOAP action, method
     * name, namespace, endpoint and property names.
     */
    public native String getMessage(String str);

    public ProgressDialog progressBar;
    /**
     * Written on the background thread by calculate and read on the main thread in onPostExecute.
     * AsyncTask runs doInBackground before onPostExecute, so the read sees the value written
     * there.
     */
    public Object response;
    /**
     * Counts automatic retries of the deletion call. It is reset to 0 only after a response that
     * could be read.
     */
    public int numIntentos = 0;


    public GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eliminar_cuenta);

        txtSaldo = findViewById(R.id.textView8);
        txtRazones = findViewById(R.id.editText2);
        viewCerrar = findViewById(R.id.viewCerrar2);

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        // enableAutoManage ties connecting and disconnecting the client to this activity's
        // lifecycle and routes failures to onConnectionFailed. exit needs this client for
        // revokeAccess.
        mGoogleApiClient = new GoogleApiClient.Builder(this).enableAutoManage(this, this).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the screen, so the confirmation panel never stays open across a
        // pause.
        hideViews();
        loadData();
    }


    private void loadData() {
        SharedPreferences sharedpreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // The current field value is the fallback, so a missing key keeps the previous value. On
        // the first load that value is null, and the label then reads "Saldo: null €".
        id = sharedpreferences.getString("Id", this.id);
        saldo = sharedpreferences.getString("saldo", this.saldo);

        txtSaldo.setText("Saldo: " + saldo + " €");
    }

    private void hideViews() {
        viewCerrar.setVisibility(View.INVISIBLE);
    }


    public void calculate() {//variables de entrada
        // Every SOAP constant and property name is fetched from the native getMessage call instead
        // of being written here as a literal.
        final String SOAP_ACTION = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
        final String METHOD_NAME = getMessage("34FE7FF844D273CECDDA66E71609B2A4");
        final String NAMESPACE = getMessage("2FAD55A7DAE2FDA9DBC71E3CE16CB3B1");
        final String URL = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");

        try {
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            PropertyInfo PI_idUsuario = new PropertyInfo();
            PI_idUsuario.setName(getMessage("C7D147A423C5C55DA0CBDE6C730ACA93"));
            // A null id throws here. The catch below turns that into a null response, which then
            // goes down the retry path.
            PI_idUsuario.setValue(id.toString());
            PI_idUsuario.setType(String.class);
            Request.addProperty(PI_idUsuario);

            PropertyInfo PI_mensaje = new PropertyInfo();
            PI_mensaje.setName(getMessage("1325BDE323A2E3740DA32093E257FF65"));
            // Sent as typed, so an empty reason is sent as an empty string.
            PI_mensaje.setValue(txtRazones.getText().toString());
            PI_mensaje.setType(String.class);
            Request.addProperty(PI_mensaje);

            PropertyInfo PI_codigoEmpresa = new PropertyInfo();
            PI_codigoEmpresa.setName(getMessage("C0FE11CCA23AC2CFBF2C49F115485970"));
            // Reads the in-memory company code, so a company chosen by QR scan earlier in the same
            // process is the one sent.
            PI_codigoEmpresa.setValue(Variables.empresa);
            PI_codigoEmpresa.setType(Integer.class);
            Request.addProperty(PI_codigoEmpresa);

            //propiedades de envio
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Switches ksoap2 to the serialization conventions expected by .NET web services.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(Request);
            //por donde sale
            HttpTransportSE transporte = new HttpTransportSE(URL);
            // Blocking network call. That is why calculate is reached only from doInBackground and
            // never on the main thread.
            transporte.call(SOAP_ACTION, envelope);

            // getResponse gives the first value of the response body, and onPostExecute compares
            // its string form with "-1".
            response = envelope.getResponse();


        } catch (Exception ex) {
            ex.getMessage();
            // Every failure leaves response null. In onPostExecute, calling toString on null
            // throws, and that exception is what triggers the retry logic.
            response = null;
        }

    }//calculate

    /**
     * Clears the stored session, ends the Google or Facebook session and relaunches the app. The
     * View argument is never read, which is why onPostExecute can pass null.
     */
    public void exit(View view) {

        boolean connect = true;
        boolean isFacebook = false;
        boolean isGoogle = false;

        SharedPreferences sharedpreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

        // Both provider flags are read before the keys are removed below; reading them afterwards
        // would give the "false" defaults and skip the provider sign-out.
        String isFacebookVariable = sharedpreferences.getString("isFacebook", "false");
        String isGoogleVariable = sharedpreferences.getString("isGoogle", "false");

        // Only the session keys are removed, so other entries such as "saldo" stay in "MyPrefs".
        // Each removal is applied as a separate edit.
        sharedpreferences.edit().remove("Id").apply();
        sharedpreferences.edit().remove("Correo").apply();
        sharedpreferences.edit().remove("Name").apply();
        sharedpreferences.edit().remove("isFacebook").apply();
        sharedpreferences.edit().remove("isGoogle").apply();


        // Google takes precedence: when both flags are "true", only the Google path runs and the
        // Facebook logout is skipped.
        if (isGoogleVariable.equals("true")) {
            isGoogle = true;
        } else {
            if (isFacebookVariable.equals("true")) {
                isFacebook = true;

            }
        }

        if (isGoogle == true) {
            // revokeAccess completes asynchronously, so the relaunch happens inside its callback.
            // Setting connect to false stops the immediate relaunch below from running before
            // revocation finishes.
            Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mStartActivity);
                }
            });

            connect = false;
        } else {
            if (isFacebook == true) {
                LoginManager.getInstance().logOut();
            }
        }


        // The Facebook and no-provider paths relaunch at once through the package's launch intent,
        // with CLEAR_TOP instead of the CLEAR_TASK used after Google revocation.
        if (connect == true) {

            Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mStartActivity);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Also fires if the Google client cannot connect, which the toast reports as a sign-out
        // error.
        Toast.makeText(this, "Error al desconectar", Toast.LENGTH_LONG).show();
    }

    public void eliminar(View view) {
        viewCerrar.setVisibility(View.VISIBLE);
    }

    public void hideConfirm(View view) {
        viewCerrar.setVisibility(View.INVISIBLE);
    }

    public void confirmEliminar(View view) {

        // The dialog is kept in a field so onPostExecute can dismiss it. Retries started from
        // onPostExecute do not show a new one.
        progressBar = ProgressDialog.show(this, "Conectando", "Esperando respuesta...");
        AsyncCallWS task = new AsyncCallWS();
        task.execute();
    }

    public void goBack(View view) {
        finish();
        overridePendingTransition(R.anim.slide_left, R.anim.exit_right);
    }

    private class AsyncCallWS extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Replaces the previous result before the background call; calculate always overwrites
            // it, with null on failure.
            response = new Object();
        }

        @Override
        protected Void doInBackground(Void... params) {
            calculate();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressBar.dismiss();

            try {
                // Only the exact string "-1" counts as a refusal. Any other readable answer is
                // taken as success and signs the user out.
                if (response.toString().equals("-1")) {
                    Toast.makeText(eliminar_cuenta.this, "Problemas al eliminar, vuelva a intentar.", Toast.LENGTH_LONG).show();
                } else {
                    exit(null);
                }

                // A readable answer, whether refusal or success, clears the retry count.
                numIntentos = 0;

            } catch (Exception ex) {
                ex.printStackTrace();
                // With the counter at 0, 1 and 2 a new task starts and the counter is incremented,
                // so a persistently failing call runs four times in all: the first attempt plus
                // three retries. At 3 the error toast is shown instead.
                if (numIntentos <= 2) {
                    AsyncCallWS task = new AsyncCallWS();
                    task.execute();
                    numIntentos++;
                } else {
                    Toast.makeText(eliminar_cuenta.this, "Problemas al eliminar, vuelva a intentar.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }


}
