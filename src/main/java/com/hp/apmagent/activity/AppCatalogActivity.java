/*
 * The catalog's apps as AppsActivity lists them, with the optional ones marked: the apps-ready
 * notification opens it when optional apps are on.
 */
package com.hp.apmagent.activity;

import android.content.Context;
import android.content.Intent;

import com.hp.apmagent.R;
import com.hp.apmagent.model.lpolicy.AppCatalogItem;

public class AppCatalogActivity extends AppsActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, AppCatalogActivity.class);
    }

    @Override
    String describe(AppCatalogItem app) {
        return "true".equals(app.mIsAppOptional)
                ? super.describe(app) + " " + getString(R.string.app_optional) : super.describe(app);
    }
}
