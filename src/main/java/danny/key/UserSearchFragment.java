/*
 * Searches users by name. The Search button posts the trimmed text to api_searchUsers.php, and the
 * answer, with keys "0" up to the count in "i", replaces alUsers, shown through a
 * FriendPickerAdapter. A tapped result passes that user's id to the hosting activity's
 * openUserView. Old results are cleared only once a response passes the session check, so a failed
 * request leaves the old list on screen.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds users whose name holds the typed text; a tapped result opens that profile.
 */
public class UserSearchFragment extends Fragment {
    private String searchURL = MainActivity.URL + "/api_searchUsers.php";
    private ArrayList<JSONObject> alUsers = new ArrayList<>();
    private FriendPickerAdapter usersAdapter;
    private EditText etSearch;
    /**
     * Set in onAttach. The hosting activity must implement UserViewListener or attaching throws
     * ClassCastException.
     */
    UserViewListener mUserViewListener;

    public interface UserViewListener {
        void openUserView(String user_id);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        try {
            mUserViewListener = (UserViewListener) activity;
            MainActivity.mainActivityContext.setTitle("Search Users");
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_search, container, false);
        etSearch = (EditText) view.findViewById(R.id.etSearch);
        Button btnSearch = (Button) view.findViewById(R.id.btnSearch);
        ListView lvUsers = (ListView) view.findViewById(R.id.lvUsers);
        usersAdapter = new FriendPickerAdapter(MainActivity.mainActivityContext, alUsers);
        lvUsers.setAdapter(usersAdapter);

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = etSearch.getText().toString().trim();
                // A blank or all-space entry sends no request and keeps the current results.
                if (!name.equals("")) {
                    search(name);
                }
            }
        });
        lvUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    // The row position indexes alUsers, the list the adapter was built over.
                    mUserViewListener.openUserView(alUsers.get(i).getString("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        return view;
    }

    private void search(final String name) {
        StringRequest mRequest = new StringRequest(Request.Method.POST, searchURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (myVolley.checkSessionFromResponse(response, MainActivity.mainActivityContext)) {
                    Log.i("danny", "search Responded: " + response);
                    try {
                        JSONObject joUsers = new JSONObject(response);
                        alUsers.clear();
                        // For example {"i":1,"0":{"id":"7",...}} gives one row. A JSONException
                        // keeps the rows added before it, and the adapter is still refreshed.
                        for (int i = 0; i < joUsers.getInt("i"); i++) {
                            alUsers.add(joUsers.getJSONObject(String.valueOf(i)));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    usersAdapter.notifyDataSetChanged();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("danny", error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> paramsMap = new HashMap<>();
                // The trimmed search text is sent as a POST field rather than in the URL.
                paramsMap.put("name", name);
                return paramsMap;
            }
        };
        MainActivity.mainRequestQueue.add(mRequest);
    }
}
