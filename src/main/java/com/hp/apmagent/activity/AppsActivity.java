/*
 * Lists the apps of the catalog that the server sent (the stored AppCatalogItem rows), one row an
 * app with its title and install status. The apps-ready notification opens it when optional apps
 * are off; AppCatalogActivity is the same list that also marks the optional apps.
 */
package com.hp.apmagent.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.hp.apmagent.model.lpolicy.AppCatalogItem;

import java.util.ArrayList;

public class AppsActivity extends BaseActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, AppsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayList<String> rows = new ArrayList<>();
        for (AppCatalogItem app : AppCatalogItem.restoreAll(this)) {
            rows.add(describe(app));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        setContentView(list);
    }

    String describe(AppCatalogItem app) {
        return app.mAppTitle + "\n" + app.mStatus;
    }
}
