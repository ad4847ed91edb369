/*
 * Checked exception for failures in the media model, built from a message, a message and cause, or
 * a cause alone.
 */
package fi.bralanor.commons.media;

public class ModelException extends Exception {
    public ModelException(String msg) {
        super(msg);
    }

    public ModelException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public ModelException(Throwable cause) {
        super(cause);
    }
}
