/*
 * Sorts panel indexes into groups keyed by the effect that draws them, with groups in the order
 * their effect first appears. A caller adds every panel, then steps through groups with nextGroup
 * and through each group's panels with nextPanel, reading effectForGroup() and currentPanel.
 * currentGroup and cursor hold the only position, so only one walk can run at a time.
 */
package com.jalletor.megaphoto;

import java.util.ArrayList;

/**
 * Groups panels by the effect that draws them, so each group draws in one batch. Iterate with
 * nextGroup(-1) and then nextPanel until it returns false; every panel added is visited once.
 */
class PanelGrouper {
    int currentGroup, currentPanel;
    final StandardEffect owner;
    /**
     * The effect of each group, null for the owner's own shader, and the panels of each group.
     */
    final ArrayList<StandardEffect> groupEffects = new ArrayList<StandardEffect>();
    final ArrayList<ArrayList<Integer>> groupPanels = new ArrayList<ArrayList<Integer>>();
    int cursor;

    PanelGrouper(StandardEffect owner) {
        this.owner = owner;
    }

    /**
     * A grouper for count panels of owner, to be added with addPanel.
     */
    static PanelGrouper panelGrouperWithCount(int count, StandardEffect owner) {
        // count goes unused; the lists grow as panels are added.
        return new PanelGrouper(owner);
    }

    /**
     * e may be null, the owner's plain drawing. Panels keep the order they are added in, which
     * the callers give by their order key k.
     */
    void addPanel(int panel, StandardEffect e, int k) {
        // indexOf compares with equals, so a null effect joins the existing null group. Panels of
        // one effect stay together whatever order they are added in; k is not used.
        int g = groupEffects.indexOf(e);
        if (g < 0) {
            groupEffects.add(e);
            groupPanels.add(new ArrayList<Integer>());
            g = groupEffects.size() - 1;
        }
        groupPanels.get(g).add(panel);
    }

    boolean nextGroup(int previousGroup) {
        // Passing -1 starts at group 0; passing currentGroup moves on. The cursor is reset so each
        // group starts from its first panel.
        currentGroup = previousGroup + 1;
        cursor = 0;
        return currentGroup < groupEffects.size();
    }

    StandardEffect effectForGroup() {
        return groupEffects.get(currentGroup);
    }

    /**
     * Square panels show the owner's source cropped square.
     */
    void getTextureCoords(float[] tc) {
        owner.getTextureCoords(tc, 1, -1);
    }

    /**
     * Steps through the current group; the argument, the group or the previous panel, is not
     * needed since the grouper keeps its place.
     */
    boolean nextPanel(int previous) {
        ArrayList<Integer> panels = groupPanels.get(currentGroup);
        // Returns false once the group's panels are used up. Only nextGroup resets the cursor, so
        // calling again without it keeps returning false.
        if (cursor >= panels.size())
            return false;
        currentPanel = panels.get(cursor++);
        return true;
    }
}
