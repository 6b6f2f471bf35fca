/*
 * Login screen that opens MainActivity once the server reports a valid session. onCreate builds a
 * Volley queue over getSocketFactory's TLS setup, pre-fills the saved email and sends a GET
 * through checkSession. Tapping Login posts the email, the password and the Firebase token through
 * sendLoginRequest. Both responses pass through checkResponse, which stores user_id when status is
 * "good". loginSuccess then saves cookies and the email to shared preferences and starts
 * MainActivity.
 */
package danny.key;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Login activity. Opens the main activity directly when a valid session already exists.
 *
 */

public class Login extends AppCompatActivity {

    private Button btnLogin;
    private EditText etEmail, etPassword;
    private TextView tvNewAccount;
    /**
     * Public and static, and replaced on each onCreate. Requests added to it travel over the
     * socket factory from getSocketFactory.
     */
    public static RequestQueue loginRequestQueue;
    private StringRequest loginRequest;
    private StringRequest checkSessionRequest;
    /**
     * Both URL initializers read MainActivity.URL when the object is built. onCreate recomputes
     * them.
     */
    private String loginUrl = MainActivity.URL+"/api_submitLogin.php";
    private String validationUrl = MainActivity.URL+"/accessControl.php?check=True";
    /**
     * Read when the activity object is constructed, and again when Login is tapped. It is null
     * until Play services has handed in a token, as on a first run.
     */
    String refreshedToken = FirebaseInstanceId.getInstance().getToken();
    /**
     * Default shared preferences, written by updateSPUserId and updateSPEmail.
     */
    public SharedPreferences mSharedPref;
    /**
     * Copied from the form on each tap. getParams reads them when Volley builds the POST body.
     */
    private String email,password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Re-read here so the URLs use the value of MainActivity.URL when the activity is created,
        // not when the object was built.
        loginUrl = MainActivity.URL+"/api_submitLogin.php";
        validationUrl = MainActivity.URL+"/accessControl.php?check=True";
        setContentView(R.layout.activity_login);
        Log.i("myTag","Login onCreate();");
        // getSocketFactory also installs the process-wide HttpsURLConnection defaults. It runs
        // here, before checkSession or any login request is queued.
        loginRequestQueue = Volley.newRequestQueue(this, new HurlStack(null, getSocketFactory()));
        btnLogin = (Button)findViewById(R.id.btnLogin);
        etEmail = (EditText)findViewById(R.id.etEmail);
        etPassword = (EditText)findViewById(R.id.etPassword);
        tvNewAccount = (TextView)findViewById(R.id.tvNewAccount);

        // check shared preferences to see if an email exists, if so auto populate it on login form
        String mEmail = mPrefs.getString("email","");
        // "null" is filtered as well because updateSPEmail stores String.valueOf(email), which
        // writes the text "null" for a null email.
        if(!mEmail.equals("") && !mEmail.equals("null")) {
            etEmail.setText(mEmail);
        }
        // Runs before checkSession, whose request is the first one added to the queue.
        myVolley.startCookies(this);

        // Check whether a valid session already exists.
        checkSession();

        // If login request is submitted
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // set form data
                email = etEmail.getText().toString();
                password = etPassword.getText().toString();
                // The field values are taken at tap time, so a second tap sends whatever the form
                // holds then.
                sendLoginRequest();
            }
        });

        /**
          *
          *  Open the signup activity so user can create an account
         */

        tvNewAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("myTag","Launching signup activity");
                Intent intent = new Intent(getApplicationContext(), Signup.class); // for the system to launch a new activity
                startActivity(intent);
            }
        });
    }

    /**
     *
     * request to submit to server
     *
     */

    private void sendLoginRequest(){
        // Fetched again here because the field initializer may have run before a token existed.
        refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // set up the string request
        loginRequest = new StringRequest(Request.Method.POST, loginUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("myTag","sendLoginRequest Responded: "+response);
                try {
                    JSONObject joResponse = new JSONObject(response);
                    // True runs loginSuccess. False shows the bad-credentials toast.
                    if(checkResponse(joResponse)==true){
                        loginSuccess();
                    }
                    else if(checkResponse(joResponse)==false){
                        Toast.makeText(getApplicationContext(), "Incorrect Username or Password", Toast.LENGTH_LONG).show();
                    }
                    else{
                        Toast.makeText(getApplicationContext(), "Check Internet Connection", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // A body that is not JSON only prints a stack trace, and the user gets no
                    // message.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Reached only after the retry policy below is used up, or on an HTTP error
                // status.
                Toast.makeText(getApplicationContext(), "Network Error, Please Try Again",Toast.LENGTH_LONG).show();
                Log.i("myTag",error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls this while building the request body, so it sends the email and
                // password set by the last tap.
                Map<String, String> paramsMap = new HashMap<>();
                paramsMap.put("email", email);
                paramsMap.put("password", password);
                // Sent with the credentials, "" while there is no token yet: Volley refuses a null
                // value.
                paramsMap.put("refreshedToken", refreshedToken == null ? "" : refreshedToken);
                return paramsMap;
            }
        };
        // Timeout is 10000 ms with one retry. The default backoff multiplier of 1 makes the
        // retry's timeout 10000 + 10000 × 1 = 20000 ms.
        loginRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The queue runs the request on its own threads. Volley delivers the listeners on the main
        // thread, which the toasts rely on.
        loginRequestQueue.add(loginRequest);
    }

    /**
     *
     *  request check for an existing session on the server
     *
     * */

    private void checkSession(){
        Log.i("myTag","checkSession()");
        myVolley.logCookies();
        checkSessionRequest = new StringRequest(Request.Method.GET, validationUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("myTag","checkSession Responded: "+response);
                try {
                    JSONObject joResponse = new JSONObject(response);
                    // Only a "good" status acts here. Every other outcome is only logged, so the
                    // user can still log in by hand.
                    if(checkResponse(joResponse)==true){
                        loginSuccess();
                    }
                    else{

                        Log.i("myTag", "Login.checkSession: invalid Response.");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed check is silent on screen; the login form stays usable.
                Log.i("myTag",error.toString());
                Log.i("myTag","Login.checkSession: error Response.");
            }
        });

        // Timeout is 4000 ms with one retry at 4000 + 4000 × 1 = 8000 ms.
        checkSessionRequest.setRetryPolicy(new DefaultRetryPolicy(
                4000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        loginRequestQueue.add(checkSessionRequest); // add the string request to the request queue. This executes the request

    }

    /**
     *
     * saves the session and opens the main activity
     *
     */

    private void loginSuccess(){
        // Cookies are saved before MainActivity starts. Login is not finished, so it stays beneath
        // MainActivity on the back stack.
        myVolley.saveCookieToSP(this);
        Log.i("myTag","Session Validated, cookies saved to SP. Updating email in SP and Launching Main activity");
        // The email is taken from the form field. On the checkSession path this is the pre-filled
        // saved email, or empty when none was saved.
        updateSPEmail(etEmail.getText().toString());
        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        startActivity(intent);
    }

    /**
     *
     * helper functions
     *
     */
    private boolean checkResponse(JSONObject joResponse){
        // A missing "status" key throws, is caught, and leaves status null, so the result is
        // false. A "good" status with a missing "user_id" still returns true but leaves the stored
        // user_id unchanged.
        Boolean validated;
        String status = null;
        try {
            status = String.valueOf(joResponse.get("status"));
            Log.i("myTag", "status is: "+status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Objects.equals tolerates a null status, and only the exact text "good" matches.
        if(Objects.equals(status, "good")){
            validated = true;
            // get the user_id
            try {
                // Going through String.valueOf accepts user_id either as a JSON number or as a
                // string. For example, both 42 and "42" store "42".
                int user_id = Integer.valueOf(String.valueOf(joResponse.get("user_id")));
                updateSPUserId(user_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.i("myTag","validated should be false");
            validated = false;
        }
        Log.i("myTag","validated= "+validated);
        Log.i("myTag","status= "+status);


        myVolley.logCookies();
        return validated;
    }


    private void updateSPUserId(int user_id) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        // Stored as a string because MFirebaseMessagingService compares it with the message's
        // appUser string.
        editor.putString("user_id", String.valueOf(user_id));
        // apply() writes in the background, so the new value is visible at once in memory but may
        // not be on disk yet.
        editor.apply();
        Log.i("myTag","sharedPref user_id set to "+user_id);
    }
    private void updateSPEmail(String email){
        SharedPreferences.Editor editor = mSharedPref.edit();
        // String.valueOf turns a null email into "null", which onCreate skips when pre-filling.
        editor.putString("email", String.valueOf(email));
        editor.apply();
        Log.i("myTag","sharedPref email set to " +email);
    }

    /**
     *
     * Builds a socket factory that trusts the bundled server certificate (res/raw/server)
     * and accepts only the configured server address as host name.
     *
     */
    private SSLSocketFactory getSocketFactory() {
        TrustManagerFactory tmf = null;
        SSLContext context = null;
        // Stays null if any step below throws, and the null is what the method returns.
        SSLSocketFactory factory = null;
        Log.i("myTag","Login.getSocketFactory()");

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = getResources().openRawResource(R.raw.server);
            Log.i("myTag","socketFactory read the certificate from res/raw/server.crt");
            Certificate ca;
            try {
                // The finally block closes the resource stream even when parsing fails.
                ca = cf.generateCertificate(caInput);
                Log.i("myTag", "Login.getSocketFactory: cert ca="+((X509Certificate) ca).getSubjectDN());
            } finally {
                caInput.close();
            }

            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with nulls creates an empty store, so the bundled certificate is its only
            // entry.
            keyStore.load(null, null);
            Log.i("myTag","socketFactory adding cert to keystore");
            keyStore.setCertificateEntry("ca", ca);

            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            // Server chains are checked only against that single certificate.
            tmf.init(keyStore);


            // accept only the configured server address
            HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    Log.i("myTag", "socketFactory @override verify(): "+session.getCipherSuite());
                    // compareTo is an exact, case-sensitive match, so a URL host spelled
                    // differently from MainActivity.ip fails verification even if it names the
                    // same machine.
                    Boolean boolResult = hostname.compareTo(MainActivity.ip)==0;
                    Log.i("myTag","socketFactory @override verify(): returning: "+boolResult);
                    return hostname.compareTo(MainActivity.ip)==0;
                }
            };
            // Process-wide: every later HttpsURLConnection, including the ones HurlStack opens,
            // uses this verifier.
            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);


            context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            // Also becomes the default for every HttpsURLConnection in the process, not only this
            // queue.
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            factory = context.getSocketFactory();



        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        // Null here means one of the caught steps failed.
        return factory;
    }

}
