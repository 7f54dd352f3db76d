// Plain stand-in for the Cocos2d-x engine's game-controller activity: it only logs which
// controller types the game asks for.
package org.cocos2dx.lib;

import android.util.Log;

public abstract class GameControllerActivity extends Cocos2dxActivity {

    public void connectController(int driverType) {
        Log.i("GameControllerActivity", "connectController " + driverType);
    }
}
