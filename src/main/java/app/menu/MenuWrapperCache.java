package app.menu;

import androidx.appcompat.view.menu.MenuItemWrapperICS;
import androidx.collection.SimpleArrayMap;
import androidx.core.internal.view.SupportMenuItem;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;

/**
 * Caches one MenuItemWrapperICS per SupportMenuItem item so repeated lookups return the same wrapper. Both
 * caches stay null until first needed.
 */
abstract class MenuWrapperCache {

    private SimpleArrayMap wrappedMenuItems;
    private SimpleArrayMap wrappedSubMenus;

    final Context context;

    MenuWrapperCache(Context context) {
        this.context = context;
    }

    final MenuItem getWrappedMenuItem(MenuItem supportMenuItem) {
        // Only SupportMenuItem items are wrapped; any other MenuItem is returned unchanged and not cached.
        if (supportMenuItem instanceof SupportMenuItem) {
            SupportMenuItem support = (SupportMenuItem) supportMenuItem;
            if (wrappedMenuItems == null) {
                wrappedMenuItems = new SimpleArrayMap();
            }
            MenuItem wrappedItem = (MenuItem) wrappedMenuItems.get(supportMenuItem);
            if (wrappedItem == null) {
                wrappedItem = new MenuItemWrapperICS(context, support);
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

        // Steps back after removeAt(i) so index i is checked again, and every item in the group is
        // removed.
        for (int i = 0; i < wrappedMenuItems.size(); i++) {
            if (((SupportMenuItem) wrappedMenuItems.keyAt(i)).getGroupId() == groupId) {
                wrappedMenuItems.removeAt(i);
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
            if (((SupportMenuItem) wrappedMenuItems.keyAt(i)).getItemId() == id) {
                wrappedMenuItems.removeAt(i);
                break;
            }
        }
    }
}
