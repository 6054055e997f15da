package com.zeemote.zc;

import com.zeemote.zc.event.ButtonEvent;
import com.zeemote.zc.event.IButtonListener;

import java.util.ArrayList;

/**
 * Stand-in for a Zeemote controller (a device, not rebuilt): press and release are the player's
 * hand on the controller, delivered to every listener as button events.
 */
public class Controller {

	private static final ArrayList<Controller> controllers = new ArrayList<Controller>();
	private final ArrayList<IButtonListener> listeners = new ArrayList<IButtonListener>();

	/** The controller connected in the given slot, from 1. */
	public static synchronized Controller getController(int slot) {
		while (controllers.size() < slot)
			controllers.add(new Controller());
		return controllers.get(slot - 1);
	}

	public synchronized void addButtonListener(IButtonListener listener) {
		listeners.add(listener);
	}

	public synchronized void removeButtonListener(IButtonListener listener) {
		listeners.remove(listener);
	}

	public void press(int gameAction) {
		ButtonEvent event = new ButtonEvent(gameAction);
		for (IButtonListener listener : snapshot())
			listener.buttonPressed(event);
	}

	public void release(int gameAction) {
		ButtonEvent event = new ButtonEvent(gameAction);
		for (IButtonListener listener : snapshot())
			listener.buttonReleased(event);
	}

	private synchronized ArrayList<IButtonListener> snapshot() {
		return new ArrayList<IButtonListener>(listeners);
	}
}
