/*
 * Fetches the premium info while showing a layout, opens its link in the default browser, marks it
 * as seen and finishes; with no info it simply finishes.
 */
package com.alvotro.torba.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.alvotro.torba.App;
import com.alvotro.torba.R;
import com.alvotro.torba.helper.Analyst;
import com.alvotro.torba.helper.Notificator;
import com.alvotro.torba.tasks.CheckPremiumTask;
import com.alvotro.torba.tasks.MarkPremiumAsSeenTask;

public class PremiumActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_premium);

        new CheckPremiumTask(App.get().getDirectConnection(), true).execute(result -> {
            if(result == null) {
                finish();
                return;
            }

            openLinkInDefaultBrowser(result.getUrl());

            // The result is ignored; the seen flag is what later lets MainActivity.onResume notify
            // its model.
            new MarkPremiumAsSeenTask().execute(ok -> {
            });

            Analyst.getInstance().logEvent("PremiumActivity: link open");

            finish();
        });

        // Runs one second after creation whatever the fetch outcome, cancelling notification 5.
        new Handler().postDelayed(() -> Notificator.cancelNotification(this, 5), 1000);
    }

    private void openLinkInDefaultBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }
}
