package fi.bralanor.android;

/**
 * Callback hooks which are called when card state changes.
 *
 */
public interface ICardEventCallbacks {
    /**
     * Called when card is searching for a particular access point.
     */
    public void onCardSearching();
    /**
     * Called when card found particular access point and trying to connect.
     */
    public void onCardConnecting();
    /**
     * Called when card is connected to a particular access point.
     */
    public void onCardConnected();
    /**
     * Called when card disconnects itself from a particular access point.
     */
    public void onCardDisconnected();
}
