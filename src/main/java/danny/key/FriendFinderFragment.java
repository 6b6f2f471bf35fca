/*
 * Shows one nearby user at a time from a list the server filters by distance and age, and keeps
 * those filters in default SharedPreferences. getUserList posts the filters, caches the raw reply
 * under "ffList" and passes it to setupFFList, which rebuilds alUsers, picks currentPos and asks
 * requestUserView for that user's profile. requestUserView and setUserView render the profile and
 * cache it under "ffUserView:<id>". Both the list and the profile steps first render any cached
 * JSON and then render again when the network reply arrives, so the screen can change twice per
 * request. The arrows move currentPos within 0..finalPos, and tapping the picture hands the shown
 * id to the host activity.
 */
package danny.key;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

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

/**
 * The host activity must implement openUserViewListener, or onAttach throws ClassCastException.
 */
public class FriendFinderFragment extends Fragment {

    /**
     * The host activity, cast in onAttach; it receives the shown user's id when the picture is
     * tapped.
     */
    openUserViewListener mOpenUserViewListener;

    /**
     * requestUserView appends the user id, so user 42 is fetched from "...?user_id=42".
     */
    private String UsersViewURL = MainActivity.URL + "/api_friendFinderView.php?user_id=";
    /**
     * Each picture is addressed by the bare user id appended to this path.
     */
    private String UsersPictureURL = MainActivity.URL + "/assets/profile_images/";
    private String friendFinderListURL = MainActivity.URL + "/api_friendFinderList.php";

    TextView tvGender;
    TextView tvDistance;
    TextView tvAge;
    TextView tvCommonInts;
    TextView tvBio;
    ImageView ivUser;
    SeekBar sbDistance;
    EditText etMinAge;
    EditText etMaxAge;
    ImageView ivLast;
    ImageView ivNext;
    TextView tvSearchDistance;
    TextView tvActive;
    SharedPreferences mSharedPref;

    /**
     * Id of the profile currently on screen; it stays "" until setUserView accepts a reply, so
     * picture taps do nothing before then.
     */
    String id = "";

    /**
     * setupFFList sets this to alUsers.size()-1, so it is -1 for an empty list and the next arrow
     * then never moves.
     */
    int finalPos = 0;//keep track of our last position in the arraylist to make sure we dont scroll past it

    /**
     * Index in alUsers of the selected user; setupFFList resets it to 0 unless
     * MainActivity.ffLastUser is in the new list.
     */
    Integer currentPos = 0;

    /**
     * User ids in server order, cleared and refilled on each setupFFList call.
     */
    ArrayList<String> alUsers = new ArrayList<String>();

    JSONObject joUserView;

    /**
     * True from onAttach or onResume until onPause; setUserView renders only while it is true, so
     * profile replies arriving while paused are neither shown nor cached.
     */
    private Boolean attached;


    /**
     * Called only because onCreateView enables the options menu with setHasOptionsMenu(true).
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_search).setVisible(true);
    }

    /**
     * Implemented by the host activity to open the full view of the user with the given id.
     */
    public interface openUserViewListener{
        void openUserView(String id);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attached = true;
        Activity activity = null;
        if (context instanceof Activity){
            activity = (Activity) context;
        }
        try{
            mOpenUserViewListener = (openUserViewListener) activity;
        }catch(ClassCastException e){
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        attached = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        attached=true;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_friend_finder, container, false);

        // Without this the menu callbacks, including onPrepareOptionsMenu, are not called for this
        // fragment.
        setHasOptionsMenu(true);

        tvGender = (TextView) view.findViewById(R.id.tvGender);
        tvDistance = (TextView) view.findViewById(R.id.tvDistance);
        tvAge = (TextView) view.findViewById(R.id.tvAge);
        tvCommonInts = (TextView) view.findViewById(R.id.tvCommonInts);
        tvBio = (TextView) view.findViewById(R.id.tvBio);
        ivUser = (ImageView) view.findViewById(R.id.ivUser);
        sbDistance = (SeekBar) view.findViewById(R.id.sbDistance);
        etMinAge = (EditText) view.findViewById(R.id.etMinAge);
        etMaxAge = (EditText) view.findViewById(R.id.etMaxAge);
        ivLast = (ImageView) view.findViewById(R.id.ivLast);
        ivNext = (ImageView) view.findViewById(R.id.ivNext);
        tvSearchDistance = (TextView) view.findViewById(R.id.tvSearchDistance);
        tvActive = (TextView) view.findViewById(R.id.tvActive);

        // The filters are stored as strings under "ffMinAge", "ffMaxAge" and "ffDistance".
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Saved filters are restored before the listeners below are attached, so these setText
        // calls do not fire the TextWatchers and send extra list requests.
        String spMinAge = mSharedPref.getString("ffMinAge", "");
        if (!spMinAge.equals("")){
            etMinAge.setText(spMinAge);
        }

        String spMaxAge = mSharedPref.getString("ffMaxAge", "");
        if (!spMaxAge.equals("")){
            etMaxAge.setText(spMaxAge);
        }

        String spDistance = mSharedPref.getString("ffDistance", "");
        if (!spDistance.equals("")){
            // onStopTrackingTouch stores the value with String.valueOf(progress), so it parses
            // back as an int.
            sbDistance.setProgress(Integer.parseInt(spDistance));
        }

        // The label is set directly because the seek bar listener is not attached yet to do it.
        updateTVSearchDistance(sbDistance.getProgress());

        // One list request as the view is built; a cached list, if any, is shown first.
        getUserList();

        ivNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With three users finalPos is 2, so at currentPos 2 a tap does nothing and no
                // request is sent.
                if (currentPos < finalPos){
                    currentPos++;
                    try {
                        requestUserView(alUsers.get(currentPos));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        ivLast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops at index 0; moving back sends a profile request for the newly selected
                // user.
                if (currentPos > 0){
                    currentPos--;
                    try {
                        requestUserView(alUsers.get(currentPos));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        etMinAge.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every keystroke sends a new list request with the current box text; when its
                // reply arrives setupFFList resets currentPos.
                getUserList();
                SharedPreferences.Editor editor = mSharedPref.edit();
                editor.putString("ffMinAge", etMinAge.getText().toString());
                editor.apply();
            }
        });
        etMaxAge.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same as the minimum box: each edit requests the list again and saves the typed
                // text.
                getUserList();
                SharedPreferences.Editor editor = mSharedPref.edit();
                editor.putString("ffMaxAge", etMaxAge.getText().toString());
                editor.apply();
            }
        });
        sbDistance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The label follows each drag step, but the list is requested only once, on
                // release.
                updateTVSearchDistance(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                getUserList();
                SharedPreferences.Editor editor = mSharedPref.edit();
                editor.putString("ffDistance", String.valueOf(sbDistance.getProgress()));
                editor.apply();
            }
        });

        ivUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // id is "" until a profile has been rendered, so early taps are ignored.
                if (!id.equals("")){
                    mOpenUserViewListener.openUserView(id);
                }
            }
        });

        return view;
    }

    /**
     * Renders the cached JSON for this user at once if present, then GETs a fresh profile; the
     * reply is used only when myVolley.checkSessionFromResponse returns true, and failures are
     * only logged, leaving any cached view in place.
     */
    private void requestUserView(String user_id) throws JSONException{
        String UserViewURL = UsersViewURL + user_id;

        Log.i("danny", "running requestUserView on FriendFinder w/ id: "+ user_id);

        // Each user has their own cache key, written by setUserView after a successful render.
        String ffUserViewJSON = mSharedPref.getString("ffUserView:" + user_id, "");

        if (!ffUserViewJSON.equals("")){

            setUserView(ffUserViewJSON);
        }

        StringRequest mRequest = new StringRequest(Request.Method.GET, UserViewURL,
                new Response.Listener<String>(){
                    public void onResponse(String response) {
                        if (myVolley.checkSessionFromResponse(response, MainActivity.mainActivityContext)){
                            Log.i("danny", "RequestUserView got a response:"+response);
                            try {
                                joUserView = new JSONObject(response);
                                setUserView(response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener(){
                    public void onErrorResponse(VolleyError error){
                        Log.i("danny", error.toString());
                    }
                }
        );
        // Volley delivers the reply on the main thread, where setUserView touches the views.
        MainActivity.mainRequestQueue.add(mRequest);
    }

    /**
     * Expects an object with keys id, gender, distance, age, bio, name and active, plus optional
     * commonInts; a missing required key throws JSONException to the caller before any view is
     * changed.
     */
    private void setUserView(String suvJSON) throws JSONException{

        if (attached){
            try {
                joUserView = new JSONObject(suvJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // All required fields are read before the selection check, so a malformed reply fails
            // here rather than half-updating the screen.
            String user_id = joUserView.getString("id");
            String gender = joUserView.getString("gender");
            String distance = joUserView.getString("distance");
            String age = joUserView.getString("age");
            String bio = joUserView.getString("bio");
            String name = joUserView.getString("name");

            String active = joUserView.getString("active");

            // only show the user that is currently selected in the list
            if (alUsers.size() == 0 || !alUsers.get(currentPos).equals(user_id)){
                // Responses can arrive out of order after quick next or last taps. One for a user
                // who is no longer selected is dropped here, before it changes id.
                return;
            }
            // id is set only once the reply is known to match the selected user, so picture taps
            // always open the user shown.
            id = user_id;

            Log.i("danny", "running setUserView. ID: "+id);

            String UserPictureURL = UsersPictureURL + id;

            String interestString;
            // commonInts is a string that holds JSON with a count "i" and keys "0" to "i-1";
            // {"i":2,"0":"music","1":"chess"} gives "#music  #chess  ".
            if (joUserView.has("commonInts")){
                JSONObject joCommonInts = new JSONObject(joUserView.getString("commonInts"));
                int k = Integer.valueOf(joCommonInts.get("i").toString());
                int j = 0;
                interestString = "";
                while (j < k){
                    interestString += "#" + joCommonInts.getString(String.valueOf(j)) + "  ";
                    j++;
                }
            } else{
                // Used only when the key is absent; a present commonInts with "i" of 0 leaves an
                // empty string instead.
                interestString = "Nothing";
            }

            tvGender.setText("Gender: " + gender);
            tvDistance.setText("Distance: " + distance + " Miles");
            tvAge.setText("Age: " + age);
            tvCommonInts.setText("In Common: " + interestString);
            tvBio.setText(bio);

            // "Now" shows "Active Now"; any other value such as "3 days" shows "Active 3 days
            // ago".
            if (active.equals("Now")){
                tvActive.setText("Active Now");
            } else{
                tvActive.setText("Active " +active + " ago");
            }

            Picasso.with(getContext()).
                    load(UserPictureURL).
                    placeholder(R.drawable.question_mark).
                    into(ivUser);

            Log.i("danny", "name right now: " + name);
            // The host activity's title shows the name of the user on screen.
            MainActivity.mainActivityContext.setTitle(name);

            // Only replies that were rendered are cached, so the cache holds the last accepted
            // view of each user.
            SharedPreferences.Editor editor = mSharedPref.edit();
            editor.putString("ffUserView:" + id, suvJSON);
            editor.apply();

            // setupFFList looks for this id to reselect the same user after the list is reloaded.
            MainActivity.ffLastUser = id;
        } else{
            Log.i("danny", "ignoring ffSetUserView because fragment is detached");
        }
    }

    /**
     * Renders the cached list first, then POSTs the current filters; a reply accepted by the
     * session check overwrites the cache and rebuilds the list again, while errors are only
     * logged.
     */
    private void getUserList() {
        String spFFUserList = mSharedPref.getString("ffList", "");
        if (!spFFUserList.equals("")){
            setupFFList(spFFUserList);
        }
        StringRequest mRequest = new StringRequest(Request.Method.POST, friendFinderListURL,
                new Response.Listener<String>(){
                    public void onResponse(String response){
                        if (myVolley.checkSessionFromResponse(response, MainActivity.mainActivityContext)){
                            Log.i("danny", "getUserList Responded: " + response);
                            SharedPreferences.Editor editor = mSharedPref.edit();
                            editor.putString("ffList", response);
                            editor.apply();
                            setupFFList(response);
                        }
                    }
                },
                new Response.ErrorListener(){
                    public void onErrorResponse(VolleyError error){
                        Log.i("danny", error.toString());
                    }
                }
        ){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError{
                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("distance", String.valueOf(sbDistance.getProgress()));
                paramsMap.put("minAge", String.valueOf(etMinAge.getText()));
                paramsMap.put("maxAge", String.valueOf(etMaxAge.getText()));
                return paramsMap;
            }
        };
        MainActivity.mainRequestQueue.add(mRequest);
    }

    /**
     * Parses {"i": count, "0": id, "1": id, ...}; for {"i":"2","0":"17","1":"42"} with ffLastUser
     * "42", alUsers becomes [17, 42], currentPos 1 and finalPos 1.
     */
    private void setupFFList(String json){
        try {
            JSONObject joResponse = new JSONObject(json);
            // A reply without "i" throws here, before the clear, leaving the previous list and
            // position unchanged.
            int i = Integer.valueOf(joResponse.get("i").toString());

            Log.i("danny", "getUserList returned json with i value:" + i);

            alUsers.clear();
            currentPos = 0;

            int j = 0;
            while (j < i){
                String user_id = joResponse.getString(String.valueOf(j));
                alUsers.add(user_id);
                // If ffLastUser appears more than once, the last match wins.
                if (user_id.equals(MainActivity.ffLastUser)){
                    currentPos = alUsers.size()-1;
                }
                j++;
            }
            Log.i("danny", "alUsers:" + alUsers);
            finalPos = alUsers.size()-1;

            // For an empty list no profile is requested, and the profile shown before stays on
            // screen.
            if (alUsers.size() > 0){
                requestUserView(alUsers.get(currentPos));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 100 is shown as "Any"; 1 gives "Distance: 1 Mile" and 25 gives "Distance: 25 Miles".
     */
    private void updateTVSearchDistance(int progress){
        if (progress == 100){
            tvSearchDistance.setText("Distance: Any");
        } else if (progress == 1){
            tvSearchDistance.setText("Distance: " + progress + " Mile");
        } else{
            tvSearchDistance.setText("Distance: " + progress + " Miles");
        }
    }

    /**
     * Builds a TLS context whose trust manager accepts only certificates that chain to the one in
     * raw resource server, installs it and a hostname verifier as process-wide HttpsURLConnection
     * defaults and returns its socket factory; any failure is logged and null is returned.
     */
    private SSLSocketFactory getSocketFactory() {

        SSLSocketFactory factory = null;
        // Load the CA from the raw resource
        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance("X.509");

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
            // Loading with nulls creates an empty keystore, which setCertificateEntry needs before
            // an entry can be added.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    Log.e("CipherUsed", session.getCipherSuite());
                    return hostname.compareTo(MainActivity.URL) == 0; //Check if hostname matches the server
                }
            };

            // Both defaults apply to every later HttpsURLConnection in the process, not only to
            // requests from this fragment.
            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);

            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

            factory = context.getSocketFactory();

        } catch (CertificateException e1) {
            e1.printStackTrace();
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (KeyStoreException e1) {
            e1.printStackTrace();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (KeyManagementException e1) {
            e1.printStackTrace();
        }

        // null if any step above threw.
        return factory;
    }
}
