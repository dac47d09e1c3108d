/*
 * Shows the app's privacy policy by loading a fixed web page into a WebView, under the same custom
 * action bar the image viewer uses.
 */
package com.dallevia.nailart;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.TextView;

public class privacy extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        ActionBar actionBar = getSupportActionBar();
        // DISPLAY_SHOW_CUSTOM alone drops the default title, so the custom layout's TextView shows
        // the app name instead.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar_layout);
        TextView t = findViewById(R.id.action_bar_title);
        t.setText("Nail Art");
        WebView web=findViewById(R.id.web);
        web.loadUrl("http://www.policy-host.example/privacypolicy/nailartpolicy.html");
    }
}
