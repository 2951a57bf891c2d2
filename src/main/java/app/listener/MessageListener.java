package app.listener;

/**
 * Receives user-facing messages (a text or a string resource) from helpers such as the permission
 * handlers; the screens show them as toasts.
 */
public interface MessageListener {
    void onMessage(String message);

    void onMessageResId(int messageResId);
}
