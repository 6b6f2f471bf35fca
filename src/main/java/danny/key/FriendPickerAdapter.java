/*
 * Turns a list of user JSON objects into rows showing a profile picture and a name. getView reads
 * each item's "id" and "name", builds the picture address from MainActivity.URL plus the id, and
 * lets Picasso load it in the background, showing a question-mark placeholder until then.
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

class FriendPickerAdapter extends ArrayAdapter<JSONObject> {

    public FriendPickerAdapter(Context context, ArrayList<JSONObject> alChats) {
        // The layout given to super is not used for rows, because getView inflates its own.
        super(context, R.layout.friend_picker_row, alChats);
    }

    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Inflate a new row for every item
        LayoutInflater chatInflater = LayoutInflater.from(getContext());
        View customView = chatInflater.inflate(R.layout.friend_picker_row, parent, false);

        ImageView ivUser = (ImageView) customView.findViewById(R.id.ivUser);
        TextView tvName = (TextView) customView.findViewById(R.id.tvName);

        String picturesURL = MainActivity.URL + "/assets/profile_images/";

        // Get the data item for this position
        JSONObject joUser = getItem(position);

        // If either key is missing, the error is logged and the value stays null; a null id makes
        // the picture URL end in "null".
        String id = null;
        String name = null;
        try {
            id = joUser.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            name = joUser.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String pictureURL = picturesURL + id;

        Picasso.with(getContext()).
                load(pictureURL).
                placeholder(R.drawable.question_mark).
                into(ivUser);

        tvName.setText(name);

        // Return the completed view to render on screen
        return customView;
    }
}
