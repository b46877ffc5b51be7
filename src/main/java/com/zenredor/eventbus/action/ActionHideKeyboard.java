package com.zenredor.eventbus.action;

/**
 * Posted without data to ask the screen on show to hide the keyboard.
 */
public class ActionHideKeyboard {

    /**
     * Carries no state; any registered screen may react to it.
     */
    public ActionHideKeyboard() {
        super();
    }
}
