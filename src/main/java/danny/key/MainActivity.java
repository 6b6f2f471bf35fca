/*
 * Main screen for a signed-in user: it shows one fragment at a time in a single container and
 * swaps it from the bottom navigation, the options menu and callbacks from the hosted fragments.
 * The callbacks pass ids to the next screen through public static fields set just before each
 * swap. On start it checks the login and builds a Volley queue that trusts a bundled server
 * certificate. It also asks for one location fix, which is posted to the server, and the time of a
 * confirmed post decides whether the next start prompts to turn location on. Static helpers wrap
 * SharedPreferences, most with keys prefixed by my_id, and all of them need onCreate to have set
 * mPrefs first.
 */
package danny.key;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener, ChatListFragment.chatListListener, PlaceListFragment.placeListListener, ChatFragment.UserViewListener, UserSearchFragment.UserViewListener, FriendFinderFragment.openUserViewListener, ShoutsFragment.UserViewListener, UserViewFragment.openChatListener, ChatAdapter.openPlaceInterface, FriendPickerFragment.chatListListener, PlaceFragment.FriendPickerListener, UserViewFragment.editUserListener, LocationListener {
    /**
     * Host name used both to build URL and in the hostname verifier in getSocketFactory, so a
     * change here changes which host is accepted over TLS.
     */
    public static String ip = "app-backend.example";
    public static String URL = "https://" + ip;
    private static CookieManager bsCM;
    private static CookieStore bsCK;
    /**
     * Suffix for a per-user preference key. putUserSP and getUserSP prefix it with my_id, so each
     * account keeps its own last-update time.
     */
    private static String LAST_LOCATION_UPDATE_TIMESTAMP = "Main.Location.LastUpdatedTimestamp:";
    /**
     * 24 × 60 × 60 × 1000 milliseconds, used as the threshold in decideToPromptForLocation.
     */
    public static long ONE_DAY_IN_MILLIS = 86400000;
    protected static final int MY_PERMISSIONS_REQUEST_RESULT_CODE_I_THINK = 463;
    protected static final int REQUEST_CHECK_SETTINGS = 1;


    /**
     * Static hand-off fields: the open* callbacks assign them immediately before replacing the
     * fragment, so each new screen finds the ids of the latest call here.
     */
    public static String my_id;
    public static String toUserId;
    public static String toUserName;
    /**
     * Starts as an empty object with no "id", and showAlertDialog checks for that before opening
     * the profile editor.
     */
    public static JSONObject joUserView = new JSONObject();
    public static JSONObject joEditUser; //static b/c ^^ is static
    public static HashMap hmChatCache = new HashMap();
    public static String toPlaceID, sharePlaceID;
    public static String xCo, yCo;
    /**
     * Created in onCreate on the logged-in path only, so any request added before that would hit a
     * null queue.
     */
    public static RequestQueue mainRequestQueue;
    /**
     * Set in onCreate and used as the dialog and toast context in showAlertDialog and
     * onRequestPermissionsResult.
     */
    public static Activity mainActivityContext;
    private StringRequest sendLocationRequest;
    /**
     * Built once when the activity instance is constructed, from the value URL has at that moment.
     */
    private String updateLocationUrl = URL + "/api_postCoordinates.php";
    public static String ffLastUser = "0";
    /**
     * Assigned by requestLocation before any listener registration, so onLocationChanged and
     * onDestroy can reach the same manager.
     */
    LocationManager mLocationManager;

    /**
     * The container every fragment is placed in; setBackgroundColor paints it.
     */
    public static FrameLayout flFragment;


    /**
     * Assigned in onCreate. The static SP helpers below dereference these directly and throw
     * NullPointerException if they are called before that.
     */
    public static SharedPreferences mPrefs;
    public static SharedPreferences.Editor mPrefsEditor;

    @Override
    protected void onResume() {
        super.onResume();

        Log.i("KeyApp", "MainActivity.onResume: URL var is now " + URL);

    }

    @Override
    protected void onDestroy() {
        // A request still waiting for its first fix stops with the activity.
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    /**
     * Back is consumed here and always shows the chat list rather than leaving the activity,
     * because loadFragment keeps no back stack to pop.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.i("KeyApp", "Back button pushed, returning to home screen");
            loadFragment(new ChatListFragment());
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }
    /**
     * Each case returns true to mark the item handled; unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_logOut:
                Log.i("KeyApp", "logOut main_menu item opened");
                myVolley.logOut(this, "");
                return true;
            case R.id.menu_myProfile:
                Log.i("KeyApp", "settings main_menu item opened");
                // Reads the id from preferences again instead of the static my_id, and
                // openUserView then stores it in toUserId as well.
                String my_id = mPrefs.getString("user_id", "");
                toUserId = my_id;
                openUserView(my_id);
                return true;
            case R.id.menu_settings:
                Log.i("KeyApp", "settings main_menu item opened");
                loadFragment(new SettingsFragment());
                return true;
            case R.id.menu_Contact:
                Log.i("KeyApp", "settings main_menu item opened");
                openUserView("1");
                return true;
            case R.id.menu_search:
                Log.i("KeyApp", "Search main_menu item opened");
                loadFragment(new UserSearchFragment());
                return true;
            // Sends a local broadcast with action "refresh"; only receivers registered for that
            // action in this process respond.
            case R.id.menu_refresh:
                Log.i("KeyApp", "update main_menu item opened. Sending Broadcast...");
                Intent intent = new Intent("refresh");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                return true;
            case R.id.menu_addPlace:
                Log.i("KeyApp", "addPlace main_menu item opened");
                loadFragment(new AddPlaceFragment());
                return true;
            case R.id.menu_colors:
                Log.i("KeyApp", "colors main_menu item opened");
                setTitle("Colors!");
                loadFragment(new ColorsFragment());
                return true;
            // Logs the cookie names, then forces a location settings check and a new single fix.
            case R.id.menu_updateLocation:
                Log.i("KeyApp", "updateLocation main_menu item opened");
                Log.i("KeyApp", "Calling LogCookies, then updating location.");
                logCookies();
                requestLocation(true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reads notification extras first, then either stops (not logged in) or builds the UI, the
     * request queue and the location request. The order matters, because the SP helpers and my_id
     * need mPrefs, which exists only after that branch sets it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cookie handling starts before the login check and before any request is built.
        myVolley.startCookies(this);
        Log.i("KeyApp", "MainActivity.onCreate()");

        // Check Push Notification intent. Store them as local vars to use below.
        String sender_name = "";
        int sender_id = 0;
        // Extras from a notification tap. sender_id is parsed with Integer.parseInt, so it must be
        // numeric text. A chat opens below only when both sender_id > 0 and sender_name is
        // non-empty.
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                String value = String.valueOf(getIntent().getExtras().get(key));
                Log.i("KeyApp", "MainActivity.onCreate getIntent().getExtras(): Key: " + key + " Value: " + value);
                if (key.equals("sender_id")) {
                    sender_id = Integer.parseInt(value);
                } else if (key.equals("sender_name")) {
                    sender_name = value;
                }
            }
        }


        Log.i("KeyApp", "calling myVolley.logOutIfUser_idIsNotSet() from MainActivity onCreate()");
        // True means the user is not logged in and the login screen has been started, so nothing
        // in the else branch runs and mPrefs and the queue stay unset.
        if (myVolley.logOutIfUser_idIsNotSet(this)) {
            //not logged in. The logOutIfUserIdIsNotSet() starts loginActivity if not logged in.
            // skip the rest of this method that sets up the UI n stuff.
        } else {
            // logged in, set up the mainActivity UI n set up other things.

            mainActivityContext = this;

            // The layout must be set before findViewById can find the fragment container and the
            // navigation view.
            setContentView(R.layout.activity_main);

            // Preferences come from the application context, so the static editor stays valid
            // across screens.
            mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            mPrefsEditor = mPrefs.edit();
            flFragment = (FrameLayout) findViewById(R.id.fragment_container);


            // Create Volley mainRequestQueue, trusting the bundled server certificate
            mainRequestQueue = Volley.newRequestQueue(this,
                    new HurlStack(null, getSocketFactory()));
            // my_id must be set before any getUserSP or putUserSP call, including those in
            // decideToPromptForLocation and wasProfileEverUpdated below, or the keys start with
            // "null".
            my_id = getSP("user_id");

            BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
            navigation.setOnNavigationItemSelectedListener(this);


            // Applies the stored color choices before the first fragment is shown.
            ColorsClass.setupColorsFromSP(this);
            // The settings prompt is forced only if the last confirmed upload is more than a day
            // old; a fix is requested either way when permission exists.
            requestLocation(decideToPromptForLocation());
            // Notification path: open the sender's chat directly. Otherwise a user whose profile
            // flags are not all set sees their own profile plus a reminder dialog, and everyone
            // else starts on shouts.
            if (sender_id > 0 && !sender_name.equals("")) {
                Log.i("KeyApp", "MainActivity.onCreate: notification opened for a chat. Calling openChat(" + sender_name + ", " + sender_id + ")");
                openChat(sender_name, String.valueOf(sender_id));
            } else {
                Log.i("KeyApp", "MainActivity.onCreate: notification was found not to be relevant to a chat. Not opening one and continuing as normal.");
                if (!wasProfileEverUpdated()) {
                    openUserView(my_id);
                    showAlertDialog("Make sure to update your profile so we can find similar friends for you!");
                } else {
                    Fragment shoutFrag = new ShoutsFragment();
                    loadFragment(shoutFrag);
                }

            }



        }


    }

    /**
     * Converts the fix to strings, stores them in the static xCo (longitude) and yCo (latitude),
     * posts them and ends the request.
     */
    @Override
    public void onLocationChanged(Location location) { // this is where we receive our new update; updates stop after the first one
        // A null location is ignored and the listener stays registered for the next fix.
        if (location != null){
            xCo = String.valueOf(location.getLongitude());
            yCo = String.valueOf(location.getLatitude());
            Log.i("KeyApp", "New Location Received. Sending to server." );
            sendLocationUpdate(xCo, yCo);
            // Each provider was registered with this listener, and removeUpdates drops it from
            // all of them. So the first fix from any one ends the request.
            mLocationManager.removeUpdates(this);
            Toast.makeText(this, "Location Updated", Toast.LENGTH_SHORT).show();
        }

    }


    // LocationListener abstract method overrides
    @Override
    public void onProviderDisabled(String arg0) {
    }

    @Override
    public void onProviderEnabled(String arg0) {
    }

    @Override
    public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
    }

    /**
     * Replaces the container's content without addToBackStack, so no screen history builds up. A
     * null fragment yields false and nothing changes.
     */
    private boolean loadFragment(Fragment fragment) {
        //switching fragment
        if (fragment != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit();
            return true;
        }
        return false;
    }

    /**
     * An id with no case leaves fragment null. loadFragment then returns false and the navigation
     * view does not mark that item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        Fragment fragment = null;

        switch (item.getItemId()) {
            case R.id.nav_messages:
                fragment = new ChatListFragment();
                break;

            case R.id.nav_shouts:
                setTitle("Shouts");
                Log.i("KeyApp", "new Shouts fragment");
                fragment = new ShoutsFragment();
                break;
            case R.id.nav_explore:
                setTitle("Local Attractions");
                Log.i("KeyApp", "new PlaceList fragment");
                fragment = new PlaceListFragment();
                break;
            case R.id.nav_tindermegle:
                setTitle("Meet New Friends");
                Log.i("KeyApp", "new FriendFinderFragment fragment");
                fragment = new FriendFinderFragment();
                break;
        }

        return loadFragment(fragment);
    }

    /**
     * Posts the coordinates as form fields xCo and yCo. The per-user timestamp is written only
     * after the server confirms, so a failed post leaves the next start still prompting.
     */
    private void sendLocationUpdate(final String xCo, final String yCo) {
        Log.i("KeyApp","sendLocationUpdate called");
        sendLocationRequest = new StringRequest(Request.Method.POST, updateLocationUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The response is handled only when checkSessionFromResponse accepts it.
                        if(myVolley.checkSessionFromResponse(response ,MainActivity.this)){
                            Log.i("KeyApp", "Main Activity: sendLocationUpdate Responded: " + response);
                            // Only this exact body counts as success. It stores the current time
                            // in milliseconds, which decideToPromptForLocation compares against,
                            // and broadcasts "Location Updated" locally.
                            if (response.equals("Location Received")) {
                                putUserSP(LAST_LOCATION_UPDATE_TIMESTAMP,String.valueOf(System.currentTimeMillis()));

                                Log.i("KeyApp", "Location updated to server. ");
                                Intent intent = new Intent("Location Updated");
                                Log.i("KeyApp", "Sending Local Broadcast (Location Received)");
                                LocalBroadcastManager.getInstance(MainActivity.this.getApplicationContext()).sendBroadcast(intent);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("KeyApp", "sendLocationRequest error: " + error.toString());
            }
        }) {
            // Volley calls this when encoding the POST body. The final parameters are captured by
            // the anonymous class.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("xCo", xCo);
                paramsMap.put("yCo", yCo);
                return paramsMap;
            }
        };
        // Adding request to request queue
        Log.i("KeyApp", "sending location POST");
        // 10 000 ms per attempt, with Volley's default retry count and backoff multiplier.
        int socketTimeout = 10000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        sendLocationRequest.setRetryPolicy(policy);
        mainRequestQueue.add(sendLocationRequest);
    }

    /**
     * Stores the place id for the new PlaceFragment, then swaps it in.
     */
    @Override
    public void openPlace(String place_id) {
        toPlaceID = place_id;
        Log.i("KeyApp", "boutta openPlace" + place_id);
        Fragment fragment = new PlaceFragment();
        loadFragment(fragment);
        Log.i("KeyApp", "Opening Place id: " + toPlaceID);
    }
    /**
     * Also used for the menu's own-profile and contact entries, so toUserId may hold the current
     * user's id.
     */
    @Override
    public void openUserView(String user_id) { // to be called by ChatAdapter or ChatList or wherever
        toUserId = user_id;
        Log.i("KeyApp", "openUserView called with id: " + user_id);
        Fragment fragment = new UserViewFragment();
        loadFragment(fragment);
        Log.i("KeyApp", "Opening UserView id: " + toUserId);
    }
    /**
     * Both statics are set before the ChatFragment is created.
     */
    @Override
    public void openChat(String user_name, String user_id) {
        toUserName = user_name;
        toUserId = user_id;
        Log.i("KeyApp", "boutta openChat" + user_name + user_id);

        Fragment fragment = new ChatFragment();
        loadFragment(fragment);

    }
    /**
     * sharePlaceID, not toPlaceID, carries the id to the friend picker.
     */
    @Override
    public void openFriendPicker(String extra_id) {
        sharePlaceID = extra_id;
        Log.i("KeyApp", "OpenFriendPicker opened with extra: " + extra_id);
        Fragment fragment = new FriendPickerFragment();
        loadFragment(fragment);
    }
    /**
     * Copies the reference into the static joEditUser; the object is not cloned.
     */
    @Override
    public void openEditUser(JSONObject joUserView) {
        joEditUser = joUserView;
        Log.i("KeyApp", "OpenEditUser called");
        Fragment fragment = new EditUserFragment();
        loadFragment(fragment);

    }

    /**
     * Returns true when the stored upload time is more than one day from now. No stored value
     * counts as 0, so a first run always returns true. Example: an upload 2 hours ago gives 7 200
     * 000 ms, below 86 400 000, so false.
     */
    private Boolean decideToPromptForLocation(){
        // time right now compared to last time retrieved.
        long nowInMillis = System.currentTimeMillis();
        String lastTimeStampString = getUserSP(LAST_LOCATION_UPDATE_TIMESTAMP);
        long lastUpdateMillis = 0;
        // The stored value must be a decimal long, as written by sendLocationUpdate, or parseLong
        // throws.
        if (lastTimeStampString.length() > 0) {
            lastUpdateMillis = Long.parseLong(lastTimeStampString);
        }

        // Math.abs makes a stored time in the future count by its distance too, so after a clock
        // change of more than a day the prompt comes back.
        Boolean result =  Math.abs(nowInMillis - lastUpdateMillis) > ONE_DAY_IN_MILLIS;
        Log.i("KeyApp", "MainActivity.decideToPromptForLocation(): returning: " + result);
        return result;


    }

    /**
     * Without any location permission it only asks for permission, and the grant callback calls
     * back here with true. With permission it optionally checks settings, then registers this
     * activity on the providers for a fix.
     */
    private void requestLocation(Boolean forcePromptIfNeeded){
        // Reassigned on every call so onLocationChanged and onDestroy use the latest manager.
        mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        // The update branch runs when either fine or coarse permission is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted.
            Log.i("KeyApp", "MainActivity.requestLocation: Location permissions not granted. calling requestLocationPermissionWithPrompt");
            requestLocationPermissionWithPrompt();
        }else{
            // ensureLocationIsOn runs asynchronously, so the updates below are registered without
            // waiting for its result.
            if (forcePromptIfNeeded){
                ensureLocationIsOn();
            }
            // Permission is granted, now request location update. Then, when onLocationChanged receives an update, THEN send location to server via private void sendLocationUpdate
            Log.i("KeyApp", "lastKnownLocation set to be ignored; waiting for update");
            // Minimum time 0 and distance 0 deliver a fix as soon as the provider has one.
            // onLocationChanged then unregisters, making this a single-fix request.
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
            // A phone refuses the gps provider without fine permission.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            }

         }
    }

    /**
     * Builds a TLS socket factory that trusts the certificate in res/raw/server, and also installs
     * it and a hostname check as process-wide HttpsURLConnection defaults. If any listed exception
     * is caught, the stack trace is printed and null is returned.
     */
    private SSLSocketFactory getSocketFactory() {
        Log.i("KeyApp", "Login.getSocketFactory()");
        SSLSocketFactory sf = null;
        try {
            // The raw resource must hold an X.509 certificate that generateCertificate can parse,
            // or a CertificateException is thrown.
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            final InputStream caInput = this.getResources().openRawResource(R.raw.server);
            Log.i("KeyApp", "socketFactory read the certificate from res/raw/server.crt");
            Certificate ca;
            try {ca = cf.generateCertificate(caInput);
                Log.i("KeyApp", "Login.getSocketFactory: cert ca=" + ((X509Certificate) ca).getSubjectDN());
            } finally {
                caInput.close();
            }
            // The stream is already closed in the finally block whether or not parsing worked.
            final String keyStoreType = KeyStore.getDefaultType();
            final KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // load(null, null) creates an empty key store; setCertificateEntry throws
            // KeyStoreException on one that has not been loaded.
            keyStore.load(null, null);
            Log.i("KeyApp", "socketFactory adding cert to keystore");
            // The trust managers built from this store accept only chains that lead to this one
            // certificate, under the alias "ca".
            keyStore.setCertificateEntry("ca", ca);
            final String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            final TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);
            // Accepts a connection only when the requested host name equals ip exactly; the
            // session is read only for logging.
            final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(final String hostname, final SSLSession session) {
                    Log.i("KeyApp", "socketFactory @override verify(): " + session.getCipherSuite());
                    Boolean boolResult = hostname.compareTo(ip) == 0;
                    Log.i("KeyApp", "socketFactory @override verify(): returning: " + boolResult);
                    return hostname.compareTo(ip) == 0;
                }
            };
            // These setDefault calls affect every HttpsURLConnection opened later in the process,
            // not only the Volley queue.
            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
            final SSLContext context = SSLContext.getInstance("TLS");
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
        } catch (KeyManagementException e){
            e.printStackTrace();
        }
        // Still null when an exception was caught, and that null is what onCreate hands to
        // HurlStack.
        return sf;
    }

    /**
     * Reads the cookies that myVolley's cookie manager holds and logs only names and domains.
     */
    private void logCookies(){
        List<HttpCookie> x = myVolley.mCookieManager.getCookieStore().getCookies();
        if (x.isEmpty()){
            Log.d("KeyApp", "no cookies received");
        } else {

            for (int i = 0; i < x.size(); i++) {
                // log only the cookie name and domain, never the session value
                Log.i("KeyApp", x.get(i).getName() + " (" + x.get(i).getDomain() + ")");
            }
        }
    }
    /* Store something to Shared Preferences for universal use.
    requires(First String Parameter is the variable name to store. Second optional String parameter is what to store in it.)
    */
    public static String getSP(String key) { // to look up simply SP
        // Shared key, not per user. A missing key yields "", never null.
        String result = mPrefs.getString(key, "");
        return result;
    }
    /**
     * apply() writes asynchronously; the in-memory value is visible to getSP at once.
     */
    public static void putSP(String key, String value) { // static for easy universal access to write to SP
        Log.i("KeyApp", "MainActivity.putSP: using (" + key + " ," + value + ")");
        mPrefsEditor.putString(key, value);
        mPrefsEditor.apply();
    }
    /**
     * Key is my_id followed by key, e.g. my_id "345" with "EditUserSet:bio" reads
     * "345EditUserSet:bio". A missing key yields "".
     */
    public static String getUserSP(String key) { // get specifically my structure for a user's settings in SP
        String personalKey = my_id + key;
        String result = mPrefs.getString(personalKey, ""); // prefs key, value to return if key is not found.
        Log.i("KeyApp", "MainActivity.getUserSP(" + personalKey + "); returns: " + result);
        return result;
    }

    /**
     * Uses the same my_id prefix as getUserSP, so the two must run with the same my_id to meet.
     */
    public static void putUserSP(String key, String value) { // Very generic way to write to SP regarding a user's settings. User ID is already added to the key.
        String personalKey = my_id + key;
        Log.i("KeyApp", "MainActivity.putUserSP(" + personalKey + ", " + value +");");
        mPrefsEditor.putString(personalKey, value);
        mPrefsEditor.apply();
    }

    /**
     * Records the latest message id seen in the chat with recipient_id. It is stored per user
     * under "lastMsgSeenWith: " plus the recipient id, with the my_id prefix added by putUserSP.
     */
    public static void messageWasRead(int recipient_id, String message_id){
        // At time of chat opening, the last message you saw. should be stored.
        Log.i("KeyApp", "MainActivity.messageWasRead(" + recipient_id + ", " + message_id + ")");
        // The space after the colon is part of the key and must match wasMessageRead exactly.
        String key = "lastMsgSeenWith: " + recipient_id; //lastMsgSeenWith: 345 0: messageID  (a different number for each key)
        putUserSP(key, message_id);
    }
    /**
     * True when the stored last-seen id is at least message_id. Example: stored "120" makes
     * message 118 read and message 121 unread.
     */
    public static Boolean wasMessageRead(int recipient_id, int message_id){
        String key = "lastMsgSeenWith: " + recipient_id; //lastMsgSeenWith: 345
        String sLastRead = getUserSP(key);
        int lastRead = 0;
        // No stored value counts as 0, so every positive message id is unread. A stored value that
        // is not an integer makes parseInt throw.
        if (sLastRead.length() > 0){
            lastRead = Integer.parseInt(sLastRead);
        }
        Boolean result = lastRead >= message_id;
        Log.i("KeyApp", "MainActivity.wasMessageRead(" + recipient_id + ", " + message_id + ") returns: " + result + "b/c lastRead = " + lastRead + "sLastRead = " + sLastRead);
        return result;
    }

    /**
     * Three shared keys per purpose, e.g. "chat" gives color_chat_red, color_chat_green and
     * color_chat_blue, each holding the decimal text of its value.
     */
    public static void updateColor(String purpose, int red, int green, int blue){
        putSP("color_" + purpose + "_red", String.valueOf(red));
        putSP("color_" + purpose + "_green", String.valueOf(green));
        putSP("color_" + purpose + "_blue", String.valueOf(blue));
    }
    /**
     * Returns "" when the component was never stored.
     */
    public static String getPurposeColor(String purpose, String color){// ("chat", "red")
        String result = getSP("color_" + purpose + "_" + color);
        return result;
    }
    public static Boolean isColorCustomized(String purpose){
        // Only the red key is checked, with "x" as the not-found value. updateColor always writes
        // all three keys, so red present means the purpose was set there.
        Boolean isCustomized = !mPrefs.getString("color_" + purpose + "_red","x").equals("x");
        //usage: if isColorCustomized("chat"){getPurposeColor("chat","red")}
        return isCustomized;
    }
    /**
     * Needs flFragment, which only the logged-in onCreate path sets.
     */
    public static void setBackgroundColor(int intColor){
        flFragment.setBackgroundColor(intColor);
    }

    /**
     * True only when all three per-user flags hold the exact string "true"; a missing flag reads
     * "" and makes it false.
     */
    public Boolean wasProfileEverUpdated(){
        Boolean areAllSet = getUserSP("EditUserSet:bio").equals("true") && getUserSP("EditUserSet:interests").equals("true") && getUserSP("EditUserSet:picture").equals("true");
        return areAllSet;
    }

    /**
     * Shows a dialog offering to open the profile editor now or later.
     *
     * @param title will be the message shown in the dialog
     */
    public void showAlertDialog(String title) {
        // Built on mainActivityContext, the activity stored in onCreate.
        Log.i("KeyApp", "MainActivity.showAlertDialog(" + title + ")");
        AlertDialog.Builder dialog = new AlertDialog.Builder(mainActivityContext);
        dialog.setMessage(title);

        dialog.setPositiveButton("Okay", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int i) {
                Log.i("KeyApp", "showAlertDialog prompt: okay clicked. opening editUser if userView retrieved a joUserView to pass to openEditUser()");
                // Opens the editor only if joUserView already holds an object with "id". With the
                // initial empty object, Okay just logs and the current screen stays.
                if (joUserView.has("id")) {
                    openEditUser(joUserView);
                } else {
                    Log.i("KeyApp", "Main.showAlertDialog: joUserView was empty. Not opening editUserFrag.");
                }
            }
        });
        // Later always moves on to the shouts screen.
        dialog.setNegativeButton("Later", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int i) {
                Log.i("KeyApp", "showAlertDialog prompt: Later clicked. Opening shouts frag");
                loadFragment(new ShoutsFragment());
            }
        });
        dialog.show();

    }

    /**
     * The result arrives in onRequestPermissionsResult under the same request code.
     */
    private void requestLocationPermissionWithPrompt() {
        Log.i("KeyApp", "MainActivity.requestLocationPermissionWithPrompt();");
        // One request for both, as a second one made while the first is shown is cancelled.
        // onRequestPermissionsResult looks only at grantResults[0], fine location, for that code.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                MY_PERMISSIONS_REQUEST_RESULT_CODE_I_THINK);
    }

    /**
     * Only the location request code is handled; other codes fall out of the switch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // An empty grantResults, which means a cancelled request, is handled the same as a
            // denial. A grant starts the location request that was waiting for it.
            case MY_PERMISSIONS_REQUEST_RESULT_CODE_I_THINK: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted

                    Log.i("KeyApp", "MainActivity.requestLocationPerm.. w/ prompt: onRequestPermissionResult: permission granted");
                    // Restarts the location request with the settings prompt forced, so a new
                    // grant leads straight to a fix.
                    requestLocation(true);

                } else {

                    // permission denied
                    Log.i("KeyApp", "MainActivity.requestLocationPerm.. w/ prompt: onRequestPermissionResult: permission denied");

                    Toast.makeText(mainActivityContext, "Please enable location to use Key", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }


    /**
     * Checks the device's location settings against a high-accuracy request. If they fall short
     * but can be fixed, it shows the system dialog. If they cannot be changed, it shows a toast.
     * Other failure codes are left without action.
     */
    public void ensureLocationIsOn() {
        // Make sure location is enabled on user's device;
        // if it's not, have them enable it

        Log.i("KeyApp", "MainActivity.ensureLocationIsOn();");
        // This request is used only to describe the needed settings to the settings check; fixes
        // still come from LocationManager in requestLocation.
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(5 * 1000);
        mLocationRequest.setFastestInterval(1 * 1000);

        // The settings check compares the device's settings with this built request.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);


        SettingsClient client = LocationServices.getSettingsClient(MainActivity.this);
        // The check is asynchronous, and its result arrives in the listener below on completion.
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                // getResult throws ApiException when the settings do not satisfy the request; a
                // normal return means nothing needs to change.
                try {
                    LocationSettingsResponse response = task.getResult(ApiException.class);
                    // All location settings are satisfied.
                } catch (ApiException exception) {
                    switch (exception.getStatusCode()) {
                        // startResolutionForResult shows the system dialog and returns its outcome
                        // to this activity under REQUEST_CHECK_SETTINGS.
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied. But could be fixed by showing the
                            // user a dialog.
                            Log.i("KeyApp", "MainActivity.@override onComplete: location settings insufficient. Attempting to resolve with a popup.");
                            try {
                                // Cast to a resolvable exception.
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                // Show the dialog by calling startResolutionForResult().
                                resolvable.startResolutionForResult(
                                        MainActivity.this,
                                        REQUEST_CHECK_SETTINGS);
                            } catch (IntentSender.SendIntentException e) {
                                // Ignore the error.
                            } catch (ClassCastException e) {
                                // Ignore, should be an impossible error.
                            }
                            break;
                        // The settings cannot be changed from the app here, so only a toast is
                        // shown and no dialog is offered.
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // Location settings are not satisfied. However, we have no way to fix the
                            // settings so we won't show the dialog.
                            Log.i("KeyApp", "MainActivity.@override onComplete: location settings unavailable");
                            Toast.makeText(MainActivity.this, "Location Unavailable on this device", Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }
        });
    }

}
