package com.zeemote.zc.event;

/**
 * Stand-in for the Zeemote SDK's button event: the game action of the button.
 */
public class ButtonEvent {

	private final int gameAction;

	public ButtonEvent(int gameAction) {
		this.gameAction = gameAction;
	}

	public int getButtonGameAction() {
		return gameAction;
	}
}
