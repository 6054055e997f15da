/*
 * Holds one purchasable upgrade: a resource-name key, a level count, a price per level, and the
 * player's active and unlocked level counts. Text and icon are found by building resource names
 * from name (name, name_desc, name_long_desc, ic_name) in a package picked by IsAmazon. getPrice
 * uses activeLevels as an index into prices and returns 0 once the upgrade is maxed.
 */
package com.soltenia.speedx.gamedata;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.soltenia.speedx.GameActivity;

public class Upgrade
{
    public final String name;
    public final int levels;
    /**
     * Price of each level by index; getPrice needs an entry for every level below levels.
     */
    public final int[] prices;
    public int activeLevels;
    public int unlockedLevels;
    
    private static final String CLS = "com.gamelion.speedx3d";
    private static final String CLS_AMAZON = "com.gamelion.speedx3d.amazon";
    
    public Upgrade(String name, int levels, int... prices)
    {
        this.name = name;
        this.levels = levels;
        this.prices = prices;
    }

    public String getName(Resources r)
    {
    	int resId;
    	if(GameActivity.IsAmazon())
    		resId = r.getIdentifier(name, "string", CLS_AMAZON);
        else resId = r.getIdentifier(name, "string", "com.gamelion.speedx3d.fhp");
        // getIdentifier yields 0 when no resource matches; the miss is printed and id 0 is still
        // passed to getString.
        if (resId == 0) System.out.println("NAME ID NOT FOUND: " + name);
        return r.getString(resId);
    }

    public String getDescription(Resources r)
    {
    	int resId;
    	if(GameActivity.IsAmazon())
    		resId = r.getIdentifier(name + "_desc", "string", CLS_AMAZON);
    	else resId =  r.getIdentifier(name + "_desc", "string", "com.gamelion.speedx3d.fhp");
        if (resId == 0) System.out.println("DESC ID NOT FOUND: " + name);
        return r.getString(resId);
    }

    public String getLongDesc(Resources r)
    {
    	int resId;
    	if(GameActivity.IsAmazon())
    		resId = r.getIdentifier(name + "_long_desc", "string", CLS_AMAZON);
        else resId = r.getIdentifier(name + "_long_desc", "string", "com.gamelion.speedx3d.fhp");
        if (resId == 0) System.out.println("LONG DESC ID NOT FOUND: " + name);
        return r.getString(resId);
    }
    
    public Drawable getIcon(Resources r)
    {
    	int resId;
    	if(GameActivity.IsAmazon())
    		resId = r.getIdentifier("ic_" + name, "drawable", CLS_AMAZON);
        else resId = r.getIdentifier("ic_" + name, "drawable", "com.gamelion.speedx3d.fhp");
        if (resId == 0) System.out.println("ICON ID NOT FOUND: " + name);
        return r.getDrawable(resId);
    }
    
    public boolean isLocked()
    {
    	// True when the active and unlocked counts are equal, for example 2 active of 2 unlocked.
    	return activeLevels == unlockedLevels;
    }
    
    public boolean isMaxed()
    {
        return activeLevels >= levels;
    }

    public int getPrice()
    {
        // Example: with levels 3 and prices {100, 200, 300}, activeLevels 1 gives 200, and
        // activeLevels 3 is maxed and gives 0.
        return isMaxed() ? 0 : prices[activeLevels];
    }

}
