/*
 * Shows one place's details and pictures. When the view is created, it loads six images from URLs
 * built from the place id, fills the text from a cached JSON copy in the default SharedPreferences
 * if there is one, and then asks the server for fresh JSON through the activity-wide Volley queue.
 * The attached flag is set in onAttach and onResume and cleared in onPause. setupPlace checks it
 * so that an answer arriving while the fragment is paused never touches the views, although
 * requestPlace still caches that answer. Tapping a thumbnail swaps the main image through
 * setIvMain, and Invite hands the place id to the host activity through FriendPickerListener.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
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

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceFragment extends Fragment {
    /**
     * Endpoint prefix for one place; requestPlace appends place_id to the end of it.
     */
    private String getPlaceURL = MainActivity.URL + "/api_getPlace.php?place_id=";
    private TextView tvName, tvDescription, tvAddress, tvDistance;
    private ImageView ivPicMain, ivPic1, ivPic2, ivPic3, ivPic4, ivPic5;
    /**
     * Base for picture URLs; each picture is the place id followed by a suffix "-1" to "-5".
     */
    private String picturesURL = MainActivity.URL + "/assets/place_images/";
    private Button btnInvite, btnShout;
    /**
     * place_id is copied from MainActivity.toPlaceID when this fragment object is constructed, so
     * a later change to that static does not retarget this instance.
     */
    private String placeJSON, pictureURL, place_id = MainActivity.toPlaceID;
    private SharedPreferences mSharedPref;
    /**
     * True from onAttach or onResume until onPause; setupPlace reads it before writing any view.
     */
    private Boolean attached = false;
    /**
     * Host activity, cast in onAttach; the Invite button calls it.
     */
    FriendPickerListener mFriendPickerListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Setting the flag here as well as in onResume matters because onCreateView runs before
        // onResume, so the cached setupPlace call there is not ignored on first display.
        attached = true;
        Activity activity = null;
        if (context instanceof Activity){
            activity=(Activity) context;
        }
        try {
            // If the host does not implement FriendPickerListener, the cast fails here and the
            // exception is rethrown with the activity's description. The mismatch then shows up at
            // attach time rather than at the first Invite tap.
            mFriendPickerListener = (FriendPickerListener) activity;
        } catch (ClassCastException e){
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here until onResume, network answers are stored but not shown.
        attached = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        attached = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // inflate the layout
        View view = inflater.inflate(R.layout.fragment_place, null);
        // link tvName
        tvName = (TextView) view.findViewById(R.id.tv_name);
        // link tvDescription
        tvDescription = (TextView) view.findViewById(R.id.tv_description);
        // link tvAddress
        tvAddress = (TextView) view.findViewById(R.id.tv_address);
        // link tvDistance
        tvDistance = (TextView) view.findViewById(R.id.tv_distance);
        // link ivPicMain
        ivPicMain = (ImageView) view.findViewById(R.id.ivPic);
        // link ivPic1
        ivPic1 = (ImageView) view.findViewById(R.id.ivPic1);
        // link ivPic2
        ivPic2 = (ImageView) view.findViewById(R.id.ivPic2);
        // link ivPic3
        ivPic3 = (ImageView) view.findViewById(R.id.ivPic3);
        // link ivPic4
        ivPic4 = (ImageView) view.findViewById(R.id.ivPic4);
        // link ivPic5
        ivPic5 = (ImageView) view.findViewById(R.id.ivPic5);
        // link btnInvite
        btnInvite = (Button) view.findViewById(R.id.btnInvite);
        // link btnShout
        btnShout = (Button) view.findViewById(R.id.btnShout);

        //compile the place pictures url
        pictureURL = picturesURL + place_id;
        //Set up the pictures
        Picasso.with(getContext()).load(pictureURL +"-1").placeholder(R.drawable.question_mark).into(ivPicMain);
        // ivPicMain and ivPic1 load the same "-1" picture, so the main image starts out as the
        // first thumbnail.
        Picasso.with(getContext()).load(pictureURL +"-1").placeholder(R.drawable.question_mark).into(ivPic1);
        Picasso.with(getContext()).load(pictureURL +"-2").placeholder(R.drawable.question_mark).into(ivPic2);
        Picasso.with(getContext()).load(pictureURL +"-3").placeholder(R.drawable.question_mark).into(ivPic3);
        Picasso.with(getContext()).load(pictureURL +"-4").placeholder(R.drawable.question_mark).into(ivPic4);
        Picasso.with(getContext()).load(pictureURL +"-5").placeholder(R.drawable.question_mark).into(ivPic5);

        //Set up picture click functions
        ivPic1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each thumbnail passes its own number, 1 to 5, so the main image reloads from
                // exactly the URL that thumbnail shows.
                setIvMain(1);
            }
        });
        ivPic2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setIvMain(2);
            }
        });
        ivPic3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setIvMain(3);
            }
        });
        ivPic4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setIvMain(4);
            }
        });
        ivPic5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setIvMain(5);
            }
        });

        //setup SP's to store the Place's
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        //load the place
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.mainActivityContext);
        // The key "placeJSON:" plus the id is the same key requestPlace writes. An empty string
        // means nothing is cached for this place yet.
        placeJSON = mPrefs.getString("placeJSON:" + place_id, "");
        if(!placeJSON.equals("")){
            // Cached data appears at once; requestPlace below overwrites it when the fresh answer
            // arrives.
            setupPlace(placeJSON);
        }
        requestPlace();
        //setup btnInvite
        btnInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the id is passed; what the host does with it is up to the activity.
                mFriendPickerListener.openFriendPicker(place_id);
            }
        });
        //setup btnShout
        btnShout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getContext(), "Not Set up Yet", Toast.LENGTH_SHORT).show();
            }
        });
        return view;
    }

    /**
     * Sends a GET for place_id. A response that myVolley.checkSessionFromResponse accepts is shown
     * through setupPlace and stored, so the next time this place opens it starts from that copy.
     * Errors are only logged, and whatever was last shown stays on screen.
     */
    public void requestPlace() {
        //compile url
        String mURL = getPlaceURL + place_id;
        StringRequest mRequest = new StringRequest(Request.Method.GET, mURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A response that fails this check is neither shown nor cached.
                if(myVolley.checkSessionFromResponse(response, MainActivity.mainActivityContext)) { //checking for session fail
                    Log.i("danny", "<requestPlace response>" + response +"</response>");
                    Log.i("danny", "passing response to setupPlace");
                    setupPlace(response);
                    //store the response in the SP with identification by id
                    SharedPreferences.Editor editor = mSharedPref.edit();
                    editor.putString("placeJSON:" + place_id, response);
                    editor.apply();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("danny", error.toString());
            }
        });
        // Each attempt waits 10000 ms; the retry count and backoff multiplier are Volley's
        // defaults.
        mRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Volley delivers the callbacks on the main thread, so setupPlace can touch views
        // directly.
        MainActivity.mainRequestQueue.add(mRequest);
    }

    /**
     * Expects a JSON object with the keys name, description, address and distance. All four are
     * read before any view is touched, so malformed JSON or a missing key throws JSONException,
     * which is printed and leaves the screen unchanged.
     */
    private void setupPlace(String response) {
        if(attached) {
            try {
                Log.i("danny", "setupPlace converting response");
                //Parse the response into a JSONObject
                JSONObject joPlace = new JSONObject(response);
                //Assigning to strings
                String name = joPlace.get("name").toString();
                String description = joPlace.get("description").toString();
                String address = joPlace.get("address").toString();
                String distance = joPlace.get("distance").toString();
                // Only these two entities are decoded, &quot; first. For example, "&amp;quot;"
                // becomes "&quot;", not a quote mark. Other entities are shown as they are.
                description = description.replaceAll("&quot;", "\"").replaceAll("&amp;", "&");
                //Setting textViews and title
                MainActivity.mainActivityContext.setTitle(name);
                tvName.setText(name);
                tvDescription.setText(description);
                tvAddress.setText(address);
                // For example, distance "3.2" becomes "3.2 Miles Away (As The Crow Flies)".
                tvDistance.setText(distance + " Miles Away (As The Crow Flies)");
                Log.i("danny", "The place being viewed is: " + place_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else { Log.i("danny", "ignoring setupPlace because fragment is detached");}
    }

    /**
     * For example, picNumber 3 loads pictureURL + "-3" into the main image, with the question-mark
     * placeholder shown while it loads. pictureURL is only set in onCreateView, so this must not
     * run before the view exists.
     */
    private void setIvMain(int picNumber){
        Picasso.with(getContext()).load(pictureURL +"-" + picNumber).placeholder(R.drawable.question_mark).into(ivPicMain);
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

    /**
     * The host activity implements this interface; it receives the place id when Invite is tapped.
     */
    public interface FriendPickerListener {void openFriendPicker(String placeId);}
}
