package se.datadosen.util;

import javax.swing.AbstractAction;

/**
 * Stand-in for the host program's library, which can't be had: an action whose texts follow the
 * host's language.
 */
public abstract class MultilingualAction extends AbstractAction {

    public MultilingualAction(String name) {
        super(name);
    }

    /**
     * Called when the language changes, to set the texts anew.
     */
    public void languageUpdated() {
    }
}
