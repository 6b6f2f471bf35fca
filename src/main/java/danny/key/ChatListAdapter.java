/*
 * Turns each chat summary JSON object into a list row. The other user's profile picture is loaded
 * by Picasso from the profile_images path plus the chat id. The name line adds an online status
 * built from active, the preview line depends on extra, and unread chats get a grey background.
 */
package danny.key;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class ChatListAdapter extends ArrayAdapter<JSONObject> {

    public ChatListAdapter(Context context, ArrayList<JSONObject> alChats) {
            super(context, R.layout.chatlist_row, alChats);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            LayoutInflater chatInflater = LayoutInflater.from(getContext());

            // A new row is inflated on every call and convertView is ignored, so nothing left over
            // from an earlier row needs resetting, such as the grey background below.
            View customView = chatInflater.inflate(R.layout.chatlist_row, parent, false);

            ImageView ivUser = (ImageView) customView.findViewById(R.id.ivUser);
            TextView tvName = (TextView) customView.findViewById(R.id.tvName);
            TextView tvMessage = (TextView) customView.findViewById(R.id.tvMessage);
            ConstraintLayout mConstraintLayout = (ConstraintLayout) customView.findViewById(R.id.mConstraintLayout);
            String picturesURL = MainActivity.URL + "/assets/profile_images/";


        JSONObject joChat = getItem(position);

        String id = null;
        String name = null;
        String message = null;
        // Fields are read in order, and one missing key stops the rest, which keep these defaults.
        // If "id" is missing, extra stays "error" and the preview line shows "error".
        String extra = "error"; //default as an error case
        String active = null;
        String author_id = null;
        String wasRead = "error";

        try {
            id = joChat.getString("id");
            name = joChat.getString("name");
            message = joChat.getString("message");
            extra = joChat.getString("extra");
            active = joChat.getString("active");
            author_id = joChat.getString("author_id");
            // The value is thrown away, but a missing message_id still stops the reads, which
            // leaves wasRead as "error", so the row is not greyed.
            joChat.getString("message_id");
            wasRead = joChat.getString("wasRead");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String online = "Online";
        // "Now" means currently online. Any other value is shown as a duration, e.g. "5 min" gives
        // "Online 5 min ago". A missing one leaves "Online".
        if (active != null && !active.equals("Now")) {
            online = "Online " + active + " ago";
        }
            String pictureURL =  picturesURL + id;
            Picasso.with(getContext()).load(pictureURL).placeholder(R.drawable.question_mark).into(ivUser);
            tvName.setText(name +" - "+ online);
        // For a place invite, the text depends on whether MainActivity.my_id wrote it. "MESSAGE"
        // shows the message text, and any other extra value is shown as it is.
        if (extra.equals("place_invite")) {
            if (MainActivity.my_id.equals(author_id)) {
                tvMessage.setText("You shared a place");
            } else {
                tvMessage.setText(name + " shared a place with you");
            }
        } else if (extra.equals("MESSAGE")) {
            tvMessage.setText(message);
        } else {
            tvMessage.setText(extra);
        }
        Log.i("danny","ChatListAdapter.getView: for " + name +", wasRead = "+ wasRead + ", changing background color on this chat box?");
        // Only the exact string "false" marks the chat as unread.
        if (wasRead.equals("false")) {
            mConstraintLayout.setBackgroundColor(Color.parseColor("#dddddd"));
        }
        return customView;
        }
}
