/*
 * Lets the user pick one of their conversation partners to receive a place. requestFriends fills
 * alFriends from the same api_getChatList.php answer the chat list uses, reading keys "0" up to
 * the count in "i", then refreshes the adapter. A tapped row calls sendInvite, which posts
 * MainActivity.sharePlaceID to api_postChat.php as a message with extra "place_invite". Only on a
 * "received" answer does it open that chat through the hosting activity's chatListListener.
 * Nothing is cached, so the list stays empty until the server answers.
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
 * Lists the people the user has conversations with. A tap sends them MainActivity.sharePlaceID
 * as a place_invite chat message and opens that chat.
 */
public class FriendPickerFragment extends Fragment {
    private String chatListURL = MainActivity.URL + "/api_getChatList.php";
    private String postChatURL = MainActivity.URL + "/api_postChat.php";
    private ArrayList<JSONObject> alFriends = new ArrayList<>();
    private FriendPickerAdapter friendPickerAdapter;
    /**
     * Set in onAttach. The hosting activity must implement this fragment's own chatListListener,
     * which is a separate interface from ChatListFragment's.
     */
    chatListListener mChatListListener;

    public interface chatListListener {
        void openChat(String user_name, String user_id);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        try {
            mChatListListener = (chatListListener) activity;
            MainActivity.mainActivityContext.setTitle("Share With a Friend");
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friend_picker, container, false);
        friendPickerAdapter = new FriendPickerAdapter(MainActivity.mainActivityContext, alFriends);
        ListView lvFriends = (ListView) view.findViewById(R.id.lvFriends);
        lvFriends.setAdapter(friendPickerAdapter);
        // Sent on each onCreateView, so returning to this screen fetches the list again.
        requestFriends();
        lvFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    // The row position indexes alFriends directly, the list given to the adapter.
                    sendInvite(alFriends.get(i).getString("name"), alFriends.get(i).getString("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        return view;
    }

    private void requestFriends() {
        StringRequest mRequest = new StringRequest(Request.Method.GET, chatListURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (myVolley.checkSessionFromResponse(response, MainActivity.mainActivityContext)) {
                    try {
                        JSONObject joChats = new JSONObject(response);
                        alFriends.clear();
                        // getInt("i") is read again on each pass. A JSONException stops the loop
                        // and keeps the rows added so far, and the adapter is still refreshed.
                        for (int i = 0; i < joChats.getInt("i"); i++) {
                            alFriends.add(joChats.getJSONObject(String.valueOf(i)));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    friendPickerAdapter.notifyDataSetChanged();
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

    private void sendInvite(final String user_name, final String user_id) {
        // Read once here, so a later change to MainActivity.sharePlaceID does not affect a request
        // already queued.
        final String place_id = MainActivity.sharePlaceID;
        StringRequest mRequest = new StringRequest(Request.Method.POST, postChatURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Both conditions must hold. A failed session has already logged the user out, and
                // any other answer leaves the user on this screen with no message.
                if (myVolley.checkSessionFromResponse(response, MainActivity.mainActivityContext) && response.equals("received")) {
                    mChatListListener.openChat(user_name, user_id);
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
                paramsMap.put("recipient_id", user_id);
                // The place id travels as the message content, and extra marks the message as a
                // place invite.
                paramsMap.put("content", place_id);
                paramsMap.put("extra", "place_invite");
                return paramsMap;
            }
        };
        MainActivity.mainRequestQueue.add(mRequest);
    }
}
