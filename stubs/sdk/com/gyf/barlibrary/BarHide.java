/*
 * Stand-in for ImmersionBar's BarHide (com.gyf.barlibrary, no registry serves it): which system
 * bars ImmersionBar.hideBar hides.
 */
package com.gyf.barlibrary;

public enum BarHide {
    FLAG_HIDE_STATUS_BAR,
    FLAG_HIDE_NAVIGATION_BAR,
    FLAG_HIDE_BAR,
    FLAG_SHOW_BAR
}
