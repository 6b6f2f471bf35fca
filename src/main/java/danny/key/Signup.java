/*
 * Account creation screen. The button first checks that none of the five fields is blank after
 * trimming, then posts them to api_signup.php on Login's request queue. A "received" answer shows
 * a confirmation and finishes this activity. Any other answer is reported as the e-mail being
 * taken, and a network failure shows a retry toast.
 */
package danny.key;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates an account (name, e-mail, password, age, gender) and returns to Login, whose request
 * queue already trusts the server's certificate.
 */
public class Signup extends AppCompatActivity {
    private String signupUrl = MainActivity.URL + "/api_signup.php";
    private EditText etName, etEmail, etPassword, etAge, etGender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        setTitle("New Account");
        etName = (EditText) findViewById(R.id.etName);
        etEmail = (EditText) findViewById(R.id.etEmail);
        etPassword = (EditText) findViewById(R.id.etPassword);
        etAge = (EditText) findViewById(R.id.etAge);
        etGender = (EditText) findViewById(R.id.etGender);
        Button btnSignup = (Button) findViewById(R.id.btnSignup);
        btnSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at the first blank field with a single toast, so no request is sent until
                // all five hold text.
                for (EditText field : new EditText[]{etName, etEmail, etPassword, etAge, etGender}) {
                    if (field.getText().toString().trim().equals("")) {
                        Toast.makeText(Signup.this, "Please fill in every field", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                sendSignupRequest();
            }
        });
    }

    private void sendSignupRequest() {
        StringRequest signupRequest = new StringRequest(Request.Method.POST, signupUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Unlike the other screens, this response is not passed through
                // myVolley.checkSessionFromResponse.
                Log.i("myTag", "sendSignupRequest Responded: " + response);
                if (response.equals("received")) {
                    Toast.makeText(getApplicationContext(), "Account created. Please sign in.", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), "That e-mail already has an account", Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), "Network Error, Please Try Again", Toast.LENGTH_LONG).show();
                Log.i("myTag", error.toString());
            }
        }) {
            // Fields are read when Volley builds the body, not at click time. Name, e-mail, age
            // and gender are trimmed, but the password is sent exactly as typed, spaces included.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> paramsMap = new HashMap<>();
                paramsMap.put("name", etName.getText().toString().trim());
                paramsMap.put("email", etEmail.getText().toString().trim());
                paramsMap.put("password", etPassword.getText().toString());
                paramsMap.put("age", etAge.getText().toString().trim());
                paramsMap.put("gender", etGender.getText().toString().trim());
                return paramsMap;
            }
        };
        Login.loginRequestQueue.add(signupRequest);
    }
}
