package com.ixtazo.twpublishing.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the web page whose URL is the extra WEB_URL (TWWebviewFragment.loadUrl: an .mp4 in a
 * video page).
 */
public class TWWebviewActivity extends AppCompatActivity {

    public static final String WEB_URL = "WEB_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new TWWebviewFragment())
                    .commit();
        }
    }

    /**
     * The fragment's web view exists once the activity has started.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ((TWWebviewFragment) getSupportFragmentManager().findFragmentById(android.R.id.content)).loadUrl(getIntent().getStringExtra(WEB_URL));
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
