package com.zeemote.zc.event;

/**
 * Stand-in for the Zeemote SDK's button listener.
 */
public interface IButtonListener {
	void buttonPressed(ButtonEvent event);
	void buttonReleased(ButtonEvent event);
}
