/*
 * Base of the agent's screens: an AppCompatActivity, so a screen can set its own Toolbar as the
 * action bar (the theme has none) and host androidx fragments.
 */
package com.hp.apmagent.activity;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
