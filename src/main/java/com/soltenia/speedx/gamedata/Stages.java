/*
 * Keeps the unlocked stage ids in one sorted set shared by the process; sync only adds, so getData
 * returns each id once in ascending order, and clear is the only way to drop ids.
 */
package com.soltenia.speedx.gamedata;

import java.util.TreeSet;

/**
 * The ids of the unlocked stages.
 */
public class Stages
{
    private static final TreeSet<Integer> unlocked = new TreeSet<Integer>();

    public static synchronized int[] getData()
    {
        int[] data = new int[unlocked.size()];
        int index = 0;
        for (int id : unlocked)
            data[index++] = id;
        return data;
    }

    public static synchronized void sync(int[] ids)
    {
        for (int id : ids)
            unlocked.add(id);
    }

    public static synchronized void clear()
    {
        unlocked.clear();
    }
}
