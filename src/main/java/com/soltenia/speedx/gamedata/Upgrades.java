/*
 * Holds the upgrade list as static shared state; getData and sync exchange unlocked levels by
 * array position, so the order of UPGRADES has to match the server's.
 */
package com.soltenia.speedx.gamedata;

/**
 * The game's upgrades, in the order the server keeps their unlocked levels.
 */
public class Upgrades
{
    public static final Upgrade[] UPGRADES = {
        new Upgrade("engine", 3, 100, 200, 300),
        new Upgrade("tires", 2, 150, 300),
        new Upgrade("nitro", 3, 120, 240, 480),
    };

    public static synchronized int[] getData()
    {
        int[] data = new int[UPGRADES.length];
        for (int index = 0; index < data.length; index++)
            data[index] = UPGRADES[index].unlockedLevels;
        return data;
    }

    public static synchronized void sync(int[] levels)
    {
        for (int index = 0; index < levels.length && index < UPGRADES.length; index++)
            UPGRADES[index].unlockedLevels = Math.max(UPGRADES[index].unlockedLevels, levels[index]);
    }

    public static synchronized void clear()
    {
        for (Upgrade upgrade : UPGRADES)
        {
            upgrade.activeLevels = 0;
            upgrade.unlockedLevels = 0;
        }
    }
}
