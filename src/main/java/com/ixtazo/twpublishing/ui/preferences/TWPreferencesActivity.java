package com.ixtazo.twpublishing.ui.preferences;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.ixtazo.twpublishing.R;

/**
 * The settings screen: signing in to and out of the subscription (TWSubscriptionFragment).
 */
public class TWPreferencesActivity extends AppCompatActivity {

    /** Optional extra: the subscription type the description names ("paper", "digital", "all"). */
    public static final String EXTRA_ABO_TYPE = "aboType";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        setTitle(R.string.settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            String aboType = getIntent().getStringExtra(EXTRA_ABO_TYPE);
            Bundle args = new Bundle();
            args.putString("aboType", aboType != null ? aboType : "all");
            TWSubscriptionFragment fragment = new TWSubscriptionFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
