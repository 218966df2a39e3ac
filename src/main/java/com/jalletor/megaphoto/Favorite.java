/*
 * Keeps the favourites list in memory, loads it from preferences on first use, and writes it back
 * whole after every toggle. Each entry names its effect by position in MenuScene.effects. Loading
 * therefore picks the same effect object that find later compares by identity. An entry with the
 * wrong field count or an index past the list is skipped.
 */
package com.jalletor.megaphoto;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * An effect the user marked, with the mods it was marked with. The list is kept in the default
 * preferences under "favorites": one entry per favourite, separated by ';', each holding the
 * effect's index in MenuScene.effects, the variant and the GlobalMods values, separated by ','.
 */
class Favorite {
    static final String KEY = "favorites";
    /**
     * Null until favorites() first runs; toggle reads it directly after find has called
     * favorites().
     */
    static ArrayList<Favorite> favorites;

    StandardEffect effect;
    EffectMods mods;

    static synchronized List<Favorite> favorites() {
        if (favorites == null) {
            favorites = new ArrayList<Favorite>();
            // An empty preference splits into one empty entry, which fails the 7-field check and
            // is skipped.
            for (String entry : prefs().getString(KEY, "").split(";")) {
                String[] f = entry.split(",");
                // A non-numeric field makes parseInt throw, and nothing here catches it.
                if (f.length != 7 || Integer.parseInt(f[0]) >= MenuScene.effects.size())
                    continue;
                Favorite fav = new Favorite();
                fav.effect = MenuScene.effects.get(Integer.parseInt(f[0]));
                fav.mods = new EffectMods();
                fav.mods.variant = Integer.parseInt(f[1]);
                GlobalMods g = fav.mods.globalMods = new GlobalMods();
                g.setFlipHorizontal(Integer.parseInt(f[2]));
                g.setFlipVertical(Integer.parseInt(f[3]));
                g.setLargeRotation(Integer.parseInt(f[4]));
                // Rotation is the only field parsed as a float.
                g.setRotation(Float.parseFloat(f[5]));
                g.setSequence(Integer.parseInt(f[6]));
                favorites.add(fav);
            }
        }
        return favorites;
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(MainActivity.mainActivity);
    }

    static Favorite find(StandardEffect effect, int variant) {
        // Effects are compared by identity, so only the objects in MenuScene.effects match.
        for (Favorite f : favorites())
            if (f.effect == effect && f.mods.variant == variant)
                return f;
        return null;
    }

    /**
     * Removes the favourite of this effect and variant, or adds one with a copy of the current
     * GlobalMods; returns whether it is a favourite now.
     */
    static synchronized boolean toggle(StandardEffect effect, int variant) {
        // find loads the list first, so favorites is non-null below.
        Favorite f = find(effect, variant);
        boolean added = f == null;
        if (!added)
            favorites.remove(f);
        else {
            f = new Favorite();
            f.effect = effect;
            f.mods = new EffectMods();
            f.mods.variant = variant;
            f.mods.globalMods = MainActivity.globalMods.clone();
            favorites.add(f);
        }
        StringBuilder b = new StringBuilder();
        for (Favorite fav : favorites) {
            GlobalMods g = fav.mods.globalMods;
            // Fields go out in the order the loader reads them back. Each entry ends with ';', and
            // split drops the trailing empty piece on load.
            b.append(MenuScene.effects.indexOf(fav.effect)).append(',').append(fav.mods.variant).append(',')
                    .append(g.getFlipHorizontal()).append(',').append(g.getFlipVertical()).append(',')
                    .append(g.getLargeRotation()).append(',').append(g.getRotation()).append(',')
                    .append(g.getSequence()).append(';');
        }
        // apply writes in the background; the in-memory list is already current.
        prefs().edit().putString(KEY, b.toString()).apply();
        return added;
    }
}
