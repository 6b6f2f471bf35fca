/*
 * Turns each place JSONObject into a place_row view showing the name with its distance, the brief
 * description, and the place's first picture, loaded by Picasso from a URL built from the id.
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

class PlacesAdapter extends ArrayAdapter<JSONObject> {
    /**
     * The caller's list becomes the adapter's backing list, so the caller's edits show once
     * notifyDataSetChanged is called.
     */
    public PlacesAdapter(Context context, ArrayList<JSONObject> alPlaces) {
        super(context, R.layout.place_row, alPlaces);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        //get the layoutInflater
        LayoutInflater chatInflater = LayoutInflater.from(getContext());
        //inflate the custom view
        View customView = chatInflater.inflate(R.layout.place_row, parent, false);
        //pictures url
        String picturesURL = MainActivity.URL + "/assets/place_images/";
        //get the place in discussion
        JSONObject place = getItem(position);

        //link textviews
        TextView tvName = (TextView) customView.findViewById(R.id.tvName);
        TextView tvDescription = (TextView) customView.findViewById(R.id.tvDescription);
        //setup strings for added place data
        String name = "error", description = "error";
        String id = null;
        String distance = null;
        //link ImageView
        ImageView ivPlace = (ImageView) customView.findViewById(R.id.ivUser);
        //add data to strings with try/catch safety
        try {
            name = place.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try{
            description = place.getString("briefDescription");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try{
            id = place.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try{
            distance = place.getString("distance");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Load the pictures to the ImageView
        String pictureURL = picturesURL + id + "-1";

        // Two spaces separate the name from the distance, for example "Park  1.5 Miles".
        String nameText = name + "  " + distance + " Miles";
        tvName.setText(nameText);
        tvDescription.setText(description);
        Picasso.with(getContext()).load(pictureURL).placeholder(R.drawable.question_mark).into(ivPlace);
        return customView;
    }
}
