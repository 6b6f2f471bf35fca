/*
 * Covers the Login and Signup activities and logging out, through AppTest's signUp and signIn
 * helpers against the server process. Outcomes are read from toasts, from the next started
 * activity, from MainActivity's kept "user_id" and from the cookies in myVolley.mCookieManager.
 */
package danny.key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import java.net.HttpCookie;
import java.net.URI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Sign in, create an account, log out. */
public class LoginTest extends AppTest {

    /**
     * The shadow makes FirebaseInstanceId.getToken return null, and instrumentedPackages lets
     * Robolectric apply it to that Firebase class. Sign-in must still reach MainActivity without a
     * push token.
     */
    @Test
    @Config(shadows = AppTest.NoTokenYet.class, instrumentedPackages = "com.google.firebase.iid")
    public void anAccountMadeInSignupSignsIn() {
        MainActivity main = signIn(signUp("Ann", 30, "Female"));
        assertNotNull(main.findViewById(R.id.navigation));
        assertEquals(MainActivity.getSP("user_id"), MainActivity.my_id);
    }

    @Test
    public void aWrongPasswordIsTold() {
        String email = signUp("Bob", 31, "Male");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.etEmail, email);
        type(login, R.id.etPassword, "wrong");
        login.findViewById(R.id.btnLogin).performClick();
        // The toast comes back from the server's refusal. nextActivity staying null shows
        // MainActivity was never started.
        waitFor(() -> "Incorrect Username or Password".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(nextActivity());
    }

    @Test
    public void aKeptSessionSkipsTheFormAndTheEmailIsFilledIn() {
        String email = signUp("Cat", 32, "Female");
        signIn(email);
        // signIn left the session cookie in the store, and device clears it only before each test.
        // So a new Login fills etEmail from what was kept and starts the next activity without any
        // button press.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals(email, ((EditText) login.findViewById(R.id.etEmail)).getText().toString());
        waitFor(() -> nextActivity() != null);
    }

    @Test
    public void signupRefusesAnEmptyFieldAndATakenEmail() {
        String email = signUp("Dan", 33, "Male");
        Signup signup = Robolectric.buildActivity(Signup.class).setup().get();
        type(signup, R.id.etName, "Dan Again");
        type(signup, R.id.etEmail, email);
        type(signup, R.id.etPassword, "secret");
        type(signup, R.id.etAge, "33");
        // etGender is still empty, so the click is refused at once with a toast and without any
        // request, which is why no waitFor is needed. After the field is filled, the server
        // refuses the e-mail and Signup stays open.
        signup.findViewById(R.id.btnSignup).performClick();
        assertEquals("Please fill in every field", ShadowToast.getTextOfLatestToast());
        type(signup, R.id.etGender, "Male");
        signup.findViewById(R.id.btnSignup).performClick();
        waitFor(() -> "That e-mail already has an account".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(false, signup.isFinishing());
    }

    @Test
    public void logOutReturnsToLoginAndALaterStartToo() {
        MainActivity main = signIn(signUp("Eve", 34, "Female"));
        // Logging out starts Login and empties "user_id". A MainActivity built afterwards goes
        // straight back to Login.
        shadowOf(main).clickMenuItem(R.id.menu_logOut);
        assertEquals(Login.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals("", MainActivity.getSP("user_id"));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Login.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void aSessionTheServerNoLongerKnowsLogsOut() {
        MainActivity main = signIn(signUp("Fay", 35, "Female"));
        myVolley.mCookieManager.getCookieStore().removeAll();
        // The session cookie is swapped for one the server does not know. Opening shouts then
        // sends a request whose refusal takes the app to Login with a toast and an emptied
        // "user_id".
        myVolley.mCookieManager.getCookieStore().add(URI.create(MainActivity.URL), new HttpCookie("KEYSESSION", "forgotten"));
        main.findViewById(R.id.nav_shouts).performClick();
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = nextActivity()) != null);
        assertEquals(Login.class.getName(), started[0].getComponent().getClassName());
        assertEquals("Your session has ended. Please sign in again.", ShadowToast.getTextOfLatestToast());
        assertEquals("", MainActivity.getSP("user_id"));
    }
}
