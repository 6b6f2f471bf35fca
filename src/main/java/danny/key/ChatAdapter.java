/*
 * Adapts a list of message JSON objects into chat rows. Each row shows the author's picture,
 * loaded by Picasso from the profile image path plus the author id. A "place_invite" message shows
 * the place's first picture, and tapping it opens that place through MainActivity. "MESSAGE" and
 * "pending" messages show their text, with a status line only under the user's own last message.
 * The adapter keeps the list it was given so that getView can tell which position is last.
 */
package danny.key;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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

// CUSTOM ARRAY ADAPTER CLASS
class ChatAdapter extends ArrayAdapter<JSONObject> {
        private Context mContext;
        /**
         * Kept only so getView can compare a position with the list's current size.
         */
        ArrayList<JSONObject> alMessages;

        public ChatAdapter(Context context, ArrayList<JSONObject> message_array) {
            super(context, R.layout.chat_row, message_array);
            mContext = context;
            alMessages = message_array;
        }

    @Override
    public @NonNull View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        //Assign resources
        LayoutInflater chatInflator = LayoutInflater.from(getContext());
        // A new row is inflated on every call and convertView is ignored, so every row starts from
        // the layout's defaults for visibility and text.
        View customView = chatInflator.inflate(R.layout.chat_row, parent, false);
        TextView tvMessage = (TextView) customView.findViewById(R.id.tvMessage);
        ImageView ivExtra = (ImageView) customView.findViewById(R.id.ivExtra);
        ImageView ivAuthor = (ImageView) customView.findViewById(R.id.ivAuthor);
        TextView tvStatus = (TextView) customView.findViewById(R.id.tvStatus);

        //Assign Variables
        String placePicURL = MainActivity.URL + "/assets/place_images/";
        String userPicsURL = MainActivity.URL + "/assets/profile_images/";
        JSONObject joMessage = getItem(position);
        // Keys are read in order and getString throws on a missing key, so that field and every
        // later one keep "error".
        String authorName = "error";
        String content = "error";
        String extra = "error";
        String tempid = null;
        Boolean isLastMessage = (position == alMessages.size()-1);

        try {
            tempid = joMessage.getString("author");
            authorName = joMessage.getString("authorName");
            content = joMessage.getString("content");
            extra = joMessage.getString("extra");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String author_id = tempid;
        final String finalContent = content;


        //Set Message Author Photo
        String userPicURL = userPicsURL + author_id;
        Picasso.with(getContext()).load(userPicURL).placeholder(R.drawable.question_mark).into(ivAuthor);


        // Determine Based on Extra Content-time
        if(extra.equals("place_invite")) {

            // For a place invite, content holds the place id, and the "-1" suffix selects that
            // place's first picture.
            String pictureURL = placePicURL + content + "-" + 1;

            ivExtra.setVisibility(View.VISIBLE);
            Picasso.with(getContext()).load(pictureURL).into(ivExtra);
            tvMessage.setText(authorName + " shared a place!");

            ivExtra.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) mContext).openPlace(finalContent);
                }
            });

        } else if(extra.equals("MESSAGE") || extra.equals("pending")) {
            ivExtra.setVisibility(View.GONE);
            tvMessage.setText(content);

            // status is only shown under the user's own latest message
            if(isLastMessage && author_id.equals(ChatFragment.myID)) {
                tvStatus.setVisibility(View.VISIBLE);
                if(extra.equals("pending")) { tvStatus.setText("Sending..."); }
            } else {
                tvStatus.setVisibility(View.GONE);
            }

        }




        // RETURN
        return customView;
        }

        /**
         * Declares the same openPlace signature that the row click calls, though the click reaches
         * MainActivity by a direct cast rather than through this interface.
         */
        public interface openPlaceInterface {
            void openPlace(String placeId);
        }
    }
