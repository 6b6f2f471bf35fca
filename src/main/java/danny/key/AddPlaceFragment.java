/*
 * Provides a form for submitting a new place (title, description, address, optional coordinates
 * and up to five pictures) and posts it to the server as form parameters through the shared Volley
 * queue on MainActivity. Location fixes go to MainActivity, which acts as the LocationListener.
 * The fragment only learns that a fix exists through a local "Location Updated" broadcast, which
 * it listens for between onResume and onPause, and it then reads the coordinates from
 * MainActivity's static xCo and yCo. Each picture slot opens the gallery with its slot number as
 * the request code. onActivityResult crops the chosen picture, encodes it and stores it in the
 * matching img field, and postPlace later sends that field.
 */
package danny.key;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AddPlaceFragment extends Fragment {

    /**
     * Built once when the fragment instance is constructed, so MainActivity.URL must already be
     * set by then.
     */
    private String postPlaceURL = MainActivity.URL + "/api_postPlace.php";

    // GLOBAL VARS
    private Button btnImHere;
    private Button btnFinished;
    private EditText etTitle;
    private EditText etAbout;
    private EditText etAddress;
    private ImageView ivPic1;
    private ImageView ivPic2;
    private ImageView ivPic3;
    private ImageView ivPic4;
    private ImageView ivPic5;
    private TextView tvLocationFound;
    /**
     * Each slot holds a Base64 JPEG string, filled by onActivityResult. A slot the user never
     * picked stays empty and is still sent, as an empty parameter.
     */
    private String img1 = "", img2 = "", img3 = "", img4 = "", img5 = "";
    /**
     * Reassigned on every requestLocation call.
     */
    LocationManager mLocationManager; // for the manager that will be finding user location
    private Boolean here = false;
    /**
     * Set true only by mLocationUpdateReceiver, and nothing in this class sets it back to false.
     */
    private Boolean locationUpdated = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_place, container, false);

        // Set Title
        MainActivity.mainActivityContext.setTitle("Add a New Place");
        requestLocation();


        // Establish Variables
        etTitle = (EditText) view.findViewById(R.id.etTitle);
        etAbout = (EditText) view.findViewById(R.id.etAbout);
        etAddress = (EditText) view.findViewById(R.id.etAddress);
        ivPic1 = (ImageView) view.findViewById(R.id.ivPic1);
        ivPic2 = (ImageView) view.findViewById(R.id.ivPic2);
        ivPic3 = (ImageView) view.findViewById(R.id.ivPic3);
        ivPic4 = (ImageView) view.findViewById(R.id.ivPic4);
        ivPic5 = (ImageView) view.findViewById(R.id.ivPic5);
        tvLocationFound = (TextView) view.findViewById(R.id.tvLocationFound);
        btnImHere = (Button) view.findViewById(R.id.btnImHere);
        btnFinished = (Button) view.findViewById(R.id.btnFinished);


        // Set I'm Here Button Action
        btnImHere.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both checks run on the same click. A missing fix triggers a fresh request and an
                // amber status, which the receiver later replaces with "Location Found", and the
                // here toggle still flips either way.
                if(!locationUpdated) {
                    requestLocation(); //if we have no location yet, request now
                    tvLocationFound.setText("Requesting GPS");
                    tvLocationFound.setTextColor(Color.rgb(150, 150, 0));
                }
                if(!here) {
                    here = true;
                    btnImHere.setTextColor(Color.rgb(0, 180,0));
                    btnImHere.setText("I'm Here");
                } else {
                    here = false;
                    btnImHere.setTextColor(Color.RED);
                    btnImHere.setText("Not Here");
                }
            }
        });


        // Set Finished Button Action
        btnFinished.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Checks run in order and only the first failure is reported. An empty address is
                // accepted only when the status label reads exactly "Location Found", the text the
                // broadcast receiver sets, so the two strings must stay identical.
                if(etTitle.getText().toString().equals("")) {
                    Toast.makeText(getContext(),"Title Blank", Toast.LENGTH_SHORT).show();
                } else if(etAbout.getText().toString().equals("")) {
                    Toast.makeText(getContext(),"Please Describe the Place", Toast.LENGTH_SHORT).show();
                } else if(etAddress.getText().toString().equals("")
                        && !tvLocationFound.getText().equals("Location Found")) {
                    Toast.makeText(getContext(),"Please Provide a Location", Toast.LENGTH_SHORT).show();
                } else {
                    postPlace();
                }
            }
        });

        // Set OnClickListeners
        ivPic1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showImagePicker(1);
            }
        });

        ivPic2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showImagePicker(2);
            }
        });

        ivPic3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showImagePicker(3);
            }
        });

        ivPic4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showImagePicker(4);
            }
        });

        ivPic5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showImagePicker(5);
            }
        });


        // Return
        return view;
    }


    // *** LOCATION TIME ***

    @Override
    public void onResume() {
        // Registering here and unregistering in onPause means the receiver only touches views
        // while the fragment is showing. A broadcast sent while paused is missed, and
        // locationUpdated stays as it was until the next one.
        super.onResume();

        // Register to receive location update broadcasts
        LocalBroadcastManager.getInstance(MainActivity.mainActivityContext).registerReceiver(mLocationUpdateReceiver,
                new IntentFilter("Location Updated"));
    }

    @Override
    public void onPause() {

        // View moved away, so stop waiting for location updates
        LocalBroadcastManager.getInstance(MainActivity.mainActivityContext).unregisterReceiver(mLocationUpdateReceiver);

        super.onPause();
    }

    /**
     * The listener is MainActivity itself, so it must implement LocationListener or the cast
     * throws. Either location permission passes the check; gps is asked only with fine location.
     */
    private void requestLocation() {
        mLocationManager = (LocationManager) MainActivity.mainActivityContext.getSystemService(Context.LOCATION_SERVICE);

        //Ensure permissions are granted --> if not, tell the user
        if (ActivityCompat.checkSelfPermission(MainActivity.mainActivityContext,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(MainActivity.mainActivityContext,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // With neither permission, no updates are requested, so locationUpdated can only
            // become true if a broadcast still arrives from elsewhere.
            Log.i("keyapp", "Location permissions not granted."); // Toast if we can't get permissions
            Toast.makeText(getContext(), "Location Denied. Check permissions in settings.", Toast.LENGTH_LONG).show();
        } else { // if we're good, request location
            // A minimum time and distance of 0 ask the provider to report every change it sees.
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, (LocationListener) MainActivity.mainActivityContext);
            if (ActivityCompat.checkSelfPermission(MainActivity.mainActivityContext,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, (LocationListener) MainActivity.mainActivityContext);
            }
        }

    }

    //*** BROADCASTS  ***/
    private BroadcastReceiver mLocationUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent carries nothing that is read. The coordinates logged here come from
            // MainActivity's static fields.
            Log.i("keyapp", "AddPlaceFragment Received Location Update Broadcast. New X,Y: " + MainActivity.xCo + ", " + MainActivity.yCo);
            locationUpdated = true;
            // This exact text is what the Finished button's address check compares against.
            tvLocationFound.setText("Location Found");
            tvLocationFound.setTextColor(Color.rgb(0, 180,0));
        }
    };


    //** POST PLACE **/

    private void postPlace() {
        // The context is captured now because getContext returns null once the fragment is
        // detached, and the response callbacks may run after that.
        final Context mContext = getContext();
        String tempX = "";
        String tempY = "";

        // Example: if here is true but no fix has arrived, both coordinates go out as empty
        // strings, and the same happens with a fix while here is false.
        if(here && locationUpdated) { // only send X/Y if user has indicated they were there AND X/Y has been successfully updated
            tempX = MainActivity.xCo;
            tempY = MainActivity.yCo;
        }

        final String xCo = tempX; //Ensure X and Y are final so they can be used within listener.
        final String yCo = tempY;

        StringRequest srPostPlace = new StringRequest(Request.Method.POST, postPlaceURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The body is passed to myVolley.checkSessionFromResponse first. Only when that
                // returns true is it logged and compared, and a body other than exactly "received"
                // shows no message.
                if (myVolley.checkSessionFromResponse(response, MainActivity.mainActivityContext)) {
                    Log.i("keyapp", "postPlace Responded: " + response);
                    if (response.equals("received")) {
                        Toast.makeText(mContext, "Got it. Thanks For Contributing!", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(mContext, "Network Error, Please Try Again", Toast.LENGTH_LONG).show();
                Log.i("keyapp", error.toString());
            }
        }) {
            @Override
            protected Map<String,String> getParams() throws AuthFailureError {
                Map<String,String> paramsMap = new HashMap<>();
                paramsMap.put("title", etTitle.getText().toString());
                paramsMap.put("about", etAbout.getText().toString());
                paramsMap.put("address", etAddress.getText().toString());
                paramsMap.put("xCo", xCo);
                paramsMap.put("yCo", yCo);
                paramsMap.put("image1", img1);
                paramsMap.put("image2", img2);
                paramsMap.put("image3", img3);
                paramsMap.put("image4", img4);
                paramsMap.put("image5", img5);

                return paramsMap;
            }
        };
        // DefaultRetryPolicy grows the timeout on each retry by the current timeout times the
        // backoff multiplier. With a multiplier of 1, a retry waits 120 seconds.
        int socketTimeout = 60000;//60 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        srPostPlace.setRetryPolicy(policy);
        MainActivity.mainRequestQueue.add(srPostPlace);
        // Shown as soon as the request is queued, before any reply or error.
        Toast.makeText(MainActivity.mainActivityContext,"Uploading...", Toast.LENGTH_SHORT).show();
    }

    // ** Methods to Handle Image Picking **

    private void showImagePicker(int request_id) {

        //Create an Intent with action as ACTION_PICK
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Sets the type as image/*. This ensures only components of type image are selected
        intent.setType("image/*");
        // Ask for a square, scaled JPEG
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // Whatever the picker app does with these extras, onActivityResult crops and scales the
        // returned picture itself.
        intent.putExtra("scale", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        //Start the Intent
        startActivityForResult(intent, request_id);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        Log.i("keyapp", "onActivityResult called. requestCode = " + requestCode);
        Log.i("keyapp", "Result Code = " + resultCode);

        super.onActivityResult(requestCode, resultCode, resultData);

        // A cancelled pick, a missing intent or an intent without a content URI leaves the slot
        // and its image view unchanged.
        if (resultCode == Activity.RESULT_OK) {

            if (resultData != null) {

                if (resultData.getData() != null) {

                    Uri filePath = resultData.getData();

                    //Getting the Bitmap from Gallery
                    try {
                        // The picture is decoded at full resolution before cropSquare shrinks it,
                        // which is why OutOfMemoryError is caught alongside IOException.
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), filePath);
                        Bitmap lastBitmap = cropSquare(bitmap);


                        // The same cropped bitmap is both shown in the slot's view and encoded for
                        // upload, so the preview matches what is sent.
                        String image = getStringImage(lastBitmap);
                        Log.d("image", image);


                        //Adding said Bitmap to the imageView matching the request code.
                        Log.i("keyapp", "request code pre-ifs: " + requestCode);
                        // A request code outside 1 to 5 still decodes and encodes the picture but
                        // stores it nowhere.
                        if (requestCode == 1) {
                            Log.i("keyapp", "setting img & ivPic for code: " + requestCode);
                            img1 = image;
                            ivPic1.setImageBitmap(lastBitmap);
                        }
                        if (requestCode == 2) {
                            Log.i("keyapp", "setting img & ivPic for code: " + requestCode);
                            img2 = image;
                            ivPic2.setImageBitmap(lastBitmap);
                        }
                        if (requestCode == 3) {
                            Log.i("keyapp", "setting img & ivPic for code: " + requestCode);
                            img3 = image;
                            ivPic3.setImageBitmap(lastBitmap);
                        }
                        if (requestCode == 4) {
                            Log.i("keyapp", "setting img & ivPic for code: " + requestCode);
                            img4 = image;
                            ivPic4.setImageBitmap(lastBitmap);
                        }
                        if (requestCode == 5) {
                            Log.i("keyapp", "setting img & ivPic for code: " + requestCode);
                            img5 = image;
                            ivPic5.setImageBitmap(lastBitmap);
                        }





                    } catch (IOException | OutOfMemoryError e) {
                        // On a failed read, or a picture too large to decode, the slot keeps its
                        // previous picture.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Crops the middle square of a picture and scales it to 250x250. Used for every picture the
     * app uploads.
     */
    static Bitmap cropSquare(Bitmap bitmap) {
        Bitmap lastBitmap = bitmap;
        // Only a strictly wider picture counts as landscape. A square one takes the portrait
        // branch with a crop offset of 0.
        Boolean landscape = bitmap.getWidth() > bitmap.getHeight();

        // Scale so the shorter side becomes 250 pixels
        float scale_factor;
        if (landscape) {
            // Dividing 250 by the shorter side maps that side to 250 pixels. A picture shorter
            // than 250 is scaled up, for example 200x100 gives a factor of 2.5.
            scale_factor = (float) 250 / (float) bitmap.getHeight();
        } else {
            scale_factor = (float) 250 / (float) bitmap.getWidth();
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale_factor, scale_factor);


        //CROP OUT THE SQUARE WE WANT
        //landscape orientation
        if (landscape) {
            int cropoffset = (lastBitmap.getWidth() - lastBitmap.getHeight()) / 2; // gets how far i have to crop to get square
            // Example: a 1000x600 picture gets offset (1000 - 600) / 2 = 200, so the 600x600 block
            // from x 200 to 800 is cut out and the matrix (250 / 600, about 0.417) scales it to
            // about 250x250, with filtering smoothing the result.
            lastBitmap = Bitmap.createBitmap(lastBitmap, cropoffset, 0, lastBitmap.getHeight(), lastBitmap.getHeight(), matrix, true);
            //portrait orientation
        } else {
            int cropoffset = (lastBitmap.getHeight() - lastBitmap.getWidth()) / 2; // gets how far i have to crop to get square
            // Example: a 600x1000 picture gets offset 200 downward, so rows 200 to 800 are kept
            // and scaled by 250 / 600.
            lastBitmap = Bitmap.createBitmap(lastBitmap, 0, cropoffset, lastBitmap.getWidth(), lastBitmap.getWidth(), matrix, true);
        }
        return lastBitmap;
    }

    public static String getStringImage(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 60, baos); // JPEG quality 60 to keep the upload small
        byte[] imageBytes = baos.toByteArray();
        // Base64.DEFAULT wraps the output with line breaks, so the posted string contains
        // newlines.
        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        return encodedImage;
    }

}
