/*
 * Checks the profile flow in Robolectric against the local server, each test with a freshly
 * signed-up user. The tests go from sign-in through the profile-reminder dialog and the editor
 * back to the profile view. They also open the Contact profile and run a name search over users
 * added from another phone. Waits run the main looper until MainActivity's static fields, such as
 * joUserView and toUserId, or the shown fragment reach the expected state.
 */
package danny.key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Profiles, editing one's own, searching users. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppTest.Gallery.class)
public class ProfileTest extends AppTest {

    /**
     * Casts the found view to TextView, so id must name one.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void theFirstStartAsksForAProfileAndOnceItIsSavedShoutsOpen() {
        MainActivity main = signIn(signUp("Hugo", 36, "Male"));
        // Right after sign-in, MainActivity shows the new user's own profile.
        assertTrue(shown(main) instanceof UserViewFragment);
        waitFor(() -> MainActivity.my_id.equals(MainActivity.joUserView.optString("id")));
        // Takes the first AlertDialog among all shown dialogs; get() throws if there is none.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(shown -> shown instanceof AlertDialog).findFirst().get();
        assertEquals("Make sure to update your profile so we can find similar friends for you!",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(shown(main) instanceof EditUserFragment);
        View editor = shown(main).getView();
        type(editor, R.id.etBio, "Likes long walks");
        type(editor, R.id.etInterests, "walking, tea");
        pick(main, editor.findViewById(R.id.ivUser), Color.GREEN);
        editor.findViewById(R.id.btnSave).performClick();
        // The fragment's view can be null while the switch back is pending, so the wait checks for
        // it before reading tvBio.
        waitFor(() -> shown(main) instanceof UserViewFragment && shown(main).getView() != null
                && text(shown(main).getView(), R.id.tvBio).equals("Likes long walks"));
        View profile = shown(main).getView();
        assertEquals("Interests: walking, tea", text(profile, R.id.tvInterests));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.btnEdit).getVisibility());
        assertTrue(near(shownColour((ImageView) profile.findViewById(R.id.ivUser)), Color.GREEN));
        // The saved picture is recorded as the string "true" in the user's preferences.
        assertEquals("true", MainActivity.getUserSP("EditUserSet:picture"));
        // A second MainActivity, built after the profile was saved, is expected to open on shouts
        // instead of the profile.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shown(next) instanceof ShoutsFragment);
    }

    @Test
    public void contactOpensUserOneWhoCanBeMessaged() throws Exception {
        MainActivity main = signIn(signUp("Ines", 37, "Female"));
        waitFor(() -> main.getTitle().equals("Ines")); // the first screen, the new user's profile, is in
        shadowOf(main).clickMenuItem(R.id.menu_Contact);
        View profile = shown(main).getView();
        // The Contact menu is expected to show user "1"; the wait holds until that profile's data
        // is loaded.
        waitFor(() -> "1".equals(MainActivity.joUserView.optString("id")));
        String name = text(profile, R.id.tvName);
        // On another user's profile the edit button is GONE; on one's own it was VISIBLE in the
        // test above.
        assertEquals(View.GONE, profile.findViewById(R.id.btnEdit).getVisibility());
        profile.findViewById(R.id.btnMessage).performClick();
        assertTrue(shown(main) instanceof ChatFragment);
        assertEquals("1", MainActivity.toUserId);
        assertEquals(name, main.getTitle());
    }

    @Test
    public void aSearchListsTheUsersWhoseNameHoldsItAndOpensOne() throws Exception {
        MainActivity main = signIn(signUp("Jon Qwerty", 38, "Male"));
        Phone other = otherPhone("Kay Qwerty", 39, 0, 0);
        shadowOf(main).clickMenuItem(R.id.menu_search);
        View search = shown(main).getView();
        ListView results = (ListView) search.findViewById(R.id.lvUsers);
        // The first tap searches with an empty field; the test only goes on once the typed search
        // returns.
        search.findViewById(R.id.btnSearch).performClick();
        // Lower-case "qwert" is expected to match both "Jon Qwerty" and "Kay Qwerty".
        type(search, R.id.etSearch, "qwert");
        search.findViewById(R.id.btnSearch).performClick();
        // Earlier runs may have left other Qwerty users on the server, so the wait asks for at
        // least two rows and the newest sign-up is expected last.
        waitFor(() -> results.getAdapter().getCount() >= 2);
        View last = results.getAdapter().getView(results.getAdapter().getCount() - 1, null, results);
        assertEquals("Kay Qwerty", text(last, R.id.tvName));
        results.performItemClick(last, results.getAdapter().getCount() - 1, 0);
        assertTrue(shown(main) instanceof UserViewFragment);
        assertEquals(other.id(), MainActivity.toUserId);
    }
}
