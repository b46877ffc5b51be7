/*
 * Carries one tutorial-availability flag, and the constructor's argument always overwrites the
 * field's initial false.
 */
package com.zenredor.eventbus.newlogin;

public class PostLoginCallsCompleteEvent {
    private boolean isTutorialAvailable = false;

    public PostLoginCallsCompleteEvent(boolean isTutorialAvailable) {
        this.isTutorialAvailable = isTutorialAvailable;
    }

    public boolean isTutorialAvailable() {
        return isTutorialAvailable;
    }
}
