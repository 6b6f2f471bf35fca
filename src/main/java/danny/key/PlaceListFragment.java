/*
 * Lists places within a distance chosen on a SeekBar. On view creation it shows the list cached
 * under "placeList", then requests the list for the slider's current value, and each release of
 * the slider requests it again. An accepted response is cached, parsed into alPlaces and redrawn
 * with notifyDataSetChanged. alPlaces is the same list object the PlacesAdapter holds, so it is
 * always refilled in place and never replaced. Tapping a row writes the place id to
 * MainActivity.toPlaceID before calling openPlace on the host.
 */
package danny.key;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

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

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceListFragment extends Fragment {
    /**
     * This exact list is handed to PlacesAdapter, so setupPlaceList clears and refills it instead
     * of assigning a new list.
     */
    private ArrayList<JSONObject> alPlaces = new ArrayList<>();
    /**
     * The slider value is appended; for example, 25 gives "...distance=25".
     */
    private String placeListUrl = MainActivity.URL + "/api_placeList.php?distance=";
    private SeekBar sbDistance;
    private TextView tvDistance;
    /**
     * Declared as ListAdapter, so requestPlaceList casts it to BaseAdapter to call
     * notifyDataSetChanged.
     */
    private ListAdapter PlacesAdapter;
    placeListListener mPlaceListListener;
    private SharedPreferences mSharedPref;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = null;
        if (context instanceof Activity){
            activity=(Activity) context;
        }
        try {
            // A host that does not implement placeListListener fails here at attach time, with the
            // activity's description as the message.
            mPlaceListListener = (placeListListener) activity;
        } catch (ClassCastException e){
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Only runs because onCreateView calls setHasOptionsMenu(true); it makes the add-place
        // item visible while this list is shown.
        menu.findItem(R.id.menu_addPlace).setVisible(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_place_list, null);
        //setup the toolbar
        setHasOptionsMenu(true);
        //link sbDistance and tvDistance
        sbDistance = (SeekBar) view.findViewById(R.id.sbDistance);
        tvDistance = (TextView) view.findViewById(R.id.tvDistance);
        //set tvDistance as sbDistance default
        updateTVDistance(sbDistance.getProgress());
        //Assign the adapter for the ListView
        PlacesAdapter = new PlacesAdapter(MainActivity.mainActivityContext, alPlaces);
        //set the ListView to the new array adapter
        ListView lvPlaceList = (ListView) view.findViewById(R.id.lvShoutList);
        lvPlaceList.setAdapter(PlacesAdapter);
        //Check for placeList stored in SP's
        Log.i("danny", "Checking SPs for placeList");
        //Setup sp
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // There is one key whatever the distance, so the cached list is for whichever distance was
        // last stored.
        String placeListJSON = mSharedPref.getString("placeList", "");
        if (!placeListJSON.equals("")) {
            // Fills alPlaces in place from the cached copy, so rows can appear before the network
            // answer.
            setupPlaceList(placeListJSON);
            Log.i("danny", "placeList json found in SP, passing to setupPlaceList");
        }
        //Update placeList through volley
        requestPlaceList(sbDistance.getProgress());

        //Set the onItemClick for lvPlaceList
        lvPlaceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row position indexes alPlaces directly, because the adapter draws that list
                // in the same order.
                JSONObject place = alPlaces.get(i);
                String place_id = null;
                try {
                    // A missing id is printed and leaves place_id null, and null is still passed
                    // on below.
                    place_id = place.getString("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String place_name = null;
                try {
                    place_name = place.getString("name");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This must be set before openPlace, because PlaceFragment copies toPlaceID into
                // its place_id field when it is constructed.
                MainActivity.toPlaceID = place_id;
                Log.i("danny", "Calling openPlace( " + place_name + ", " + place_id +")");
                mPlaceListListener.openPlace(place_id);
            }
        });

        //Set the onSeekBarChange for sbDistance
        sbDistance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The label follows the drag live; no request is sent until the finger lifts.
                updateTVDistance(i);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // One request per release, using the position where the slider stopped.
                requestPlaceList(sbDistance.getProgress());
            }
        });
        return view;
    }

    /**
     * progress is final so the callback can compare it with the slider's value when the answer
     * arrives. Because of that check, only the list for the slider's present distance is cached or
     * shown.
     */
    private void requestPlaceList(final int progress) {
        Log.i("danny", "running requestPlaceList");
        //Add the distance to the url
        String getPlaceURL = placeListUrl + progress;
        StringRequest mRequest = new StringRequest(Request.Method.GET, getPlaceURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (myVolley.checkSessionFromResponse(response, MainActivity.mainActivityContext)) { //checking for session fail
                    Log.i("danny", "requestPlaceList response received.");
                    // An answer for a distance the slider has since left comes late: drop it.
                    if (progress != sbDistance.getProgress()) return;
                    //Store json locally in SP
                    SharedPreferences.Editor editor = mSharedPref.edit();
                    // This write comes after the stale check, so the cache only ever holds the
                    // list for the distance the slider was showing.
                    editor.putString("placeList", response);
                    editor.apply();
                    Log.i("danny", "json stored in SP 'placeList'");
                    //Setup the placeList
                    setupPlaceList(response);
                    //Notify adapter of update
                    ((BaseAdapter) PlacesAdapter).notifyDataSetChanged();
                    Log.i("danny", "notifyDataSetChanged, saNames set to: " + alPlaces.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("danny", error.toString());
            }
        }) {
        };
        mRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MainActivity.mainRequestQueue.add(mRequest);
    }

    /**
     * Expects an object whose "i" field holds the count, with the entries keyed "0" to count minus
     * one. For example, {"i":"2","0":{…},"1":{…}} gives two rows. Malformed JSON fails before
     * clear() and leaves the old rows. A missing "i" fails after clear() and leaves the list
     * empty. A missing entry is skipped, and the other entries are kept.
     */
    private void setupPlaceList(String json) {
        try{
            //Create JSONObject from json
            JSONObject joPlaces = new JSONObject(json);
            //Clear placeList data
            alPlaces.clear();
            //Get placeNumber from json
            int placeNumber = Integer.valueOf(joPlaces.get("i").toString());
            for(int i = 0; i < placeNumber; i++){
                try {
                    // Each entry is copied into a new JSONObject by serialising it to a string and
                    // parsing it again.
                    JSONObject joPlace = new JSONObject(String.valueOf(joPlaces.getJSONObject(String.valueOf(i))));
                    alPlaces.add(joPlace);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 100, the value taken as the far end, reads "Distance: Any"; 1 takes the singular; anything
     * else, for example 7, reads "Distance: 7 Miles".
     */
    private void updateTVDistance(int progress) {
        if (progress == 100) tvDistance.setText("Distance: Any");
        else if (progress == 1) tvDistance.setText("Distance: " + progress +" Mile");
        else{
            tvDistance.setText("Distance: " + progress +" Miles");
        }
    }

    private SSLSocketFactory getSocketFactory() {
        SSLSocketFactory output = null;
        try {
            // Load CAs from an InputStream
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = getResources().openRawResource(R.raw.server);
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
                Log.e("CERT", "ca=" + ((X509Certificate) ca).getSubjectDN());
            } finally {
                caInput.close();
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Tell the URLConnection to use a SocketFactory from our SSLContext
            HostnameVerifier hostnameVerifier = new HostnameVerifier() {

                @Override
                public boolean verify(String hostname, SSLSession session) {
                    Log.e("CipherUsed", session.getCipherSuite());
                    return hostname.compareTo(MainActivity.URL) == 0; //this is where you're doing the check for the hostname
                }
            };
            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            output = context.getSocketFactory();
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
        return output;
    }

    public interface placeListListener {void openPlace(String place_id);}
}
