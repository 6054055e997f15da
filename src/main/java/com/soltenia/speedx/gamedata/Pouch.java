/*
 * Tracks a credit balance whose every change goes through setBalance, which ignores no-op changes,
 * saves only when this object is the pouch Storage holds, and then tells each listener the new
 * balance. Copies made by clone or the JSON constructor are never saved, since they are other
 * instances; sync copies a balance back into the stored pouch.
 */
package com.soltenia.speedx.gamedata;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The player's credits. Changes to the stored pouch (Storage.getPouch()) are saved, and every
 * registered listener is told of the new balance.
 */
public class Pouch implements Cloneable
{
    private static final String TAG = "Pouch";

    public interface BalanceListener
    {
        void onBalanceChanged(int balance);
    }

    private int balance;
    private ArrayList<BalanceListener> listeners = new ArrayList<BalanceListener>();

    /**
     * Package-private; Storage builds the stored pouch from the saved balance with it.
     */
    Pouch(int balance)
    {
        this.balance = balance;
    }

    public Pouch(JSONObject data) throws JSONException
    {
        this(data.getInt("balance"));
    }

    public JSONObject toJSON() throws JSONException
    {
        JSONObject data = new JSONObject();
        data.put("balance", balance);
        return data;
    }

    @Override
    public Pouch clone()
    {
        // Copies only the balance, so the listeners stay with the original.
        return new Pouch(balance);
    }

    public int getBalance()
    {
        return balance;
    }

    public void addCredits(int amount, String source)
    {
        Log.i(TAG, "+" + amount + " credits from " + source);
        setBalance(balance + amount);
    }

    public void spendCredits(int amount)
    {
        // Subtracts without any check, so the balance can go below zero.
        setBalance(balance - amount);
    }

    public void sync(Pouch other)
    {
        setBalance(other.balance);
    }

    public void clear()
    {
        setBalance(0);
    }

    public boolean hasListeners()
    {
        return !listeners.isEmpty();
    }

    public void addListener(BalanceListener listener)
    {
        listeners.add(listener);
    }

    public void removeListener(BalanceListener listener)
    {
        listeners.remove(listener);
    }

    private void setBalance(int value)
    {
        // Equal values return early, so for example clear on an empty pouch neither saves nor
        // notifies.
        if (value == balance)
            return;
        balance = value;
        if (this == Storage.getPouch())
            Storage.savePouch();
        // Iterates over a copy so a listener may add or remove listeners during its callback
        // without a ConcurrentModificationException.
        for (BalanceListener listener : new ArrayList<BalanceListener>(listeners))
            listener.onBalanceChanged(balance);
    }
}
