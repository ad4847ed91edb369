/*
 * Single method maps a thread count and file name to a String.
 */
package fi.bralanor.card.receiver;

public interface IEyeFiCardDuplicateThreadResponder {
	public String checkForDuplicateThreads(int threadCount, String filename);
}
