/*
 * Lets the user pick a color with three seek bars, one per RGB channel, shows it in a preview
 * swatch and applies it to one of four parts of the host activity. Each button reads the current
 * bar positions, stores them under its purpose through MainActivity.updateColor and applies them
 * at once. ColorsClass handles the status, action and navigation bars, and
 * MainActivity.setBackgroundColor handles the background. Creating the view first reapplies all
 * saved colors. The bars keep their layout starting positions and are not loaded from the saved
 * colors.
 */
package danny.key;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColorsFragment extends Fragment {
    SeekBar sbRed;
    SeekBar sbGreen;
    SeekBar sbBlue;
    BottomNavigationView navBar;
    ActionBar mActionBar;
    ColorDrawable cdColor;
    TextView tvPreview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_colors, container, false);
        cdColor = new ColorDrawable();
        Button btnStatusBar = (Button) view.findViewById(R.id.btnStatusBar);
        Button btnNavBar = (Button) view.findViewById(R.id.btnNavBar);
        Button btnActionBar = (Button) view.findViewById(R.id.btnActionBar);
        Button btnBackground = (Button) view.findViewById(R.id.btnBackground);
        sbRed = (SeekBar) view.findViewById(R.id.sbRed);
        sbGreen = (SeekBar) view.findViewById(R.id.sbGreen);
        sbBlue = (SeekBar) view.findViewById(R.id.sbBlue);
        tvPreview = (TextView) view.findViewById(R.id.tvPreview);

        //grab the bottomnavigationview, and the actionbar
        navBar = (BottomNavigationView) MainActivity.mainActivityContext.findViewById(R.id.navigation);
        // The navigation bar above and this action bar belong to the main activity rather than to
        // this fragment's view, since the buttons recolor the activity's own bars.
        mActionBar = ((AppCompatActivity) MainActivity.mainActivityContext).getSupportActionBar();

        //update colors based on sharedpreferences, if applicable.
        ColorsClass.setupColorsFromSP(MainActivity.mainActivityContext);

        // Draws the swatch for the bars' starting positions before any bar is moved.
        showColorPreview();

        btnStatusBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int r = sbRed.getProgress();
                int g = sbGreen.getProgress();
                int b = sbBlue.getProgress();

                MainActivity.updateColor("statusBar", r, g, b);
                // The status bar button passes toastFailure as true, so on versions before
                // Lollipop the user is told the change was not shown, though the color is still
                // stored.
                ColorsClass.changeStatusBarColor(MainActivity.mainActivityContext, true, r, g, b);
            }
        });

        btnActionBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int r = sbRed.getProgress();
                int g = sbGreen.getProgress();
                int b = sbBlue.getProgress();

                ColorsClass.changeActionBarColor(mActionBar, r, g, b);
                MainActivity.updateColor("actionBar", r, g, b);
            }
        });

        btnBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int r = sbRed.getProgress();
                int g = sbGreen.getProgress();
                int b = sbBlue.getProgress();
                int intColor = Color.rgb(r, g, b);
                MainActivity.updateColor("background", r, g, b);
                MainActivity.setBackgroundColor(intColor);
            }
        });

        btnNavBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int r = sbRed.getProgress();
                int g = sbGreen.getProgress();
                int b = sbBlue.getProgress();

                MainActivity.updateColor("navBar", r, g, b);
                ColorsClass.changeNavBarColor(navBar, r, g, b);
            }
        });

        // One listener serves all three bars. Any progress change, whether by the user or in code,
        // redraws the preview from all three current positions, not just from the bar that moved.
        SeekBar.OnSeekBarChangeListener sbListener = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                showColorPreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
            }
        };
        sbRed.setOnSeekBarChangeListener(sbListener);
        sbGreen.setOnSeekBarChangeListener(sbListener);
        sbBlue.setOnSeekBarChangeListener(sbListener);
        return view;
    }

    /**
     * The last color shown in the preview, rewritten by every showColorPreview call.
     */
    int intColor;

    private void showColorPreview() {
        int r = sbRed.getProgress();
        int g = sbGreen.getProgress();
        int b = sbBlue.getProgress();

        // Color.rgb packs the three positions with full alpha; for example 255, 0, 0 gives opaque
        // red, 0xFFFF0000.
        intColor = Color.rgb(r, g, b);

        tvPreview.setBackgroundColor(intColor);
    }
}
