/*
 * Drives MainActivity after sign-in. The bottom navigation and the options menu are checked by the
 * fragment class in fragment_container and by the activity title. The colour screen is checked by
 * reading the colours back from the window, the navigation, the container and the action bar.
 * Location is checked by simulating fixes on the LocationManager's shadow and waiting for
 * MainActivity to record them. AppTest.device grants both location permissions before each test,
 * so the permission tests deny them on the application shadow before signing in.
 */
package danny.key;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The main screen, colours, settings, location. */
public class MainTest extends AppTest {

    @Test
    public void bottomNavigationOpensTheFourScreensAndBackShowsTheChatList() {
        MainActivity main = signIn(signUp("Gus", 40, "Male"));
        waitFor(() -> main.getTitle().equals("Gus")); // the first screen, the new user's profile, is in
        main.findViewById(R.id.nav_shouts).performClick();
        assertTrue(shown(main) instanceof ShoutsFragment);
        assertEquals("Shouts", main.getTitle());
        main.findViewById(R.id.nav_explore).performClick();
        assertTrue(shown(main) instanceof PlaceListFragment);
        assertEquals("Local Attractions", main.getTitle());
        main.findViewById(R.id.nav_tindermegle).performClick();
        assertTrue(shown(main) instanceof FriendFinderFragment);
        main.findViewById(R.id.nav_messages).performClick();
        assertTrue(shown(main) instanceof ChatListFragment);
        assertEquals("Messages", main.getTitle());
        main.findViewById(R.id.nav_shouts).performClick();
        // Runs the pending transaction, so back is pressed while shouts is really on screen. Back
        // must then return to the chat list that came before it rather than leave the activity.
        shown(main);
        main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shown(main) instanceof ChatListFragment);
    }

    @Test
    public void optionsMenuItemsOpenTheirScreens() {
        MainActivity main = signIn(signUp("Hal", 41, "Male"));
        shadowOf(main).clickMenuItem(R.id.menu_search);
        assertTrue(shown(main) instanceof UserSearchFragment);
        shadowOf(main).clickMenuItem(R.id.menu_addPlace);
        assertTrue(shown(main) instanceof AddPlaceFragment);
        shadowOf(main).clickMenuItem(R.id.menu_colors);
        assertTrue(shown(main) instanceof ColorsFragment);
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        assertTrue(shown(main) instanceof SettingsFragment);
        shadowOf(main).clickMenuItem(R.id.menu_Contact);
        assertTrue(shown(main) instanceof UserViewFragment);
        // Contact opens the profile of the user with id "1", while My profile opens the signed-in
        // user's own.
        assertEquals("1", MainActivity.toUserId);
        shadowOf(main).clickMenuItem(R.id.menu_myProfile);
        assertTrue(shown(main) instanceof UserViewFragment);
        assertEquals(MainActivity.my_id, MainActivity.toUserId);
    }

    @Test
    public void coloursShowAtOnceAndAgainAfterARestart() throws Exception {
        MainActivity main = signIn(signUp("Ivy", 42, "Female"));
        shadowOf(main).clickMenuItem(R.id.menu_colors);
        View colors = shown(main).getView();
        ((SeekBar) colors.findViewById(R.id.sbRed)).setProgress(200);
        ((SeekBar) colors.findViewById(R.id.sbGreen)).setProgress(10);
        ((SeekBar) colors.findViewById(R.id.sbBlue)).setProgress(30);
        // With all three bars set, each button applies rgb(200, 10, 30) to one part of the screen,
        // so all four parts must show that colour.
        for (int button : new int[]{R.id.btnStatusBar, R.id.btnNavBar, R.id.btnActionBar, R.id.btnBackground}) {
            colors.findViewById(button).performClick();
        }
        assertColours(main, Color.rgb(200, 10, 30));
        // A newly built MainActivity shows the same colours, so they are kept beyond the activity
        // that set them.
        assertColours(Robolectric.buildActivity(MainActivity.class).setup().get(), Color.rgb(200, 10, 30));
    }

    /**
     * Compares one colour against the status bar, the navigation background, the container
     * background and the action bar.
     */
    private static void assertColours(MainActivity main, int colour) throws Exception {
        assertEquals(colour, main.getWindow().getStatusBarColor());
        assertEquals(colour, ((ColorDrawable) main.findViewById(R.id.navigation).getBackground()).getColor());
        assertEquals(colour, ((ColorDrawable) main.findViewById(R.id.fragment_container).getBackground()).getColor());
        View actionBar = main.findViewById(android.support.v7.appcompat.R.id.action_bar_container);
        // The action bar container holds its drawable in the private field mBackground, which is
        // read by reflection and must be a ColorDrawable.
        Field background = actionBar.getClass().getDeclaredField("mBackground");
        background.setAccessible(true);
        assertEquals(colour, ((ColorDrawable) background.get(actionBar)).getColor());
    }

    @Test
    public void settingsShowsTheEmailAndItsTwoActionsWork() {
        String email = signUp("Jay", 43, "Male");
        MainActivity main = signIn(email);
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        View settings = shown(main).getView();
        // The settings screen must contain the signed-in e-mail. Its colour button opens
        // ColorsFragment, and its log-out button starts Login.
        assertTrue(((TextView) settings.findViewById(R.id.tvEmail)).getText().toString().contains(email));
        settings.findViewById(R.id.btnColors).performClick();
        assertTrue(shown(main) instanceof ColorsFragment);
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        shown(main).getView().findViewById(R.id.btnLogOut).performClick();
        assertEquals(Login.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void aLocationFixIsPostedAndAddPlaceHearsOfIt() {
        MainActivity main = signIn(signUp("Kim", 44, "Female"));
        // Add place is opened first so that it is on screen when the fix arrives and can show
        // "Location Found".
        shadowOf(main).clickMenuItem(R.id.menu_addPlace);
        View addPlace = shown(main).getView();
        // moveTo waits until the last-updated timestamp is kept. xCo then holds the longitude as
        // the text "-0.12".
        moveTo(main, -0.12, 51.5);
        assertEquals("Location Updated", ShadowToast.getTextOfLatestToast());
        waitFor(() -> ((TextView) addPlace.findViewById(R.id.tvLocationFound)).getText().toString().equals("Location Found"));
        assertEquals("-0.12", MainActivity.xCo);
    }

    @Test
    public void aDeniedLocationPermissionIsToldAndAGrantedOneIsUsed() {
        String email = signUp("Lee", 45, "Male");
        String[] both = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(both);
        MainActivity main = signIn(email);
        // Both permissions are asked for in a single request, not in two prompts.
        assertArrayEquals(both, shadowOf(main).getLastRequestedPermission().requestedPermissions); // one prompt for both
        // Denying both gives the toast. After the grant, the next fix is used, and longitude 5 is
        // kept as the text "5.0".
        main.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_RESULT_CODE_I_THINK,
                both, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Please enable location to use Key", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(both);
        main.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_RESULT_CODE_I_THINK,
                both, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        moveTo(main, 5, 6);
        assertEquals("5.0", MainActivity.xCo);
    }

    @Test
    public void withApproximateLocationAloneTheNetworksFixIsPosted() {
        String email = signUp("Max", 46, "Male");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = signIn(email);
        shadowOf(main).clickMenuItem(R.id.menu_addPlace);
        shown(main);
        LocationManager locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()); // a phone refuses gps here
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLongitude(7);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
        waitFor(() -> "7.0".equals(MainActivity.xCo) && !MainActivity.getUserSP("Main.Location.LastUpdatedTimestamp:").equals(""));
    }
}
