// Stand-in for the Egret native runtime's EgretNativeAndroid, a game engine that can't be had here.
// It runs no game: it keeps the URL and the messages to the game, and callFromGame plays the game
// calling one of the interfaces registered with it.
package org.egret.egretnativeandroid;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EgretNativeAndroid {
    /** What the game may call on the app. */
    public interface ExternalInterface {
        void callback(String message);
    }

    private final FrameLayout rootFrameLayout;
    private final HashMap<String, ExternalInterface> externalInterfaces = new HashMap<>();
    private final List<String> messagesToGame = new ArrayList<>();
    private String url;
    private boolean paused;
    private boolean exited;

    public EgretNativeAndroid(Context context) {
        rootFrameLayout = new FrameLayout(context);
    }

    public boolean initialize(String url) {
        this.url = url;
        return true;
    }

    public String getUrl() {
        return url;
    }

    public FrameLayout getRootFrameLayout() {
        return rootFrameLayout;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }

    public void exitGame() {
        exited = true;
    }

    public boolean hasExited() {
        return exited;
    }

    public void setExternalInterface(String name, ExternalInterface callback) {
        externalInterfaces.put(name, callback);
    }

    /** A message to the game, kept as "name:message". */
    public void callExternalInterface(String name, String message) {
        synchronized (messagesToGame) {
            messagesToGame.add(name + ":" + message);
        }
    }

    public List<String> getMessagesToGame() {
        synchronized (messagesToGame) {
            return new ArrayList<>(messagesToGame);
        }
    }

    /** The game calling a registered interface; false when none is registered under that name. */
    public boolean callFromGame(String name, String message) {
        ExternalInterface callback = externalInterfaces.get(name);
        if (callback == null) {
            return false;
        }
        callback.callback(message);
        return true;
    }
}
