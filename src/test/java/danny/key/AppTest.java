package danny.key;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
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

    /** A first run: Play services has not handed in a push token yet. */
    @Implements(FirebaseInstanceId.class)
    public static class NoTokenYet {
        @Implementation
        protected String getToken() {
            return null;
        }
    }

    /** Another user's phone, signed in on the server's stand-in with a session of its own. */
    record Phone(String id, String name, String cookie) {
        /** Posts the form keysAndValues to path as this phone; returns the server's answer. */
        String post(String path, String... keysAndValues) throws IOException {
            return exchange(cookie, path, keysAndValues)[0];
        }
    }

    /** Signs up name on another phone, signs it in and posts its location (x longitude, y latitude). */
    static Phone otherPhone(String name, int age, double x, double y) throws IOException {
        Robolectric.buildActivity(Login.class).setup(); // installs the app's trust in the server's certificate
        String email = name + "." + System.nanoTime() + "@other.test";
        exchange(null, "/api_signup.php", "name", name, "email", email, "password", "secret", "age", String.valueOf(age), "gender", "Female");
        String[] login = exchange(null, "/api_submitLogin.php", "email", email, "password", "secret", "refreshedToken", "t");
        Phone phone = new Phone(login[0].replaceAll("\\D", ""), name, login[1]);
        phone.post("/api_postCoordinates.php", "xCo", String.valueOf(x), "yCo", String.valueOf(y));
        return phone;
    }

    /** One form POST outside the app's cookies; returns the answer and the session cookie it set. */
    private static String[] exchange(String cookie, String path, String... keysAndValues) throws IOException {
        CookieHandler appCookies = CookieHandler.getDefault();
        CookieHandler.setDefault(null);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(MainActivity.URL + path).openConnection();
            connection.setDoOutput(true);
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
            }
            connection.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
            String answer = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            String setCookie = connection.getHeaderField("Set-Cookie");
            return new String[]{answer, setCookie == null ? null : setCookie.split(";")[0]};
        } finally {
            CookieHandler.setDefault(appCookies);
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

    /**
     * A slow network: what the app adds to its queue from now on waits in held until answer(i)
     * sends it on, so a test chooses the order in which the answers come back.
     */
    static class HeldQueue extends RequestQueue {
        final List<Request<?>> held = new ArrayList<>();
        private final RequestQueue network = MainActivity.mainRequestQueue;

        HeldQueue() {
            super(new NoCache(), new BasicNetwork(new HurlStack()));
            MainActivity.mainRequestQueue = this;
        }

        @Override
        public <T> Request<T> add(Request<T> request) {
            held.add(request);
            return request;
        }

        /** Sends held request i to the server and waits until the app has its answer. */
        void answer(int i) {
            network.add(held.get(i));
            waitFor(held.get(i)::hasHadResponseDelivered);
            shadowOf(Looper.getMainLooper()).idle();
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

    /** Drags a seek bar to progress, as a finger would: the change, then the release. */
    static void drag(View view, int id, int progress) {
        SeekBar seekBar = (SeekBar) view.findViewById(id);
        seekBar.setProgress(progress);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    }

    static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * The device's decoding of a picked picture, as a phone does it: Robolectric's own stand-in
     * answers every picture with a blank one.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class Gallery {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** The gallery's part: answers the picker that tapping picture opened with a JPEG of one colour. */
    static void pick(MainActivity main, View picture, int colour) {
        picture.performClick();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri uri = Uri.parse("content://media/external/images/media/" + (++accounts));
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** The colour in the middle of the picture that view shows, once Picasso has put it there. */
    static int shownColour(ImageView view) {
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 250);
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(125, 125);
    }

    static boolean near(int colour, int expected) {
        return Math.abs(Color.red(colour) - Color.red(expected)) + Math.abs(Color.green(colour) - Color.green(expected))
                + Math.abs(Color.blue(colour) - Color.blue(expected)) < 30;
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
        if (myVolley.mCookieManager != null) {
            myVolley.mCookieManager.getCookieStore().removeAll();
        }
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
