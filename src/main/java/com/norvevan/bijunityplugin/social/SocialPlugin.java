package com.norvevan.bijunityplugin.social;

import android.content.Intent;
import android.os.Bundle;

/**
 * A social plugin that BaseActivity registers and forwards its lifecycle callbacks to.
 */
public interface SocialPlugin {
    void onCreate(Bundle savedInstanceState);

    void onDestroy();

    void onStart();

    void onStop();

    void onPause();

    void onResume();

    void onBackPressed();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
