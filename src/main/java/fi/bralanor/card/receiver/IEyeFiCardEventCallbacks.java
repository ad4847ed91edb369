package fi.bralanor.card.receiver;

/**
 * Interface for callbacks fired when the card state changes
 */
public interface IEyeFiCardEventCallbacks {
    /**
     * One callback per card state: searching, connecting, connected, disconnected.
     */
    public void onCardSearching();

    public void onCardConnecting();

    public void onCardConnected();

    public void onCardDisconnected();

}
