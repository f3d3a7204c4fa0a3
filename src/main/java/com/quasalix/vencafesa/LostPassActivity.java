/*
 * Lets a user ask the service to start password recovery for an email address. The recover button
 * runs doRecover, which checks the email format and then starts AsyncCallWS. That task sends the
 * email and Variables.empresa in a SOAP call on a background thread. onPostExecute shows a toast
 * for the known replies, closes the screen once recovery has started, and retries failed calls up
 * to three times.
 */
package com.quasalix.vencafesa;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.regex.Pattern;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class LostPassActivity  extends AppCompatActivity {
    public Object response;
    private EditText txtCorreo;
    public int numIntentos = 0;

    static {
        System.loadLibrary("native-lib");
    }

    public native String getMessage(String param);

    private void doRecover() {
        Pattern patron = Pattern.compile("^.+@.+\\.[a-z]{2,6}$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        boolean stepOk = !txtCorreo.getText().toString().isEmpty()
                && patron.matcher(txtCorreo.getText().toString()).find();

        if (!stepOk)
            Toast.makeText(this, "El correo es incorrecto", Toast.LENGTH_LONG).show();
        else {
            AsyncCallWS task = new AsyncCallWS();
            task.execute();
        }
    }

    public void goBack(View v) {
        finish();
        overridePendingTransition(R.anim.slide_left, R.anim.exit_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lost_pass);
        txtCorreo = findViewById(R.id.editText);
        Button btnRecuperar = findViewById(R.id.button5);

        btnRecuperar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRecover();
            }
        });
    }

    private class AsyncCallWS extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            String SOAP_ACTION = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");
            String FUNC_NAME = getMessage("A1CC1803F58ED48437299C0788650C16");
            String NAMESPACE = getMessage("2FAD55A7DAE2FDA9DBC71E3CE16CB3B1");
            String URL = getMessage("A88BEA4B3702B00090EDE9F73B2C08B0");

            try {
                SoapObject Request = new SoapObject(NAMESPACE, FUNC_NAME);
                // The email is read from the field each time a task runs, so a retry sends
                // whatever is typed at that moment.
                Request.addProperty(getMessage("1B34B8233C474B8404E952991FC57B3C"), txtCorreo.getText().toString());
                Request.addProperty(getMessage("C0FE11CCA23AC2CFBF2C49F115485970"), Variables.empresa);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;

                envelope.setOutputSoapObject(Request);
                HttpTransportSE ht = new HttpTransportSE(URL);
                ht.call(SOAP_ACTION, envelope);
                response = envelope.getResponse();

            } catch (Exception ex) {
                response = null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // Only "-1" (email not found) and "0" (recovery started) produce feedback. Any
                // other text shows nothing and resets the counter. A failed call leaves no
                // response, so reading it throws.
                if (response.toString().equals("-1")) {
                    Toast toast = Toast.makeText(LostPassActivity.this, "No hemos podido encontrar el correo", Toast.LENGTH_LONG);
                    toast.show();
                } else if (response.toString().equals("0")) {
                    Toast toast = Toast.makeText(LostPassActivity.this, "Estamos trabjando en recuperar tu contraseña, revisa tu correo.", Toast.LENGTH_LONG);
                    toast.show();
                    // goBack finishes this activity with the slide animation, which returns to the
                    // previous screen.
                    goBack(null);
                }
                numIntentos = 0;
            } catch (Exception e) {
                e.printStackTrace();
                // Failures at counts 0, 1 and 2 each start a new task, three retries in all, with
                // no dialog shown meanwhile. The fourth failure shows the toast and leaves the
                // counter at 3 until a reply arrives.
                if (numIntentos <= 2) {
                    AsyncCallWS task = new AsyncCallWS();
                    task.execute();
                    numIntentos++;
                } else {
                    Toast.makeText(LostPassActivity.this, "Error de conexión", Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // The placeholder is replaced by the reply, or by null when the call fails.
            response = new Object();
        }
    }
}
