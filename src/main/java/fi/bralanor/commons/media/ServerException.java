/*
 * ModelException subtype that carries a server error code and server message, kept apart from the
 * exception message.
 */
package fi.bralanor.commons.media;

public class ServerException extends ModelException {
	private int errorCode = 0;
	private String errorMessage = null;

    /**
     * msg becomes the exception message, while message is stored separately and returned by
     * getErrorMessage.
     */
    public ServerException(String msg, int code, String message){
        super(msg);
        errorCode = code;
        errorMessage = message;
    }
    
    public int getErrorCode(){
    	return this.errorCode;
    }
    
    public String getErrorMessage(){
    	return this.errorMessage;
    }
}
