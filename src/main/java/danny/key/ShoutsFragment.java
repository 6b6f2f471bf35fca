/*
 * Shows shouts within a distance chosen on a seek bar as an expandable list, lets the user post a
 * new shout, and reloads the list on demand. requestShoutsList fetches the list for the current
 * distance. setupShouts parses the reply into alShouts, the list ShoutsAdapter reads, and notifies
 * the adapter. The raw reply is also kept in SharedPreferences under "shouts", so the next
 * onCreateView can show it before a fresh request returns. A reload runs when the slider is
 * released, after a shout or comment is accepted, and on a "refresh" local broadcast received
 * while the fragment is resumed.
 */
package danny.key;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class ShoutsFragment extends Fragment {

    /**
     * The selected distance is appended to this URL; for example, progress 25 gives
     * "...?distance=25".
     */
    private String shoutListURL = MainActivity.URL + "/api_getShoutList.php?distance=";
    private String postShoutURL = MainActivity.URL + "/api_postShout.php";
    /**
     * Shared with the adapter, so it is refilled in place and never replaced.
     */
    public ArrayList<JSONObject> alShouts = new ArrayList<>();
    /**
     * Position of the last expanded group, or -1 before any expansion; used to keep only one shout
     * open.
     */
    int lastGroup = -1;
    private SeekBar sbDistance;
    private TextView tvDistance;
    private Button btnNew;
    private ExpandableListView lvShoutList;
    /**
     * Typed as the interface, so setupShouts casts it to call notifyDataSetChanged.
     */
    private ExpandableListAdapter ShoutsAdapter;
    /**
     * Holds the latest shout upload request.
     */
    private StringRequest srSubmitShout;
    private SharedPreferences mSharedPref;
    /**
     * The latest new-shout popup; submitShout dismisses it on success.
     */
    PopupWindow popupWindow = null;
    UserViewListener mUserViewListener;





    public ShoutsFragment() {

        // Required empty public constructor
    }


    @Override
    public void onAttach(Context context) {
        Activity activity = null;
        super.onAttach(context);
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        try {
            mUserViewListener = (UserViewListener) activity;
            MainActivity.mainActivityContext.setTitle("Shouts");
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    /**
     * Implemented by the host activity; ShoutsAdapter calls openUserView with an author's id when
     * the author picture is tapped.
     */
    public interface UserViewListener {
        void openUserView(String _id);
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_shouts, null);
        // Lets this fragment take part in the options menu, so onPrepareOptionsMenu is called.
        setHasOptionsMenu(true);

        sbDistance = (SeekBar) view.findViewById(R.id.sbDistance);
        tvDistance = (TextView) view.findViewById(R.id.tvDistance);
        btnNew = (Button) view.findViewById(R.id.btnNew);
        lvShoutList = (ExpandableListView) view.findViewById(R.id.lvShoutList);

        // Sets the label from the slider's starting value before any drag happens.
        updateTVDistance(sbDistance.getProgress());

        // Lets views inside rows, such as the new-comment text, take focus and clicks, while the
        // list itself is made neither focusable nor clickable.
        lvShoutList.setItemsCanFocus(true);
        lvShoutList.setFocusable(false);
        lvShoutList.setFocusableInTouchMode(false);
        lvShoutList.setClickable(false);
        // Built after onAttach has set mUserViewListener, and given this fragment's own alShouts
        // so both work on one list.
        ShoutsAdapter = new ShoutsAdapter(MainActivity.mainActivityContext, view, alShouts, mUserViewListener, this);
        lvShoutList.setAdapter(ShoutsAdapter);

        mSharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        Log.i("danny", "Checking SPs for shouts");
        // A cached reply from the last accepted request is shown at once, and the fresh request
        // below replaces it when it returns.
        String sShouts = mSharedPref.getString("shouts", "");
        if (!sShouts.equals("")) {
            Log.i("danny", "shouts json found in SP, passing to setupShouts");
            setupShouts(sShouts);
        }
        requestShoutsList();

        // Keeps one shout expanded. Expanding group 5 while group 2 is open collapses 2 and
        // records 5; re-expanding the same group collapses nothing.
        lvShoutList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                if (lastGroup != -1) {
                    if (groupPosition != lastGroup)
                        lvShoutList.collapseGroup(lastGroup);
                }
                lastGroup = groupPosition;
            }
        });


        btnNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final EditText etShout;

                // A new popup is built on each tap, anchored to the tapped button and placed 256
                // pixels above center.
                View popupView = LayoutInflater.from(MainActivity.mainActivityContext).inflate(R.layout.shout_popup, null, false);
                popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(true);

                popupWindow.showAtLocation(view, Gravity.CENTER, 0, -256);

                // Gives the popup the action bar color when the navigation bar color was
                // customized; otherwise the layout's own background stays.
                if (MainActivity.isColorCustomized("navBar")){
                    Log.i("danny", "ShoutsFrag.btnNew.onClick: navBar color was customized. Calling ColorsClass.getActionBarColor() and setting popup background to that colorDrawable.");
                    ConstraintLayout clPopup = (ConstraintLayout) popupView.findViewById(R.id.clPopup);
                    clPopup.setBackgroundColor(ColorsClass.getActionBarColor());

                }
                else{
                    Log.i("danny","ShoutsFrag.btnNew.onClick: navBar color not customized. Using default color for new shout popup");
                }

                Button btnSend = (Button) popupView.findViewById(R.id.btnSend);
                etShout = (EditText) popupView.findViewById(R.id.etComment);

                // The popup stays open after Send. submitShout closes it only when the server
                // answers "received", so after an error the text is still there to send again.
                btnSend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitShout(String.valueOf(etShout.getText()));
                        Toast.makeText(getContext(), "Uploading Shout...", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        // The label follows every step of the drag, but the list is fetched only once, when the
        // thumb is released.
        sbDistance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                requestShoutsList();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              updateTVDistance(progress);

            }
        });









        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Makes the refresh item visible while this fragment is shown.
        MenuItem refreshMenuItem;
        refreshMenuItem = menu.findItem(R.id.menu_refresh);
        refreshMenuItem.setVisible(true);
    }

    public void requestShoutsList() {
        // The distance is captured when the request is built, so the reply can be matched against
        // the slider later.
        final int progress = sbDistance.getProgress();
        Log.i("danny", "running requestShoutsList");
        String getShoutListURL = shoutListURL + progress;
        StringRequest mRequest = new StringRequest(Request.Method.GET, getShoutListURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // response
                if(myVolley.checkSessionFromResponse(response, MainActivity.mainActivityContext)) {
                    Log.i("danny", "response received from requestShoutsList: " + response);
                    // An answer for a distance the slider has since left comes late: drop it.
                    if (progress != sbDistance.getProgress()) return;
                    setupShouts(response);
                    // Stores the accepted reply as the cache read by onCreateView; apply writes it
                    // in the background.
                    SharedPreferences.Editor editor = mSharedPref.edit();
                    editor.putString("shouts", (response));
                    editor.apply();
                    Log.i("danny", "json stored in SP 'shouts'");
                }
            }

        }, new Response.ErrorListener() {
            // Network errors are only logged, and the list keeps showing what it had.
            @Override
            public void onErrorResponse(VolleyError error) {
                // error
                Log.i("danny", error.toString());

            }
        }
        ) {
        };

        // Add the request to the RequestQueue.

        mRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Each try times out after 10000 ms, with Volley's default retries and backoff, on the
        // queue shared through MainActivity.
        MainActivity.mainRequestQueue.add(mRequest);
    }

    /**
     * Posts the shout text as the single form field content. After a session-checked reply of
     * exactly "received", the popup is closed and the list reloaded; any other reply leaves the
     * popup open.
     */
    private void submitShout(final String message){

        srSubmitShout = new StringRequest(Request.Method.POST, postShoutURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(myVolley.checkSessionFromResponse(response, MainActivity.mainActivityContext)) {
                    Log.i("danny", "submitShout Responded: " + response);
                    if (response.equals("received")) {
                        // popupWindow is the popup opened by the latest tap on btnNew.
                        popupWindow.dismiss();
                        requestShoutsList();
                    }
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // error
                // The activity's context, as the fragment may be gone by now.
                Toast.makeText(MainActivity.mainActivityContext, "Network Error, Please Try Again", Toast.LENGTH_LONG).show();
                Log.i("danny", error.toString());

            }
        }
        )
        {
            @Override

            protected Map<String, String> getParams() throws AuthFailureError
            {
                Map<String, String> paramsMap = new HashMap<>();
                paramsMap.put("content", message);

                return paramsMap;
            }
        };

        // Add the request to the RequestQueue.

        srSubmitShout.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MainActivity.mainRequestQueue.add(srSubmitShout);

    }


    //register refreshReceiver when fragment is in view, unregister when not in view
    @Override
    public void onResume(){
        super.onResume();
        // Registered only while resumed and removed in onPause, so a "refresh" broadcast sent
        // while the fragment is paused does not reload the list.
        LocalBroadcastManager.getInstance(MainActivity.mainActivityContext).registerReceiver(mRefreshReceiver, new IntentFilter("refresh"));
    }

    @Override
    public void onPause(){
        LocalBroadcastManager.getInstance(MainActivity.mainActivityContext).unregisterReceiver(mRefreshReceiver);
        super.onPause();
    }


    //this receiver triggers a refresh when a "refresh" broadcast is received
    private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver () {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("danny", "Received Refresh Broadcast. Calling requestShoutList() ");
            // Any local broadcast with the action "refresh" reloads the list for the current
            // slider distance.
            requestShoutsList();
        }
    };


    /**
     * Expects an object whose "i" field gives the number of shouts, stored under the keys "0" to
     * i-1; for example, {"i":2,"0":{...},"1":{...}} yields two shouts. If the text is not valid
     * JSON, the list is left as it was. Once parsing succeeds the list is cleared, so a missing
     * "i" leaves it empty. A shout missing at one index is skipped on its own, and the adapter is
     * notified in every case.
     */
    private void setupShouts(String shoutsJSON) {
        JSONObject joShouts;
        // The JSONObject that is holding all the information that will be displayed. It is used to populate the adapter because it has the
        // local count for post comments as well as the root count for posts

        try {
            joShouts = new JSONObject(shoutsJSON);
            alShouts.clear();
            int shoutCount = Integer.valueOf(joShouts.get("i").toString());

            for (int i = 0; i < shoutCount; i++) {
                JSONObject joShout;

                try {
                    // Each shout is rebuilt from its string form, so the list holds objects
                    // separate from joShouts.
                    joShout = new JSONObject(String.valueOf(joShouts.getJSONObject(String.valueOf(i))));
                    alShouts.add(joShout);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //tell adapter to update its displayed data
        ((BaseExpandableListAdapter) ShoutsAdapter).notifyDataSetChanged();

    }

    private void updateTVDistance(int progress){
        // Progress 100 is shown as any distance and 1 gets the singular; for example, 0 reads
        // "Distance: 0 Miles" and 42 reads "Distance: 42 Miles".
        if (progress == 100) {
            tvDistance.setText("Distance: Any");
        } else if (progress == 1) {
            tvDistance.setText("Distance: " + progress + " Mile");

        } else {
            tvDistance.setText("Distance: " + progress + " Miles");
        }
    }

    /**
     * Builds a TLS socket factory that trusts the certificate in the raw resource server. The
     * certificate is parsed as X.509, put into an empty key store under the alias "ca", and used
     * to set up the trust managers of a TLS context. As a side effect it installs a hostname
     * verifier and this factory as the process-wide defaults for HttpsURLConnection. Any failure
     * is logged and null is returned.
     */
    private SSLSocketFactory getSocketFactory() {
        SSLSocketFactory sf = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            InputStream caInput = getResources().openRawResource(R.raw.server);
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
                Log.e("CERT", "ca=" + ((X509Certificate) ca).getSubjectDN());
            } finally {
                // Closed in finally so the resource stream is released even when parsing fails.
                caInput.close();
            }

            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null sets up an empty key store; a KeyStore must be loaded before
            // entries can be set.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    // Logs the negotiated cipher suite on each verification.
                    Log.e("CipherUsed", session.getCipherSuite());
                    return hostname.compareTo(MainActivity.URL) == 0;
                }
            };

            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            sf = context.getSocketFactory();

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
        return sf;
    }

    private void expandAllShouts(){
        Log.i("danny", "shoutsFrag: expandAllShouts()");
        // Expands each group by index i-1 for i from 1 to count, that is, groups 0 to count-1.
        int count = ShoutsAdapter.getGroupCount();
        for ( int i = 1; i <= count; i++ )
            lvShoutList.expandGroup(i-1);
    }
}
