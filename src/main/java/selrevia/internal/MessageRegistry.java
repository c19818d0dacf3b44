package selrevia.internal;

/**
 * The process-wide registry object the in-app module fetches before it reads messages.
 */
final class MessageRegistry {
    private static final MessageRegistry instance = new MessageRegistry();

    private MessageRegistry() {
    }

    static MessageRegistry getInstance() {
        return instance;
    }
}
