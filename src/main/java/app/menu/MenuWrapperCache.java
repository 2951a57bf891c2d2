package app.menu;

import Y.h_2;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;

/**
 * Caches one MenuItemWrapper per h0.b_2 item so repeated lookups return the same wrapper. Both
 * caches stay null until first needed.
 */
abstract class MenuWrapperCache {

    private h_2 wrappedMenuItems;
    private h_2 wrappedSubMenus;

    final Context context;

    MenuWrapperCache(Context context) {
        this.context = context;
    }

    final MenuItem getWrappedMenuItem(MenuItem supportMenuItem) {
        // Only h0.b_2 items are wrapped; any other MenuItem is returned unchanged and not cached.
        if (supportMenuItem instanceof h0.b_2) {
            h0.b_2 support = (h0.b_2) supportMenuItem;
            if (wrappedMenuItems == null) {
                wrappedMenuItems = new h_2();
            }
            MenuItem wrappedItem = (MenuItem) wrappedMenuItems.get(supportMenuItem);
            if (wrappedItem == null) {
                wrappedItem = new MenuItemWrapper(context, support);
                wrappedMenuItems.put(support, wrappedItem);
            }
            return wrappedItem;
        }
        return supportMenuItem;
    }

    /**
     * Submenus are returned as they are, so wrappedSubMenus is never filled in this class.
     */
    final SubMenu getWrappedSubMenu(SubMenu subMenu) {
        return subMenu;
    }

    final void clearCaches() {
        if (wrappedMenuItems != null) {
            wrappedMenuItems.clear();
        }
        if (wrappedSubMenus != null) {
            wrappedSubMenus.clear();
        }
    }

    final void removeGroup(int groupId) {
        if (wrappedMenuItems == null) {
            return;
        }

        // Steps back after l(i) so index i is checked again, and every item in the group is
        // removed.
        for (int i = 0; i < wrappedMenuItems.size(); i++) {
            if (((h0.b_2) wrappedMenuItems.j(i)).getGroupId() == groupId) {
                wrappedMenuItems.l(i);
                i--;
            }
        }
    }

    final void removeItem(int id) {
        if (wrappedMenuItems == null) {
            return;
        }

        // Stops after the first match, so only one wrapper with that id is removed.
        for (int i = 0; i < wrappedMenuItems.size(); i++) {
            if (((h0.b_2) wrappedMenuItems.j(i)).getItemId() == id) {
                wrappedMenuItems.l(i);
                break;
            }
        }
    }
}
