package com.ixtazo.twpublishing.ui.hybrid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.adapter.TWSupplementsAdapter;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;

import java.util.ArrayList;

/**
 * The supplements of the edition in the long extra "CONTENTPACKAGE_ID". A tap closes the list
 * with result RESULT_OPEN for a downloaded supplement and RESULT_DOWNLOAD for another, the
 * publication id in the long extra "SelectedPublication"; the reader opens or downloads it.
 */
public class TWSupplementsActivity extends AppCompatActivity {

    public static final String CONTENTPACKAGE_ID = "CONTENTPACKAGE_ID";
    public static final String SELECTED_PUBLICATION = "SelectedPublication";
    public static final int RESULT_OPEN = 1;
    public static final int RESULT_DOWNLOAD = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supplements);
        setTitle(R.string.reader_supplements);

        ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(getIntent().getLongExtra(CONTENTPACKAGE_ID, 0), this);
        ArrayList<ContentPackagePublication> supplements = contentPackage == null ? new ArrayList<ContentPackagePublication>()
                : PublicationHelper.supplementPublicationsForContentPackage(contentPackage, false);

        final TWSupplementsAdapter adapter = new TWSupplementsAdapter(this);
        adapter.setData(supplements);
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setEmptyView(findViewById(android.R.id.empty));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContentPackagePublication publication = (ContentPackagePublication) adapter.getItem(position);
                Intent data = new Intent();
                data.putExtra(SELECTED_PUBLICATION, publication.getPublicationID());
                setResult(publication.getDownloaded() ? RESULT_OPEN : RESULT_DOWNLOAD, data);
                finish();
                overridePendingTransition(0, 0);
            }
        });
    }
}
