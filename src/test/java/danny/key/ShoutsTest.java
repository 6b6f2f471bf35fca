/*
 * Checks shouts and the friend finder in Robolectric against the local server. The users are
 * placed at fixed coordinates, so distances in miles follow from latitude alone, at about 69 miles
 * per degree. The tests post shouts and profile edits from other phones, drive the shouts list and
 * the finder through the UI, and read their state back from fragment fields such as alShouts and
 * alUsers. HeldQueue replays out-of-order and failed answers, and each test asserts that the
 * screen still shows what matches its latest request.
 */
package danny.key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.volley.NoConnectionError;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Shouts and the friend finder, with users at known coordinates. */
public class ShoutsTest extends AppTest {

    /**
     * A '|' follows every body, so "near shout|" means exactly one shout and "" means none.
     */
    static String bodies(ShoutsFragment shouts) {
        StringBuilder bodies = new StringBuilder();
        for (JSONObject shout : shouts.alShouts) bodies.append(shout.optString("body")).append('|');
        return bodies.toString();
    }

    /**
     * Casts the found view to TextView, so id must name one.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void shoutsFollowTheDistanceAndTheRefreshAndOpenTheirAuthor() throws Exception {
        MainActivity main = signIn(signUp("Uma", 30, "Female"));
        moveTo(main, 10, 10);
        // Vic is 0.1 degree of latitude from Uma, about 6.9 miles, and shows as "7 Miles"; Wes, at
        // 2 degrees, is about 138 miles away, beyond the 20-mile setting.
        Phone near = otherPhone("Vic", 31, 10, 10.1);
        Phone far = otherPhone("Wes", 32, 10, 12);
        near.post("/api_postShout.php", "content", "near shout");
        far.post("/api_postShout.php", "content", "far shout");
        main.findViewById(R.id.nav_shouts).performClick();
        ShoutsFragment shouts = (ShoutsFragment) shown(main);
        drag(shouts.getView(), R.id.sbDistance, 20);
        assertEquals("Distance: 20 Miles", text(shouts.getView(), R.id.tvDistance));
        waitFor(() -> bodies(shouts).equals("near shout|"));
        near.post("/api_postShout.php", "content", "second near shout");
        // The refresh menu item reloads the list at the current 20-mile distance without another
        // drag.
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> bodies(shouts).contains("second near shout"));
        assertFalse(bodies(shouts).contains("far shout"));
        ExpandableListView list = (ExpandableListView) shouts.getView().findViewById(R.id.lvShoutList);
        // Row 0 is built from Vic's shout, so its picture opens Vic.
        View row = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        assertEquals("7 Miles", text(row, R.id.tvDistance));
        row.findViewById(R.id.ivUser).performClick();
        assertTrue(shown(main) instanceof UserViewFragment);
        assertEquals(near.id(), MainActivity.toUserId);
        HeldQueue queue = new HeldQueue();
        // Opening shouts again queues one request, and the drag queues a second; both wait in
        // queue.held.
        main.findViewById(R.id.nav_shouts).performClick();
        ShoutsFragment again = (ShoutsFragment) shown(main);
        drag(again.getView(), R.id.sbDistance, 20);
        // The 20-mile answer (index 1) is delivered before the earlier request's answer (index 0).
        queue.answer(1);
        queue.answer(0); // the answer for any distance comes last
        assertFalse(bodies(again).contains("far shout"));
    }

    @Test
    public void aNewShoutAndACommentOnItShow() {
        MainActivity main = signIn(signUp("Xan", 33, "Male"));
        moveTo(main, 11, 11);
        main.findViewById(R.id.nav_shouts).performClick();
        ShoutsFragment shouts = (ShoutsFragment) shown(main);
        shouts.getView().findViewById(R.id.btnNew).performClick();
        type(popup().getContentView(), R.id.etComment, "my shout");
        popup().getContentView().findViewById(R.id.btnSend).performClick();
        // The new shout is expected first in alShouts, and the popup must have closed after
        // sending.
        waitFor(() -> !popup().isShowing() && bodies(shouts).startsWith("my shout|"));
        ExpandableListView list = (ExpandableListView) shouts.getView().findViewById(R.id.lvShoutList);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Child 0 of the first shout holds the link that opens the comment popup.
        adapter.getChildView(0, 0, true, null, list).findViewById(R.id.tvNewComment).performClick();
        type(popup().getContentView(), R.id.etComment, "my comment");
        popup().getContentView().findViewById(R.id.btnSend).performClick();
        // Two children once the comment arrives; the checks below show child 0 now holds the
        // comment.
        waitFor(() -> adapter.getChildrenCount(0) == 2);
        assertEquals("1 Comment", text(adapter.getGroupView(0, true, null, list), R.id.tvCommentCount));
        assertEquals("my comment", text(adapter.getChildView(0, 0, false, null, list), R.id.tvComment));
        HeldQueue queue = new HeldQueue();
        shouts.getView().findViewById(R.id.btnNew).performClick();
        // The upload stays in queue.held and never reaches the server.
        popup().getContentView().findViewById(R.id.btnSend).performClick();
        main.findViewById(R.id.nav_messages).performClick();
        // shown idles the main looper, so the switch to messages has finished before the error
        // arrives.
        shown(main);
        queue.held.get(0).deliverError(new NoConnectionError()); // the upload fails once the user has moved on
        assertEquals("Network Error, Please Try Again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theFinderPagesThroughTheUsersThatPassItsFilters() throws Exception {
        MainActivity main = signIn(signUp("Yul", 40, "Male"));
        moveTo(main, 20, 20);
        // Zoe is 0.05 degree north, about 3.45 miles, shown as "3 Miles"; Abe is about 14 miles
        // away, Bea at 60 falls outside ages 20 to 30, and Cy, at about 345 miles, lies beyond 50
        // miles.
        Phone hiker = otherPhone("Zoe", 25, 20, 20.05);
        hiker.post("/api_editUser.php", "interests", "hiking, music");
        Phone second = otherPhone("Abe", 28, 20, 20.2);
        otherPhone("Bea", 60, 20, 20.1);
        otherPhone("Cy", 26, 20, 25);
        main.openUserView(MainActivity.my_id);
        waitFor(() -> MainActivity.my_id.equals(MainActivity.joUserView.optString("id")));
        main.openEditUser(MainActivity.joUserView);
        // Yul's "Hiking" shares only hiking with Zoe's "hiking, music", so the finder is expected
        // to match interests regardless of case.
        type(shown(main).getView(), R.id.etInterests, "Hiking, chess");
        shown(main).getView().findViewById(R.id.btnSave).performClick();
        waitFor(() -> shown(main) instanceof UserViewFragment);

        main.findViewById(R.id.nav_tindermegle).performClick();
        View finder = shown(main).getView();
        type(finder, R.id.etMinAge, "20");
        type(finder, R.id.etMaxAge, "30");
        drag(finder, R.id.sbDistance, 50);
        long typed = System.currentTimeMillis();
        waitFor(() -> System.currentTimeMillis() > typed + 1000 && main.getTitle().equals("Zoe")); // every filter's answer is in
        assertEquals("In Common: #hiking  ", text(finder, R.id.tvCommonInts));
        assertEquals("Distance: 3 Miles", text(finder, R.id.tvDistance));
        finder.findViewById(R.id.ivNext).performClick();
        waitFor(() -> main.getTitle().equals("Abe"));
        assertEquals("In Common: Nothing", text(finder, R.id.tvCommonInts));
        // ivLast goes back to the previous user, Zoe.
        finder.findViewById(R.id.ivLast).performClick();
        waitFor(() -> main.getTitle().equals("Zoe"));
        HeldQueue queue = new HeldQueue();
        // Next then Last; only queue.held's first request is answered, after Zoe is shown again.
        finder.findViewById(R.id.ivNext).performClick();
        finder.findViewById(R.id.ivLast).performClick();
        queue.answer(0); // Abe's answer comes once Zoe is back
        finder.findViewById(R.id.ivUser).performClick();
        // The picture still opens Zoe, so the late answer for Abe did not replace the user shown.
        assertEquals(hiker.id(), MainActivity.toUserId);
        main.findViewById(R.id.nav_tindermegle).performClick();
        // Reopening the finder keeps the 50-mile distance and the minimum age typed earlier.
        assertEquals("Distance: 50 Miles", text(shown(main).getView(), R.id.tvSearchDistance));
        assertEquals("20", text(shown(main).getView(), R.id.etMinAge));
        // alUsers keeps the filtered user ids in order, Zoe at index 0 and Abe at index 1.
        assertEquals(second.id(), ((FriendFinderFragment) shown(main)).alUsers.get(1));
    }
}
