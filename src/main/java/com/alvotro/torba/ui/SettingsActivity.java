/*
 * Hosts the settings navigation graph and connects the action bar's up button to its
 * NavController.
 */
package com.alvotro.torba.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;

import com.alvotro.torba.R;

public class SettingsActivity extends AppCompatActivity {

    NavController navController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController);

        Bundle bundle = new Bundle();
        bundle.putBoolean("restricted", true);
        // Sets the graph again with a "restricted" value of true as its start arguments, so the
        // start destination receives that flag. This call must come after findNavController, which
        // needs the inflated nav_host_fragment.
        navController.setGraph(navController.getGraph(), bundle);
    }

    @Override
    public boolean onSupportNavigateUp() {
        return navController.navigateUp();
    }
}
