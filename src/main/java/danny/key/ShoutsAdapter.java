/*
 * Turns a list of shout JSON objects into an expandable list. Each shout is a group row, its
 * comments are child rows, and one extra child row at the end is for writing a new comment. The
 * adapter reads the same ArrayList that ShoutsFragment fills, so it keeps no copy of its own; the
 * fragment refills that list and calls notifyDataSetChanged. Tapping the extra row opens a popup
 * whose Send button posts the comment with Volley. A "received" reply makes the fragment reload
 * the whole shout list, which rebuilds the rows. Tapping an author picture passes that author's id
 * to the UserViewListener.
 */
package danny.key;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ShoutsAdapter extends BaseExpandableListAdapter {
    private Context context;
    /**
     * Shared with ShoutsFragment, which clears and refills it in place. Each element is one shout
     * object read for author_id, author_name, body, timestamp, distance, shoutPK and a comments
     * object.
     */
    private ArrayList<JSONObject> alShouts;
    /**
     * Receives the author id when a picture is tapped; the fragment passes the listener it took
     * from its host activity in onAttach.
     */
    ShoutsFragment.UserViewListener lvUserViewListener;
    /**
     * The fragment's root view, used only as the anchor that places the comment popup.
     */
    private View fragView;
    /**
     * Called back after a comment is accepted, so the shout list is fetched again.
     */
    private ShoutsFragment mShoutsFragment;
    /**
     * Holds the most recently opened comment popup so the Send handler can dismiss it.
     */
    PopupWindow popupWindow = null;
    private String postCommentURL = MainActivity.URL + "/api_postShoutComment.php";


    public ShoutsAdapter (Context context, View fragView, ArrayList<JSONObject> alShouts, ShoutsFragment.UserViewListener mUserViewListener, ShoutsFragment shoutsFragment){

        this.context = context;
        this.alShouts = alShouts;
        this.lvUserViewListener = mUserViewListener;
        this.fragView = fragView;
        this.mShoutsFragment = shoutsFragment;


    }

    //the number of parent objects in the datasset, which in this case are shouts
    public int getGroupCount() {
        return alShouts.size();
    }

    //the number of subcomments on this parentObject, plus one for the "new comment" row
    public int getChildrenCount(int groupPosition) {
            // The count comes from the "cI" field of the shout's comments object, not from
            // counting its entries. If either is missing, the exception is logged and the count
            // stays 0, so the shout still gets its one new-comment row. For example, cI = 3 gives
            // 4 children: positions 0 to 2 are comments and 3 is the new-comment row.
            JSONObject joThisShout = alShouts.get(groupPosition);
            int countComments = 0;

            try {
                JSONObject joComments = joThisShout.getJSONObject("comments");
                countComments = joComments.getInt("cI");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return (countComments + 1);


    }

    //returns the parent object at the specified position.
    public Object getGroup(int groupPosition) {
        return alShouts.get(groupPosition);
    }

    //returns the subcomment object at the specified position
    public Object getChild(int groupPosition, int childPosition) {

        // Comments are stored under string keys "0", "1" and so on, so the child position is
        // turned into a key. For the new-comment position (equal to cI) no such key exists, and
        // this returns null after logging; getChildView never asks for that position.
        JSONObject joThisShout = alShouts.get(groupPosition);
        JSONObject joComment = null;

        try {
            JSONObject joComments = joThisShout.getJSONObject("comments");
            joComment = joComments.getJSONObject(String.valueOf(childPosition));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return joComment;


    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Ids here are plain positions, which change whenever the fragment refills the shared list, so
     * they are declared not stable.
     */
    public boolean hasStableIds() {
        return false;
    }

    //builds the row view for a shout. It is similar to getView from baseAdapter, but for the ParentContentView (post).
    public View getGroupView( int groupPosition, boolean isExpanded, View customView, ViewGroup parent ) {

        // A fresh row is inflated on every call and the recycled customView is not reused, so each
        // call also starts a new Picasso load.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View groupView = inflater.inflate(R.layout.shout_row, null);
        ImageView ivAuthor;
        TextView tvName;
        TextView tvBody;
        TextView tvDistance;
        TextView tvTimestamp;
        TextView tvCommentCount;
        String picturesURL = MainActivity.URL + "/assets/profile_images/";
        JSONObject joThisShout;
        String sCommentCount;

        ivAuthor = (ImageView) groupView.findViewById(R.id.ivUser);
        tvName = (TextView) groupView.findViewById(R.id.tvName);
        tvBody = (TextView) groupView.findViewById(R.id.tvComment);
        tvDistance = (TextView) groupView.findViewById(R.id.tvDistance);
        tvTimestamp = (TextView) groupView.findViewById(R.id.tvTimestamp);
        tvCommentCount = (TextView) groupView.findViewById(R.id.tvCommentCount);


        joThisShout = (JSONObject) getGroup(groupPosition);
        // Subtracting one removes the new-comment row and leaves the cI value. A count of 1 gets
        // the singular label; every other value, including 0, gets "Comments", so 0 gives "0
        // Comments".
        int iCommentCount = getChildrenCount(groupPosition) - 1;

        if (iCommentCount == 1){
            sCommentCount = "1 Comment";
        }
        else{
            sCommentCount = iCommentCount + " Comments";

        }

        String author_id = null;
        String author_name = null;
        String body = null;
        String timestamp = null;
        String distance = null;

        // Each field is read in its own try block, so one missing key leaves only that field null
        // while the others are still shown.
        try {
            author_id = joThisShout.getString("author_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            author_name = joThisShout.getString("author_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            body = joThisShout.getString("body");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            timestamp = joThisShout.getString("timestamp");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            distance = joThisShout.getString("distance");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The picture URL is the profile image folder plus the author id, and Picasso shows the
        // question-mark drawable while the image loads.
        String pictureURL = picturesURL + author_id;
        Picasso.with(context).load(pictureURL).placeholder(R.drawable.question_mark).into(ivAuthor);
        tvName.setText(author_name);
        tvBody.setText(body);
        tvDistance.setText(distance + " Miles");
        tvTimestamp.setText(timestamp);
        tvCommentCount.setText(sCommentCount);
        // Copied into a final local so the click listener below can capture it.
        final String finalAuthor_id = author_id;
        ivAuthor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("danny", "calling lvUserViewListener on: " + finalAuthor_id);
                lvUserViewListener.openUserView(finalAuthor_id);
            }
        });

        return groupView;
    }

    //similar to getView from a baseadapter, for the childViews (The subcomments).
    //the last child row is the "new comment" row.
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View childView;


        // Positions below the child count minus one are real comments, and the last position is
        // the new-comment row. With cI = 2, children 0 and 1 are comments and 2 is the input row.
        if (childPosition < getChildrenCount(groupPosition) - 1) {
            JSONObject joComment = (JSONObject) getChild(groupPosition, childPosition);
            TextView tvComment;
            TextView tvName;
            ImageView ivUser;
            String name = null;
            String content = null;
            String author_id = null;
            String picturesURL = MainActivity.URL + "/assets/profile_images/";

            childView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.shout_comment, null);
            tvComment = (TextView) childView.findViewById(R.id.tvComment);
            tvName = (TextView) childView.findViewById(R.id.tvName);
            ivUser = (ImageView) childView.findViewById(R.id.ivUser);

            // The three reads share one try block, so if content is missing, author_id and
            // author_name are never read and stay null.
            try {
                content = joComment.getString("content");
                author_id = joComment.getString("author_id");
                name = joComment.getString("author_name");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String pictureURL = picturesURL + author_id;
            Picasso.with(context).load(pictureURL).placeholder(R.drawable.question_mark).into(ivUser);
            tvComment.setText(content);
            tvName.setText(name);

        }
        else{

            childView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.shout_new_comment_row, null);
            TextView tvNewComment = (TextView) childView.findViewById(R.id.tvNewComment);
            // groupPosition is final so this listener can look up the shout's key when it is
            // tapped, after the row was built.
            tvNewComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShowCommentPopup(shoutPKAtPosition(groupPosition));
                }
            });
        }


        return childView;
    }


    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // The child views are clickable
        return true;
    }

    /**
     * Reads the shout's shoutPK string and parses it to an int for the comment request. If the key
     * is missing, shoutPK stays null and Integer.parseInt throws NumberFormatException; a
     * non-numeric value throws the same.
     */
    private int shoutPKAtPosition(int position){

        JSONObject shout = alShouts.get(position);
        String shoutPK = null;

        try {
            shoutPK = shout.getString("shoutPK");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return Integer.parseInt(shoutPK);
    }

    private void ShowCommentPopup(final int shoutPK){
        final EditText etComment;
        final Button btnSend;


        View popupView = LayoutInflater.from(context).inflate(R.layout.shout_comment_popup, null, false);
        // The last constructor argument and setFocusable let the popup's EditText take keyboard
        // input, and setOutsideTouchable lets a touch outside close the popup.
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);


        // Centered on the fragment's root view and moved 256 pixels up from the center.
        popupWindow.showAtLocation(fragView, Gravity.CENTER, 0, -256);

        btnSend = (Button) popupView.findViewById(R.id.btnSend);
        etComment = (EditText) popupView.findViewById(R.id.etComment);

        // The popup closes at once, before the server answers; if the post then fails, only the
        // network error toast from postComment reports it.
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postComment(shoutPK, etComment.getText().toString());
                Toast.makeText(context, "Posting Comment", Toast.LENGTH_SHORT).show();
                popupWindow.dismiss();

            }
        });

    }

    /**
     * Sends the comment as the form fields content and shoutPK in a POST. The reply is acted on
     * only when myVolley.checkSessionFromResponse returns true. The list reloads only when the
     * body is exactly "received"; any other accepted reply is just logged.
     */
    private void postComment(final int shoutPK, final String comment){

        StringRequest srSubmitShout = new StringRequest(Request.Method.POST, postCommentURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(myVolley.checkSessionFromResponse(response, context.getApplicationContext())) {
                    Log.i("danny", "postComment Responded: " + response);
                    if (response.equals("received")) {
                        Log.i("danny", "Comment Received.");
                        // Reloading refills the shared list, so the new comment and the updated
                        // count appear once the fragment notifies the adapter.
                        mShoutsFragment.requestShoutsList();
                    }
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // error
                Toast.makeText(context, "Network Error, Please Try Again", Toast.LENGTH_LONG).show();
                Log.i("danny", error.toString());

            }
        }
        )
        {
            @Override

            protected Map<String, String> getParams() throws AuthFailureError
            {
                // Volley calls getParams when it builds the POST body and form-encodes this map.
                Map<String, String> paramsMap = new HashMap<>();
                paramsMap.put("content", comment);
                paramsMap.put("shoutPK", String.valueOf(shoutPK));

                return paramsMap;
            }
        };

        // Add the request to the RequestQueue.

        srSubmitShout.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Each attempt times out after 10000 ms, with Volley's default retry count and backoff
        // multiplier, and the request runs on the app-wide queue held by MainActivity.
        MainActivity.mainRequestQueue.add(srSubmitShout);

    }

}
