/*
 * Holds the fixed path string that identifies an observed screen and returns it from path().
 */
package app.observer;

import app.lifecycle.ObservedPath;

class PathObserver implements ObservedPath {

    final String path;

    PathObserver(String path) {
        this.path = path;
    }

    @Override
    public String path() {
        return path;
    }
}
