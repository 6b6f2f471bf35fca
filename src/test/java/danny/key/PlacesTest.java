/*
 * Drives the app in Robolectric against the local server that AppTest starts, with a freshly
 * signed-up user in each test. The tests fill in the add-place form, drag the distance seek bar
 * and pick pictures through AppTest's helpers. They then run the main looper until the list or
 * page shows the server's answer. One test routes requests through HeldQueue and answers them out
 * of order, expecting the list to keep the answer for the latest distance.
 */
package danny.key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Places by distance, adding a place, sharing one in a chat. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppTest.Gallery.class)
public class PlacesTest extends AppTest {

    /**
     * Casts the found view to TextView, so id must name a TextView inside view.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void aPlaceAddedHereWithTwoPicturesShowsInTheListAndItsPage() {
        // signUp puts a counter and System.nanoTime() into the e-mail, so repeated runs against
        // the same server never reuse an account.
        MainActivity main = signIn(signUp("Dee", 50, "Female"));
        moveTo(main, 30, 30);
        shadowOf(main).clickMenuItem(R.id.menu_addPlace);
        View form = shown(main).getView();
        type(form, R.id.etTitle, "Old Mill");
        type(form, R.id.etAbout, "A mill by the river & a \"quiet\" pond");
        form.findViewById(R.id.btnImHere).performClick();
        // The first moveTo already stored the timestamp, so this moveTo's own wait passes at once;
        // the wait on the next line is what holds until the form reports the fix.
        moveTo(main, 30, 30);
        waitFor(() -> text(form, R.id.tvLocationFound).equals("Location Found"));
        // Each pick registers a new content Uri from AppTest's counter, so the red and blue JPEGs
        // never share a stream.
        pick(main, form.findViewById(R.id.ivPic1), Color.RED);
        pick(main, form.findViewById(R.id.ivPic2), Color.BLUE);
        form.findViewById(R.id.btnFinished).performClick();
        waitFor(() -> "Got it. Thanks For Contributing!".equals(ShadowToast.getTextOfLatestToast()));

        main.findViewById(R.id.nav_explore).performClick();
        View places = shown(main).getView();
        // drag also calls onStopTrackingTouch, the release that a plain setProgress would not
        // send.
        drag(places, R.id.sbDistance, 1);
        ListView list = (ListView) places.findViewById(R.id.lvShoutList);
        // The adapter can hold rows before Old Mill arrives, so the wait checks the first row's
        // name as well as the count.
        waitFor(() -> list.getAdapter().getCount() > 0 && ((JSONObject) list.getAdapter().getItem(0)).optString("name").equals("Old Mill"));
        // The place was added at the user's own fix (30, 30), so its distance rounds to 0.
        assertEquals("Old Mill  0 Miles", text(list.getAdapter().getView(0, null, list), R.id.tvName));
        list.performItemClick(null, 0, 0);
        View place = shown(main).getView();
        waitFor(() -> text(place, R.id.tv_name).equals("Old Mill"));
        assertEquals("A mill by the river & a \"quiet\" pond", text(place, R.id.tv_description));
        assertEquals("0 Miles Away (As The Crow Flies)", text(place, R.id.tv_distance));
        // shownColour samples pixel (125, 125) of the 250-pixel-wide bitmap; near accepts a summed
        // channel difference under 30, which covers JPEG drift.
        assertTrue(near(shownColour((ImageView) place.findViewById(R.id.ivPic)), Color.RED));
        assertTrue(near(shownColour((ImageView) place.findViewById(R.id.ivPic2)), Color.BLUE));
        ((ImageView) place.findViewById(R.id.ivPic)).setImageDrawable(null);
        place.findViewById(R.id.ivPic2).performClick();
        assertTrue(near(shownColour((ImageView) place.findViewById(R.id.ivPic)), Color.BLUE));
    }

    @Test
    public void theFormChecksTitleDescriptionAndLocationAndAnAddressWillDo() throws Exception {
        MainActivity main = signIn(signUp("Eli", 51, "Male"));
        moveTo(main, 31, 31);
        // Ike's place has empty address and coordinates; the counts below expect it to stay out of
        // this user's list at distance 0.
        otherPhone("Ike", 55, 60, 60).post("/api_postPlace.php", "title", "Far Tower", "about", "Tall", "address", "", "xCo", "", "yCo", "");
        shadowOf(main).clickMenuItem(R.id.menu_addPlace);
        View form = shown(main).getView();
        // Each tap adds one more field, so the toasts show the order of the checks: title, then
        // description, then location.
        form.findViewById(R.id.btnFinished).performClick();
        assertEquals("Title Blank", ShadowToast.getTextOfLatestToast());
        type(form, R.id.etTitle, "Corner Cafe");
        form.findViewById(R.id.btnFinished).performClick();
        assertEquals("Please Describe the Place", ShadowToast.getTextOfLatestToast());
        type(form, R.id.etAbout, "Coffee");
        form.findViewById(R.id.btnFinished).performClick();
        assertEquals("Please Provide a Location", ShadowToast.getTextOfLatestToast());
        type(form, R.id.etAddress, "1 Main Street");
        form.findViewById(R.id.btnFinished).performClick();
        waitFor(() -> "Got it. Thanks For Contributing!".equals(ShadowToast.getTextOfLatestToast()));
        main.findViewById(R.id.nav_explore).performClick();
        ListView list = (ListView) shown(main).getView().findViewById(R.id.lvShoutList);
        drag(shown(main).getView(), R.id.sbDistance, 0);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Corner Cafe  0 Miles", text(list.getAdapter().getView(0, null, list), R.id.tvName));
        // From here on, requests wait in queue.held; index 0 is the 100-mile list and index 1 the
        // 0-mile list.
        HeldQueue queue = new HeldQueue();
        drag(shown(main).getView(), R.id.sbDistance, 100);
        drag(shown(main).getView(), R.id.sbDistance, 0);
        // The 0-mile answer arrives first; the assertion expects the later 100-mile answer to
        // leave the single-place list as it is.
        queue.answer(1);
        queue.answer(0); // the answer for any distance comes last
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void aSharedPlaceGoesToTheFriendsChatAndItsPictureOpensIt() throws Exception {
        MainActivity main = signIn(signUp("Flo", 52, "Female"));
        Phone friend = otherPhone("Gil", 53, 32, 32);
        // This chat gives Flo a conversation with Gil, the one friend the invite list below is
        // expected to show.
        friend.post("/api_postChat.php", "recipient_id", MainActivity.my_id, "content", "Hello");
        friend.post("/api_postPlace.php", "title", "Shared Park", "about", "Green", "address", "", "xCo", "", "yCo", "");
        // The place list answer is a JSON object keyed by position, so "0" is its first place.
        String placeId = new JSONObject(friend.post("/api_placeList.php", "distance", "0")).getJSONObject("0").getString("id");
        main.openPlace(placeId);
        shown(main).getView().findViewById(R.id.btnInvite).performClick();
        ListView friends = (ListView) shown(main).getView().findViewById(R.id.lvFriends);
        waitFor(() -> friends.getAdapter().getCount() == 1);
        assertEquals("Gil", text(friends.getAdapter().getView(0, null, friends), R.id.tvName));
        friends.performItemClick(null, 0, 0);
        waitFor(() -> shown(main) instanceof ChatFragment);
        ListView chat = (ListView) shown(main).getView().findViewById(R.id.lvChat);
        // Two rows: Gil's "Hello" and the shared place.
        waitFor(() -> chat.getAdapter().getCount() == 2);
        View invite = chat.getAdapter().getView(1, null, chat);
        assertEquals("You shared a place!", text(invite, R.id.tvMessage));
        // The friend's own view of the chat confirms that the server stored the message as a place
        // invite.
        assertTrue(friend.post("/api_getChat.php", "recipient_id", MainActivity.my_id).contains("\"extra\":\"place_invite\""));
        invite.findViewById(R.id.ivExtra).performClick();
        assertTrue(shown(main) instanceof PlaceFragment);
        assertEquals(placeId, MainActivity.toPlaceID);
    }
}
