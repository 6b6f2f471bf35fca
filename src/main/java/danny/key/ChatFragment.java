/*
 * Shows one conversation with the user whose id and name MainActivity holds in toUserId and
 * toUserName when the view is made, and lets the user post to it. Messages live in alMessages,
 * which backs the ChatAdapter list. postMessage appends a pending local entry, while setupChat
 * clears the list and rebuilds it from a server reply. Replies come from sendUpdateRequest, which
 * runs when the view is created, on every resume, after a post is received and on a matching local
 * broadcast. Each accepted reply is stored in MainActivity.hmChatCache, so a reopened chat can
 * show the last known state at once. The host activity must implement UserViewListener, which the
 * profile link uses.
 */
package danny.key;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatFragment extends Fragment {
    /**
     * Both endpoints are fixed when the fragment is constructed, from whatever MainActivity.URL
     * holds at that moment.
     */
    private String postChatURL = MainActivity.URL + "/api_postChat.php";
    private String getChatURL = MainActivity.URL + "/api_getChat.php";
    private Button msgButton;
    private EditText etMessage;
    private TextView tvViewProfile;
    private ArrayAdapter chatAdapter;
    /**
     * The adapter shares this one list, which is changed in place and never replaced, so the
     * adapter sees the current contents after each notifyDataSetChanged.
     */
    private ArrayList<JSONObject> alMessages = new ArrayList<>();
    /**
     * Static, and set from the stored user_id preference each time a view is created; it is empty
     * when none is stored. Local pending entries use it as their author.
     */
    public static String myID;
    private String recipient_id;
    private String recipient_name;

    /**
     * The host activity implements this, and the fragment calls openUserView with recipient_id
     * when the profile line is tapped.
     */
    public interface UserViewListener {
        void openUserView(String user_id);
    }

    /**
     * Binds the host as the UserViewListener. A host that does not implement the interface makes
     * attachment fail with a ClassCastException whose message is the host's toString.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = null;
            if (context instanceof Activity){
                activity =(Activity) context;
            }
            try {
                mUserViewListener = (UserViewListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString());
            }
    }

    UserViewListener mUserViewListener;

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_chat, null);
        Log.i("danny","ChatFrag.onCreateView()");

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.mainActivityContext);
        myID = settings.getString("user_id", "");
        // The recipient is read once per view creation, so changing MainActivity.toUserId
        // afterwards does not retarget a chat that is already open.
        recipient_id = MainActivity.toUserId;
        recipient_name = MainActivity.toUserName;
        MainActivity.mainActivityContext.setTitle(recipient_name);

        msgButton = view.findViewById(R.id.msgButton);
        etMessage = view.findViewById(R.id.messageText);
        tvViewProfile = view.findViewById(R.id.tvName);
        tvViewProfile.setText("View " + recipient_name + "'s Profile");

        chatAdapter = new ChatAdapter(MainActivity.mainActivityContext, alMessages);
        final ListView lvChat = view.findViewById(R.id.lvChat);
        lvChat.setAdapter(chatAdapter);
        // keeps the listview bound always towards the bottom, when the adapter data is set
        chatAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // Runs on every notifyDataSetChanged, from both postMessage and setupChat, and
                // scrolls the list to its last row.
                lvChat.setSelection(chatAdapter.getCount() - 1);
            }
        });
        //if the chat was cached, display what is known
        Log.i("danny","ChatFragment checking for hm key: " + recipient_id);
        // A cached reply is drawn immediately, and the request just below then replaces it with
        // fresh data.
        if (MainActivity.hmChatCache.containsKey(recipient_id)) {

            String sChat = String.valueOf(MainActivity.hmChatCache.get(recipient_id));
            setupChat(sChat);
        }
        sendUpdateRequest();
        msgButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //post message input to server database
                Log.i("danny","message button pushed");
                postMessage();
            }
        });
        tvViewProfile.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                mUserViewListener.openUserView(recipient_id);
            }
        });

        return view;

    }

    /**
     * Posts the typed text optimistically. The field is cleared and a local entry marked extra
     * "pending" with author name "You" is shown first, and only then is the server asked to store
     * the message. An empty field is still appended and posted. The pending entry is never removed
     * directly; it goes away when a later setupChat rebuilds the list.
     */
    private void postMessage(){
        // Captured before the field is cleared, because getParams runs later, when the queue sends
        // the request.
        final String message = etMessage.getText().toString();
        etMessage.setText("");
        final JSONObject newMessage = new JSONObject();
        try {
            newMessage.put("author", myID);
            newMessage.put("content", message);
            newMessage.put("extra", "pending");
            newMessage.put("authorName", "You");
            Log.i("danny","Adding msg to al: "+newMessage);
            alMessages.add(newMessage);
            chatAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringRequest stringRequestPOST = new StringRequest(Request.Method.POST, postChatURL,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The body is only considered when myVolley.checkSessionFromResponse accepts
                    // it. The exact string "received" triggers a refetch; any other body is only
                    // logged, and the pending entry stays.
                    if (myVolley.checkSessionFromResponse(response, MainActivity.mainActivityContext)) {
                        if (response.equals("received")) {
                            sendUpdateRequest();
                        } else {
                            Log.i("danny", "postMessage returns <response>" + response + "</response>");
                        }
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i("danny", error.toString());
                }
            }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> paramsMap = new HashMap<>();
                paramsMap.put("recipient_id", recipient_id);
                paramsMap.put("content", message);
                return paramsMap;

            }
        };
        // 10000 ms timeout, one retry and a backoff multiplier of 1, so the retry waits the same
        // 10 seconds.
        stringRequestPOST.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1));
        MainActivity.mainRequestQueue.add(stringRequestPOST);
    }

    /**
     * Asks the server for the whole conversation with recipient_id. An accepted reply is rendered
     * through setupChat and then cached raw under recipient_id, whether or not it parsed. Errors
     * are only logged, and the list stays as it was.
     */
    public void sendUpdateRequest() {
        Log.i("danny", "ChatFrag.sendUpdateRequest()");
        StringRequest getChatRequest = new StringRequest(Request.Method.POST, getChatURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (myVolley.checkSessionFromResponse(response, MainActivity.mainActivityContext)) {
                            Log.i("danny", "<ChatFrag.sendUpdateRequest: response>" + response + "</response>");
                            Log.i("danny", "^passing response to setupChat");
                            setupChat(response);
                            MainActivity.hmChatCache.put(recipient_id, response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("danny", error.toString());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> paramsMap = new HashMap<>();
                paramsMap.put("recipient_id", recipient_id);
                return paramsMap;
            }
        };
        getChatRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1));
        MainActivity.mainRequestQueue.add(getChatRequest);
    }

    /**
     * Expects an object whose "i" holds the message count. Messages sit under keys "0" to "i-1",
     * each with author, content and message_id. The list is rebuilt from scratch on every call
     * whose body is JSON.
     */
    private void setupChat(String chatJSON) {
        JSONObject joMessages = null;
        // Holds the id of the last message parsed. With a count of zero it stays "0", and that is
        // the value messageWasRead receives.
        String message_id = "0";
        try {
            Log.i("danny","converting response");
            joMessages = new JSONObject(chatJSON);
        } catch (JSONException e) {
            // A body that is not JSON leaves the list as it was.
            e.printStackTrace();
            return;
        }
        // Cleared only after the body has parsed, so the pending entries from postMessage are
        // dropped here, and only messages the server returns come back.
        alMessages.clear();
        try {
            // Read through toString, so "i" may be a JSON number or a numeric string. For
            // {"i":2,"0":{...},"1":{...}} the loop reads "0" and "1", and message_id ends as the
            // id from "1".
            int count = Integer.valueOf(joMessages.get("i").toString());
            for (int index = 0; index < count; index++) {
                JSONObject joMessage = new JSONObject(joMessages.get("" + index).toString());
                String message_author = joMessage.get("author").toString();
                String msgContent = joMessage.get("content").toString();
                message_id = joMessage.get("message_id").toString();
                // &quot; is replaced before &amp;, so "&amp;quot;" ends as the text "&quot;" and
                // not as a quote mark.
                msgContent = msgContent.replaceAll("&quot;", "\"").replaceAll("&amp;", "&");
                String msgAuthorName = "You";
                // Only messages whose author equals recipient_id get the recipient's name; every
                // other author, including an empty one, is labelled "You".
                if (message_author.equals(recipient_id)) {
                    msgAuthorName = recipient_name;
                }
                joMessage.put("authorName", msgAuthorName);
                joMessage.put("content", msgContent);
                alMessages.add(joMessage);
            }
            // Reached only if every message parsed. A JSONException partway through the loop keeps
            // the messages added so far, skips this call, and still notifies the adapter below.
            MainActivity.messageWasRead(Integer.parseInt(recipient_id), message_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("danny","notifying adapter of datachange");
        chatAdapter.notifyDataSetChanged();
    }


    /**
     * Each resume refetches, so messages that arrived while the fragment was paused are shown. It
     * also starts listening for "my-event" broadcasts, and onPause removes that registration so
     * the two stay balanced.
     */
    @Override
    public void onResume() {
        super.onResume();

        sendUpdateRequest();
        // Register to receive messages.
        // We are registering an observer (mMessageReceiver) to receive Intents
        // with actions named "my-event".
        LocalBroadcastManager.getInstance(MainActivity.mainActivityContext).registerReceiver(mMessageReceiver,
                new IntentFilter("my-event"));
    }

    @Override
    public void onPause() {
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(MainActivity.mainActivityContext).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    // Our handler for received Intents. This will be called whenever an Intent
    // with an action named "my-event" is broadcast.
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Reads a JSON payload extra. Only a payload whose sender_id equals recipient_id dismisses
        // that sender's notification and refreshes this chat; any other payload is left for its
        // own chat.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get Extra...
            String payload = intent.getStringExtra("payload");
            Log.i("danny", "ChatFrag.mMessageReceiver: Got ya broadcasted message: " + payload);
            JSONObject joPayload = null;
            try {
                joPayload = new JSONObject(payload);
                Log.i("danny","joPayload is: "+ joPayload);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String sender_id = null;
            try {
                // These values are thrown away, but get throws JSONException when a key is
                // missing, which skips the sender_id read. sender_id then stays null and never
                // equals a non-null recipient_id.
                String.valueOf(joPayload.get("appUser"));
                String.valueOf(joPayload.get("sender_name"));
                String.valueOf(joPayload.get("message"));
                sender_id = String.valueOf(joPayload.get("sender_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (Objects.equals(sender_id, recipient_id)) {
                Log.i("danny", "ChatFragment has received the broadcast. It was relevant, so I'm removing the notification.");
                String ns = Context.NOTIFICATION_SERVICE;
                NotificationManager nMgr = (NotificationManager) getContext().getSystemService(ns);
                // Cancels the notification whose id is the sender id parsed as an int.
                nMgr.cancel(Integer.parseInt(sender_id));
                sendUpdateRequest();
            } else {
                Log.i("danny", "ChatFragment has received the broadcast. It was from a different chat, so the notification will live.");
            }
        }
    };
}
