/*
 * Starts the ticketing backend and the CA backend, launches the app through Bridge, and prints
 * every registered plug-in's service name with its class. It then calls one action per plug-in
 * listed in ACTIONS and prints the first answer each gives.
 */
package de.quaralix.mova;

import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start (README): launches MainActivity and asks each plug-in one action, as the bridge does. Not part of the tests. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Each row is service, action, then the action's arguments. CiboBackend.start() runs when this
     * class is initialised, and its result goes in as one of initController's arguments.
     */
    private static final String[][] ACTIONS = {
        {"PayPalMagnes", "initMagnesSdk"},
        {"CACordovaPlugin", "isCoreInitialised"},
        // the ticketing backend's stand-in starts with the app
        {"CiBoLibBelteria", "initController", "belteria", "mova", cibobackend.CiboBackend.start(), "Mova", "Trip service started", "Checked in"},
    };

    @Test
    public void start() {
        cabackend.CaBackend.start();
        Bridge bridge = new Bridge();
        for (PluginEntry entry : bridge.pluginManager.getPluginEntries()) {
            System.out.println("plug-in " + entry.service + ": " + bridge.pluginManager.getPlugin(entry.service).getClass().getName());
        }
        for (String[] action : ACTIONS) {
            // Rows for services the plug-in manager does not hold are skipped rather than failing
            // the run.
            if (bridge.pluginManager.getPlugin(action[0]) == null) continue;
            Object[] args = java.util.Arrays.copyOfRange(action, 2, action.length);
            // call blocks for up to 20 s per action and throws AssertionError if no answer comes.
            System.out.println(action[0] + "." + action[1] + " answers " + bridge.call(action[0], action[1], args));
        }
    }
}
