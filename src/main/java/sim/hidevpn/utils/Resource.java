package sim.hidevpn.utils;

/**
 * Holds a value and its load state. Any state may be set from any other, and state changes leave
 * value and errorCode untouched.
 */
public class Resource<T> {
    public T value;
    public int errorCode;
    private LoadState state;

    public Resource() {
        // Starts EMPTY.
        state = LoadState.EMPTY;
    }

    public LoadState getState() {
        return state;
    }

    public boolean isEmpty() {
        return state == LoadState.EMPTY;
    }

    public boolean isLoading() {
        return state == LoadState.LOADING;
    }

    public boolean isLoaded() {
        return state == LoadState.LOADED;
    }

    public boolean isFailed() {
        return state == LoadState.FAILED;
    }

    public void reset() {
        state = LoadState.EMPTY;
    }

    public void setLoading() {
        state = LoadState.LOADING;
    }

    public void setLoaded() {
        state = LoadState.LOADED;
    }

    public void setFailed() {
        state = LoadState.FAILED;
    }

    public enum LoadState {
        EMPTY,
        LOADING,
        LOADED,
        FAILED
    }
}
