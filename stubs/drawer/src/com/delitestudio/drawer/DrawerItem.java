// Stand-in for the drawer library com.delitestudio.drawer (not served by any registry).
package com.delitestudio.drawer;

/**
 * Stand-in for the drawer library com.delitestudio.drawer, which no registry serves: one entry of
 * the side list, a title and an icon.
 */
public class DrawerItem {
    final String title;
    final int icon;

    public DrawerItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    @Override
    public String toString() {
        return title;
    }
}
