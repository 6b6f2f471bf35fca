/*
 * Lets the signed-in user change bio, interests and profile picture, starting from the values in
 * MainActivity.joEditUser. Tapping the picture opens the system image picker, and onActivityResult
 * turns the chosen image into the string held in picture and shows it. Save trims both text fields
 * and posts them with picture to api_editUser.php. Only a "received" answer records which fields
 * were sent non-empty, drops Picasso's cached copy of the user's picture and opens the user's own
 * profile. A network error shows a toast and leaves the screen as it is.
 */
package danny.key;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Edits MainActivity.joEditUser's bio, interests and picture. A field left empty is sent empty
 * and keeps its saved value; each saved one sets its EditUserSet flag, then the user's own profile
 * shows again.
 */
public class EditUserFragment extends Fragment {
    private String editUserURL = MainActivity.URL + "/api_editUser.php";
    private EditText etBio, etInterests;
    private ImageView ivUser;
    /**
     * Empty until an image is picked, so saving without picking sends an empty picture and does
     * not set the EditUserSet:picture flag.
     */
    private String picture = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_user, container, false);
        MainActivity.mainActivityContext.setTitle("Edit Profile");
        etBio = (EditText) view.findViewById(R.id.etBio);
        etInterests = (EditText) view.findViewById(R.id.etInterests);
        ivUser = (ImageView) view.findViewById(R.id.ivUser);
        Button btnSave = (Button) view.findViewById(R.id.btnSave);
        try {
            etBio.setText(MainActivity.joEditUser.getString("bio"));
            etInterests.setText(MainActivity.joEditUser.getString("interests"));
            // The picture URL is the profile_images path plus the user's id, the same form
            // invalidated after a save. The placeholder shows until the image loads, or stays if
            // it fails.
            Picasso.with(getContext()).load(MainActivity.URL + "/assets/profile_images/" + MainActivity.joEditUser.getString("id"))
                    .placeholder(R.drawable.question_mark).into(ivUser);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ivUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                // Uses request code 1. onActivityResult does not check the code, and this is the
                // only activity this fragment starts for a result.
                startActivityForResult(intent, 1);
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveUser(etBio.getText().toString().trim(), etInterests.getText().toString().trim(), picture);
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // A cancelled pick, or one with no data URI, leaves picture and the image view unchanged.
        if (resultCode == Activity.RESULT_OK && resultData != null && resultData.getData() != null) {
            try {
                // The bitmap is read through the content resolver and passed through
                // AddPlaceFragment.cropSquare. The result is both shown and encoded with
                // AddPlaceFragment.getStringImage.
                Bitmap bitmap = AddPlaceFragment.cropSquare(MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), resultData.getData()));
                picture = AddPlaceFragment.getStringImage(bitmap);
                ivUser.setImageBitmap(bitmap);
            } catch (IOException | OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The three values are final, so the response listener and getParams see the values from the
     * moment Save was pressed, not later edits.
     */
    private void saveUser(final String bio, final String interests, final String picture) {
        StringRequest mRequest = new StringRequest(Request.Method.POST, editUserURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (myVolley.checkSessionFromResponse(response, MainActivity.mainActivityContext)) {
                    Log.i("danny", "saveUser Responded: " + response);
                    // Any other body that passed the session check is ignored: no toast, no flags,
                    // no navigation.
                    if (response.equals("received")) {
                        if (!bio.equals("")) MainActivity.putUserSP("EditUserSet:bio", "true");
                        if (!interests.equals("")) MainActivity.putUserSP("EditUserSet:interests", "true");
                        if (!picture.equals("")) {
                            MainActivity.putUserSP("EditUserSet:picture", "true");
                            // Drops Picasso's cached image under this URL so the profile opened
                            // next loads the new picture instead of the old one.
                            Picasso.with(getContext()).invalidate(MainActivity.URL + "/assets/profile_images/" + MainActivity.my_id);
                        }
                        Toast.makeText(MainActivity.mainActivityContext, "Profile Saved", Toast.LENGTH_SHORT).show();
                        ((MainActivity) MainActivity.mainActivityContext).openUserView(MainActivity.my_id);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(MainActivity.mainActivityContext, "Network Error, Please Try Again", Toast.LENGTH_LONG).show();
                Log.i("danny", error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> paramsMap = new HashMap<>();
                paramsMap.put("bio", bio);
                paramsMap.put("interests", interests);
                paramsMap.put("picture", picture);
                return paramsMap;
            }
        };
        MainActivity.mainRequestQueue.add(mRequest);
    }
}
