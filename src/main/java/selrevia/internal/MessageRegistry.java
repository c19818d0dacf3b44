package selrevia.internal;

/**
 * The process-wide registry the in-app module reads its messages through.
 */
final class MessageRegistry {
    private static final MessageRegistry instance = new MessageRegistry();

    private MessageRegistry() {
    }

    static MessageRegistry getInstance() {
        return instance;
    }
}
