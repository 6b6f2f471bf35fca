/*
 * Settings screen that shows the e-mail stored under the "email" preference. One button replaces
 * the current fragment with ColorsFragment, and the other logs out through myVolley.logOut.
 */
package danny.key;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows the signed-in e-mail and offers the Colors screen and Log Out.
 */
public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        MainActivity.mainActivityContext.setTitle("Settings");
        TextView tvEmail = (TextView) view.findViewById(R.id.tvEmail);
        // With no stored e-mail the text reads "Signed in as " with nothing after it.
        tvEmail.setText("Signed in as " + PreferenceManager.getDefaultSharedPreferences(getContext()).getString("email", ""));
        Button btnColors = (Button) view.findViewById(R.id.btnColors);
        Button btnLogOut = (Button) view.findViewById(R.id.btnLogOut);
        btnColors.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.mainActivityContext.setTitle("Colors!");
                // The transaction is not added to the back stack, so Back does not return here
                // from Colors.
                getFragmentManager().beginTransaction().replace(R.id.fragment_container, new ColorsFragment()).commit();
            }
        });
        btnLogOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty message means logOut shows no toast.
                myVolley.logOut(getContext(), "");
            }
        });
        return view;
    }
}
