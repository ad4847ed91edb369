package fi.bralanor.card.receiver;

/**
 * Interface for server component that listens on the HTTP interface for incoming card connections, that is, the communication layer.
 */

public interface IEyeFiCardReceiver {

        /** Release all resources held by the reciever instance. */
        public void cleanup();

        /** Do any needed initialization */
        public void initialize();

        public void finish();

        /**
         * Upload state is reported as a plain int code.
         */
        public int getUploadState();

        /**
         * Each collaborator below has a matching getter and setter, so implementations can be
         * wired after construction.
         */
        public IEyeFiCardUploadDao getCardUploadDao();

        public IEyeFiCardMediaRecipient getCardMediaRecipient();

        public IEyeFiCardConnection getCardConnection();

        public IEyeFiCardDuplicateThreadResponder getDuplicateThreadResponder();

        public IEyeFiCardConfigProvider getCardConfigProvider();

        public void setUploadId(int id);

        public void setCardUploadDao(IEyeFiCardUploadDao cardUploadDao);

        public void setCardMediaRecipient(IEyeFiCardMediaRecipient cardMediaRecipient);

        public void setCardConnection(IEyeFiCardConnection cardConnection);

        public void setDuplicateThreadResponder(IEyeFiCardDuplicateThreadResponder duplicateThreadResponder);

        public void setCardConfigProvider(IEyeFiCardConfigProvider cardConfigProvider);

        /**
         * Takes a raw byte buffer and a starting offset into it, and returns a string.
         */
        public String processRawReceivedData(byte[] buffer, int offset);

}
