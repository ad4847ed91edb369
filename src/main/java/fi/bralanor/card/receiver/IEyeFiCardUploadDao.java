package fi.bralanor.card.receiver;

import fi.bralanor.card.EyeFiCardUpload;

/**
 * Interface to the database.
 *
 */
public interface IEyeFiCardUploadDao {

        /** Create a new set of upload statistics.
         * @return Success of operation inserting into DB. */
        public boolean addUpload(EyeFiCardUpload upload);

        /** Update the set of upload statistics contained by the given object. */
        public void updateUpload(EyeFiCardUpload upload);

        // Check whether there is space available for content of the given size
        public boolean spaceAvailable(long contentSize);

        /**
         * Returns the {@link fi.bralanor.card.EyeFiCardUpload} stored under the given uuid. */
        public EyeFiCardUpload getUpload(String uuid);
}
