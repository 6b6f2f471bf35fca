/*
 * Shows one user's profile. The picture loads by id straight away, while the text fields wait for
 * api_userView.php. setupUserView fills the views from the JSON answer, stores it in
 * MainActivity.joUserView and sets the title to the user's name. The Message button opens a chat
 * through the hosting activity. The Edit button is shown only when the answer's id equals
 * MainActivity.my_id, and it hands the same JSON to openEditUser. Both buttons get their listeners
 * only after the answer arrives.
 */
package danny.key;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows MainActivity.toUserId's profile and keeps the server's answer in MainActivity.joUserView.
 * Any profile can be messaged; the user's own profile can also be edited.
 */
public class UserViewFragment extends Fragment {
    private String userViewURL = MainActivity.URL + "/api_userView.php?user_id=";
    private String picturesURL = MainActivity.URL + "/assets/profile_images/";
    private TextView tvName, tvAge, tvGender, tvActive, tvBio, tvInterests;
    private ImageView ivUser;
    private Button btnMessage, btnEdit;
    /**
     * Read when the fragment object is created, so MainActivity.toUserId must be set before
     * constructing it. A later change does not affect this instance.
     */
    private String user_id = MainActivity.toUserId;
    openChatListener mOpenChatListener;
    /**
     * Both listeners come from the same hosting activity in onAttach, which must implement both
     * interfaces.
     */
    editUserListener mEditUserListener;

    public interface openChatListener {
        void openChat(String user_name, String user_id);
    }

    public interface editUserListener {
        void openEditUser(JSONObject joUserView);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        try {
            mOpenChatListener = (openChatListener) activity;
            mEditUserListener = (editUserListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_view, container, false);
        ivUser = (ImageView) view.findViewById(R.id.ivUser);
        tvName = (TextView) view.findViewById(R.id.tvName);
        tvAge = (TextView) view.findViewById(R.id.tvAge);
        tvGender = (TextView) view.findViewById(R.id.tvGender);
        tvActive = (TextView) view.findViewById(R.id.tvActive);
        tvBio = (TextView) view.findViewById(R.id.tvBio);
        tvInterests = (TextView) view.findViewById(R.id.tvInterests);
        btnMessage = (Button) view.findViewById(R.id.btnMessage);
        btnEdit = (Button) view.findViewById(R.id.btnEdit);

        Picasso.with(getContext()).load(picturesURL + user_id).placeholder(R.drawable.question_mark).into(ivUser);
        requestUserView();
        return view;
    }

    private void requestUserView() {
        // The id is appended to the query string as is, e.g. user_id=42.
        StringRequest mRequest = new StringRequest(Request.Method.GET, userViewURL + user_id, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (myVolley.checkSessionFromResponse(response, MainActivity.mainActivityContext)) {
                    Log.i("danny", "requestUserView Responded: " + response);
                    try {
                        // A body that is not JSON, or lacks a field setupUserView reads, is caught
                        // here and leaves the views partly or wholly unfilled.
                        setupUserView(new JSONObject(response));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("danny", error.toString());
            }
        });
        MainActivity.mainRequestQueue.add(mRequest);
    }

    private void setupUserView(final JSONObject joUser) throws JSONException {
        MainActivity.joUserView = joUser;
        final String name = joUser.getString("name");
        String active = joUser.getString("active");
        MainActivity.mainActivityContext.setTitle(name);
        tvName.setText(name);
        tvAge.setText("Age: " + joUser.getString("age"));
        tvGender.setText("Gender: " + joUser.getString("gender"));
        // The value "Now" shows as "Active Now". Anything else is wrapped, so "5 minutes" becomes
        // "Active 5 minutes ago".
        tvActive.setText(active.equals("Now") ? "Active Now" : "Active " + active + " ago");
        tvBio.setText(joUser.getString("bio"));
        tvInterests.setText("Interests: " + joUser.getString("interests"));
        btnMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses this fragment's user_id, not the id in the answer, together with the name
                // from the answer.
                mOpenChatListener.openChat(name, user_id);
            }
        });
        // Compares the id from the server's answer, not this fragment's user_id. Visibility is
        // only ever set to VISIBLE here.
        if (joUser.getString("id").equals(MainActivity.my_id)) {
            btnEdit.setVisibility(View.VISIBLE);
            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mEditUserListener.openEditUser(joUser);
                }
            });
        }
    }
}
