/*
 * Shows the user's conversations in a ListView backed by alChats. The rows come first from the
 * JSON cached under the "chatList" preference, then from a fresh server answer that replaces them.
 * Both sources go through setupChatList, which rebuilds alChats from keys "0" up to the count in
 * "i" and asks MainActivity whether each chat's latest message was read. A tapped row is handed to
 * the hosting activity through chatListListener.openChat with that chat's name and id.
 * onCreateView must run before any response arrives, because setupChatList uses the adapter and
 * preferences it creates.
 */
package danny.key;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row per conversation, newest first. The last list is kept in shared preferences and shown
 * before the server answers.
 */
public class ChatListFragment extends Fragment {
    private String chatListURL = MainActivity.URL + "/api_getChatList.php";
    private ArrayList<JSONObject> alChats = new ArrayList<>();
    private ChatListAdapter chatListAdapter;
    private SharedPreferences mSharedPref;
    /**
     * Set in onAttach from the hosting activity, which must implement chatListListener or
     * attaching throws ClassCastException.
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
            MainActivity.mainActivityContext.setTitle("Messages");
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_list, container, false);
        chatListAdapter = new ChatListAdapter(MainActivity.mainActivityContext, alChats);
        ListView lvChatList = (ListView) view.findViewById(R.id.lvChatList);
        lvChatList.setAdapter(chatListAdapter);

        mSharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The empty default means nothing is cached yet, so the list stays empty until the server
        // answers.
        String sChatList = mSharedPref.getString("chatList", "");
        if (!sChatList.equals("")) {
            setupChatList(sChatList);
        }
        // The request is sent even when a cached list was shown, so the cached rows are replaced
        // in place once the response arrives.
        requestChatList();

        lvChatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row position is used directly as an index into alChats, the list the adapter
                // was built over.
                JSONObject joChat = alChats.get(i);
                try {
                    mChatListListener.openChat(joChat.getString("name"), joChat.getString("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        return view;
    }

    private void requestChatList() {
        StringRequest mRequest = new StringRequest(Request.Method.GET, chatListURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (myVolley.checkSessionFromResponse(response, MainActivity.mainActivityContext)) {
                    Log.i("danny", "requestChatList Responded: " + response);
                    // The raw body is cached before it is parsed, so the next start parses exactly
                    // what this response held.
                    mSharedPref.edit().putString("chatList", response).apply();
                    setupChatList(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("danny", error.toString());
            }
        });
        // Sets a 10000 ms timeout per attempt and keeps Volley's default retry count and backoff
        // multiplier.
        mRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MainActivity.mainRequestQueue.add(mRequest);
    }

    /**
     * Reads the conversations under keys "0" to "i"-1 and marks each with wasRead, from the last
     * message seen in that chat.
     */
    private void setupChatList(String json) {
        try {
            JSONObject joChats = new JSONObject(json);
            alChats.clear();
            // For example {"i":2,"0":{...},"1":{...}} yields two rows. A missing key below the
            // count throws JSONException and keeps the rows added so far, and the adapter is still
            // notified below.
            int count = joChats.getInt("i");
            for (int i = 0; i < count; i++) {
                JSONObject joChat = joChats.getJSONObject(String.valueOf(i));
                // wasRead is stored as the string form of what MainActivity.wasMessageRead returns
                // for the chat's id and message_id.
                joChat.put("wasRead", String.valueOf(MainActivity.wasMessageRead(joChat.getInt("id"), joChat.getInt("message_id"))));
                alChats.add(joChat);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        chatListAdapter.notifyDataSetChanged();
    }
}
