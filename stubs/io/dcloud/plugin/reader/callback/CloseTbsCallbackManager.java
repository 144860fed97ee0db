// Stand-in for the io.dcloud.plugin.reader library, which no registry serves: only the members
// that this project calls, written from those callers.
package io.dcloud.plugin.reader.callback;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps what the reader opened; notifyObserver closes each once.
 */
public class CloseTbsCallbackManager {
    private static final CloseTbsCallbackManager INSTANCE = new CloseTbsCallbackManager();
    private final List<Runnable> observers = new ArrayList<>();

    public static CloseTbsCallbackManager getInstance() {
        return INSTANCE;
    }

    public synchronized void addObserver(Runnable observer) {
        observers.add(observer);
    }

    public void notifyObserver() {
        List<Runnable> current;
        synchronized (this) {
            current = new ArrayList<>(observers);
            observers.clear();
        }
        for (Runnable observer : current) {
            observer.run();
        }
    }
}
