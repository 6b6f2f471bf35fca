package danny.key;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * What the tests share: the server's stand-in, the device's part (Firebase's start-up provider, a
 * push token from Play services, a location fix) and the steps a user takes to get in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static int accounts;

    /** Starts the server's stand-in in a process of its own, unless port 443 is served already. */
    @BeforeClass
    public static void startServer() throws Exception {
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return;
            } catch (IOException e) {
                assertTrue("the server did not start", tries < 300);
            }
            if (tries == 0) {
                Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/KeyServer.java")
                        .inheritIO().start();
                Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            }
            Thread.sleep(100);
        }
    }

    @Before
    public void device() {
        Application app = RuntimeEnvironment.getApplication();
        if (FirebaseApp.getApps(app).isEmpty()) {
            FirebaseApp.initializeApp(app);
        }
        FirebaseInstanceId.getInstance();
        String sender = app.getString(R.string.gcm_defaultSenderId);
        app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                .putString("|T|" + sender + "|*", "{\"token\":\"device-token\",\"appVersion\":\"1\",\"timestamp\":"
                        + System.currentTimeMillis() + "}").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (myVolley.mCookieManager != null) {
            myVolley.mCookieManager.getCookieStore().removeAll();
        }
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void type(View view, int id, String text) {
        ((EditText) view.findViewById(id)).setText(text);
    }

    /** The fragment that MainActivity shows, once pending transactions ran. */
    static Fragment shown(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static Intent nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Makes an account in Signup as a new user would; returns its e-mail (password "secret"). */
    static String signUp(String name, int age, String gender) {
        Robolectric.buildActivity(Login.class).setup();
        Signup signup = Robolectric.buildActivity(Signup.class).setup().get();
        String email = "user" + (++accounts) + "." + System.nanoTime() + "@key.test";
        type(signup, R.id.etName, name);
        type(signup, R.id.etEmail, email);
        type(signup, R.id.etPassword, "secret");
        type(signup, R.id.etAge, String.valueOf(age));
        type(signup, R.id.etGender, gender);
        signup.findViewById(R.id.btnSignup).performClick();
        waitFor(signup::isFinishing);
        return email;
    }

    /** Signs in on Login and starts the MainActivity that Login opens. */
    static MainActivity signIn(String email) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.etEmail, email);
        type(login, R.id.etPassword, "secret");
        login.findViewById(R.id.btnLogin).performClick();
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = nextActivity()) != null && started[0].getComponent().getClassName().equals(MainActivity.class.getName()));
        return Robolectric.buildActivity(MainActivity.class, started[0]).setup().get();
    }

    /** A location fix from the device (x longitude, y latitude), posted by MainActivity. */
    static void moveTo(MainActivity main, double x, double y) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(x);
        location.setLatitude(y);
        location.setTime(System.currentTimeMillis());
        ShadowToast.reset();
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        waitFor(() -> !MainActivity.getUserSP("Main.Location.LastUpdatedTimestamp:").equals(""));
    }
}
