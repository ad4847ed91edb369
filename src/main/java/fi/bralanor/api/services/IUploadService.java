package fi.bralanor.api.services;

import fi.bralanor.api.responses.EyeFiUploadResponse;
import fi.bralanor.api.responses.IEyeFiApiResponse;
import fi.bralanor.api.util.EyeFiBufferedInputStream;

import java.util.Map;

/** 
 * File upload commands from API client
 * 
 */
public interface IUploadService extends IEyeFiSubService {
	
	/**
	 * Create a new upload and get an upload ID
	 * 
	 * @param deviceMac
	 *            mac ID of the device 
	 * @param fileName
	 *            File name
	 * @param filesize
	 *            Size of the content in bytes
	 * 
	 * @return The response object returns an upload ID
	 */
	public EyeFiUploadResponse uploadQuery(String deviceMac, String fileName, long filesize);
	
	/**
	 * Create a new upload and get an upload ID
	 * 
	 * @param deviceMac
	 *            mac ID of the device 
	 * @param fileName
	 *            File name
	 * @param filesize
	 *            Size of the content in bytes
	 * @param uploadKey
	 *            Optional key used to link uploads
	 * 
	 * @return The response object returns an upload ID
	 */
	public EyeFiUploadResponse uploadQuery(String deviceMac, String fileName, long filesize, String uploadKey);
	
	/**
	 * Create a new upload and get an upload ID
	 * 
	 * @param deviceMac
	 *            mac ID of the device 
	 * @param fileName
	 *            File name
	 * @param filesize
	 *            Size of the content in bytes
	 * @param uploadKey 
	 *            Optional key used to link uploads
	 * @param photoOrder
	 *            Optional photo order
	 * @return The response object returns an upload ID
	 */
	public EyeFiUploadResponse uploadQuery(String deviceMac, String fileName, long filesize, String uploadKey, String photoOrder);
	
	/**
	 * Submit an upload
	 * 
	 * @param uploadId
	 *            Upload ID
	 * @param deviceMac
	 *            mac ID of the device 
	 * 
	 * @return EyeFiResponse
	 */
	public EyeFiUploadResponse submitUpload(long uploadId, String deviceMac);
	
	/**
	 * Submit an upload
	 * 
	 * @param uploadId
	 *            Upload ID
	 * @param deviceMac
	 *            mac ID of the device 
	 * @param startOffset
	 *            The start offset
	 * @param originalChecksum
	 *            Checksum of the content
	 * 
	 * @return EyeFiResponse
	 */
	public EyeFiUploadResponse submitUpload(long uploadId, String deviceMac, int startOffset, int originalChecksum);
	
	/**
	 * Upload a chunk of the content
	 * 
	 * @param uploadId
	 *            Upload ID
	 * @param offset
	 *            Offset of the chunk
	 * @param chunk
	 *            Chunk of data 	
	 * @param deviceMac
	 *            mac ID of the device 
	 * 
	 * @return EyeFiResponse
	 * 			  The server response
	 */
	public EyeFiUploadResponse uploadChunk(long uploadId, long offset, byte[] chunk, String deviceMac);
	
	/**
	 * Upload a chunk of the content
	 * 
	 * @param uploadId
	 *            Upload ID
	 * @param offset
	 *            Offset of the chunk
	 * @param chunk
	 *            Chunk of data 	
	 * @param deviceMac
	 *            mac ID of the device 
	 * 
	 * @return EyeFiResponse
	 * 			  The server response
	 */
	public EyeFiUploadResponse uploadChunk(long uploadId, long offset, EyeFiBufferedInputStream chunk, String deviceMac);
	
	/**
	 * Verify the upload is complete
	 * 
	 * @param uploadId
	 *            Upload ID
	 * @param md5SumChecksum
	 *            MD5 sum of the content (whole upload)
	 * 
	 * @return The response of the verification process
	 */
	public EyeFiUploadResponse finishUpload(long uploadId, String md5SumChecksum);
	
	/**
	 * Verify the upload is complete
	 * 
	 * @param uploadId
	 *            Upload ID
	 * @param md5SumChecksum
	 *            MD5 sum of the content (whole upload)
	 * @param maxSize
	 *            Maximum size of the upload
	 * 
	 * @return The response of the verification process
	 */
	public EyeFiUploadResponse finishUpload(long uploadId, String md5SumChecksum, int maxSize);
	 
	
	/**
	 * Link uploads sharing the same uploadKey
	 * 
	 * @param uploadKeys
	 *            Upload keys to link
	 * @param deviceMac
	 *            Device mac
	 * 
	 * @return EyeFiResponse
	 */
	public EyeFiUploadResponse linkUploads(String uploadKeys, String deviceMac); 
	
	/**
	 * Publish previously uploaded file
	 * 
	 * @param mac
	 *            mac ID of the device 
	 * @param filename
	 *            Uploaded file
	 * 
	 * @return EyeFiResponse
	 */
	public IEyeFiApiResponse publishUploads(String mac, long filename);
	
	/**
	 * Publish file(s) using information provided in the request.
	 * 
	 * @param filename
	 *            Upload to be published
	 * @param service
	 *            Platform service ID
	 * @param profileId	
	 *            Publish options
	 * 
	 * @return IEyeFiApiResponse
	 */
	public IEyeFiApiResponse publishUploads(String filename, long service, Map<String, String> profileId);
	

	/**
	 * Share file(s) based on its MAC.
	 * 
	 * @param mac
	 *            MAC of device 
	 * @return EyeFiResponse Server response
	 */
	public IEyeFiApiResponse shareUploads(String mac);
	
	/**
	 * Share file(s) based on its MAC.
	 * 
	 * @param mac
	 *            MAC of device 
	 * @param isPublic
	 *            Public flag
	 * 
	 * @return EyeFiResponse Server response
	 */
	public IEyeFiApiResponse shareUploads(String mac, boolean isPublic);

}
