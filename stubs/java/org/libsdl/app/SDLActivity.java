/*
 * Stand-in for SDL's Java layer (org.libsdl.app.SDLActivity), which is not served by any registry.
 * It keeps only what GameActivity relies on: an Activity whose onCreate loads each library that
 * getLibraries() names, as SDL does before it starts the native side.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;

public class SDLActivity extends Activity {

    /** The native libraries to load, in order; a subclass names its own. */
    protected String[] getLibraries() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String library : getLibraries()) {
            System.loadLibrary(library);
        }
    }
}
