package com.ixtazo.twpublishing.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ixtazo.twpublishing.R;

/**
 * The help, shown as a dialog over the home: the local help page of the app's assets in a
 * TWWebviewFragment.
 */
public class TWHelpDialogActivity extends AppCompatActivity {

    /** The help page in the app's assets. */
    public static final String HELP_PAGE = "help.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString("local", HELP_PAGE);
            TWWebviewFragment fragment = new TWWebviewFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }
}
