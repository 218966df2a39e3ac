/*
 * All callbacks get the menu that calls them, so one delegate can serve several menus and tell
 * them apart.
 */
package com.jalletor.megaphoto;

/**
 * The owner of a PreviewMenu: it draws the items (GL thread, the viewport set to the item) and
 * hears of taps (UI thread) and finished transitions.
 */
interface PreviewMenuDelegate {
    void drawItem(PreviewItem item, CGSize size, PreviewMenu menu);

    void itemSelected(PreviewItem item, PreviewMenu menu);

    void itemClosed(PreviewItem item, PreviewMenu menu);

    void completedTransitionTo(PreviewItem item);
}
