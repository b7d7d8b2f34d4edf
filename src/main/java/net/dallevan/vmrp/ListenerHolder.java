package net.dallevan.vmrp;

// Shared by the console and error clients of the web view.
public final class ListenerHolder {
    public final ActivityConsoleListener listener;

    public ListenerHolder(ActivityConsoleListener listener) {
        this.listener = listener;
    }
}
