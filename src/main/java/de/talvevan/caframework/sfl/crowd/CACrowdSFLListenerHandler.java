package de.talvevan.caframework.sfl.crowd;

/**
 * Internally used interface to handle listeners of SFL module.
 */
public interface CACrowdSFLListenerHandler {

    /**
     * Handles the SFL listener.
     *
     * @param listener the listener to run
     */
    void run(OnCACrowdSFLListener listener);

}
