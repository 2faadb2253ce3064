package com.norvevan.bijunityplugin;

/**
 * The game's launcher activity.
 */
public class MainActivity extends BaseActivity {
}
