/*
 * Applies user-chosen RGB colors to the activity's bottom navigation bar, support action bar and
 * status bar, and through MainActivity.setBackgroundColor to the background. setupColorsFromSP
 * reads each of these four purposes from MainActivity's stored settings and applies only those
 * reported as customized. getActionBarColor returns the stored action bar color as an int.
 * Channels are stored as strings and parsed with Integer.parseInt, so a non-numeric stored value
 * throws NumberFormatException.
 */
package danny.key;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

public class ColorsClass {
    /**
     * The color passes through a hex string. Color.rgb(255,128,0) is 0xFFFF8000; masking to 24
     * bits gives 0xFF8000, which is formatted as "#FF8000", and parseColor turns that back into
     * the same opaque color.
     */
    public static void changeActionBarColor(ActionBar mActionBar, int r, int g, int b) {
        int intColor = Color.rgb(r, g, b);
        ColorDrawable cdColor = new ColorDrawable(Color.WHITE);

        String primaryColorString = String.format("#%06X", (0xFFFFFF & intColor));
        cdColor.setColor(Color.parseColor(primaryColorString));

        mActionBar.setBackgroundDrawable(cdColor);
        // reset the title
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(true);

    }

    /**
     * Unlike the action bar, the packed int is applied directly, with no string round trip.
     */
    public static void changeNavBarColor(BottomNavigationView navBar, int r, int g, int b) {
        int intColor = Color.rgb(r, g, b);
        Log.i("danny", "intColor=" + intColor);
        navBar.setBackgroundColor(intColor);
    }

    /**
     * The translucent flag is cleared and the system-bar-background flag is set before the color
     * is applied. setStatusBarColor runs only on Lollipop and later. Older versions get a short
     * toast when toastFailure is true, and nothing otherwise.
     */
    public static void changeStatusBarColor(Activity activity, Boolean toastFailure, int r, int g, int b) {
        int intColor = Color.rgb(r, g, b);
        Log.i("danny", "intColor=" + intColor);
        Window window = activity.getWindow();

        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // finally change the color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(intColor);
        } else {
            if (toastFailure) {
                Toast.makeText(activity.getApplicationContext(), "Status bar color not supported", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The activity is cast to AppCompatActivity to get its support action bar, so a plain Activity
     * throws ClassCastException. Each purpose is checked on its own, so any mix of customized and
     * default parts can result.
     */
    public static void setupColorsFromSP(Activity activity) {
        BottomNavigationView navBar = (BottomNavigationView) activity.findViewById(R.id.navigation);

        ActionBar mActionBar = ((AppCompatActivity) activity).getSupportActionBar();

        //check if color is set in Shared preferences... if it is, apply
        if (MainActivity.isColorCustomized("navBar")) {
            int r = Integer.parseInt(MainActivity.getPurposeColor("navBar", "red"));
            int g = Integer.parseInt(MainActivity.getPurposeColor("navBar", "green"));
            int b = Integer.parseInt(MainActivity.getPurposeColor("navBar", "blue"));

            changeNavBarColor(navBar, r, g, b);
            Log.i("danny", "navBarColor set to rgb " + r + " , " + g + " , " + b);
        } else {
            Log.i("danny", "ColorsFrag.setupColorsFromSP: navBar not set");
        }
        if (MainActivity.isColorCustomized("actionBar")) {
            int r = Integer.parseInt(MainActivity.getPurposeColor("actionBar", "red"));
            int g = Integer.parseInt(MainActivity.getPurposeColor("actionBar", "green"));
            int b = Integer.parseInt(MainActivity.getPurposeColor("actionBar", "blue"));
            changeActionBarColor(mActionBar, r, g, b);
            Log.i("danny", "actionBarColor set to rgb " + r + " , " + g + " , " + b);
        } else {
            Log.i("danny", "ColorsFrag.setupColorsFromSP: actionBar not set");
        }
        if (MainActivity.isColorCustomized("statusBar")) {
            int r = Integer.parseInt(MainActivity.getPurposeColor("statusBar", "red"));
            int g = Integer.parseInt(MainActivity.getPurposeColor("statusBar", "green"));
            int b = Integer.parseInt(MainActivity.getPurposeColor("statusBar", "blue"));
            changeStatusBarColor(activity, false, r, g, b);
            Log.i("danny", "statusBarColor set to rgb " + r + " , " + g + " , " + b);
        } else {
            Log.i("danny", "ColorsFrag.setupColorsFromSP: statusBar not set");
        }
        // The background has no helper here; the packed int goes straight to
        // MainActivity.setBackgroundColor.
        if (MainActivity.isColorCustomized("background")) {
            int r = Integer.parseInt(MainActivity.getPurposeColor("background", "red"));
            int g = Integer.parseInt(MainActivity.getPurposeColor("background", "green"));
            int b = Integer.parseInt(MainActivity.getPurposeColor("background", "blue"));
            int intColor = Color.rgb(r, g, b);
            MainActivity.setBackgroundColor(intColor);
            Log.i("danny", "backgroundColor set to rgb " + r + " , " + g + " , " + b);
        } else {
            Log.i("danny", "ColorsFrag.setupColorsFromSP: background not set");
        }
    }

    /**
     * Returns 0, which as a color int is fully transparent, when the action bar color was never
     * customized; otherwise it returns the stored channels packed as an opaque color.
     */
    public static int getActionBarColor() {
        int intColor = 0;
        if (MainActivity.isColorCustomized("actionBar")) {
            int r = Integer.parseInt(MainActivity.getPurposeColor("actionBar", "red"));
            int g = Integer.parseInt(MainActivity.getPurposeColor("actionBar", "green"));
            int b = Integer.parseInt(MainActivity.getPurposeColor("actionBar", "blue"));
            intColor = Color.rgb(r, g, b);
            Log.i("danny", "ColorsClass.getActionBarColor: returning rgb " + r + " , " + g + " , " + b + "as an int: " + intColor);
        } else {
            Log.i("danny", "ColorsFrag.setupColorsFromSP: actionBar not set");
        }
        return intColor;
    }
}
