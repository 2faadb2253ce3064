package com.raltalix.view;

/**
 * Stand-in for the com.raltalix push SDK's dialog types of AlertActivity: none opens the app,
 * alert shows the push in a dialog.
 */
public enum DialogType {
    none,
    alert
}
