/*
 * Holds the two fields with no logic of its own. Favorite fills both when it loads or toggles a
 * favourite, and EffectScene reads them when it opens one.
 */
package com.jalletor.megaphoto;

/**
 * What an effect is drawn with besides its own state: a favourite keeps the GlobalMods it was
 * saved with and the variant picked in a group. Without GlobalMods of its own, an effect follows
 * the app's current ones.
 */
class EffectMods {
    GlobalMods globalMods;
    /**
     * Index in the group's variants, or -1 for the group's current choice.
     */
    int variant = -1;
}
