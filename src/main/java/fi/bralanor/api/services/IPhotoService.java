package fi.bralanor.api.services;

import fi.bralanor.api.domain.EyeFiServerUpload;
import fi.bralanor.api.domain.EyeFiSummary;
import fi.bralanor.api.responses.IEyeFiApiResponse;
import fi.bralanor.api.services.http.EyeFiHTTPInput;

import java.util.List;

/** 
 * Photo search and download
 * 
 */
public interface IPhotoService extends IEyeFiSubService {

	/**
	 * Download an image
	 * 
	 * @param filename Filename of the image 
	 * @param offset Offset for the download
	 * 
	 * @return EyeFiHTTPInput Streamed response wrapper object
	 */
	public EyeFiHTTPInput download(String filename, long offset);
	
	/**
	 * Get a list of photos from the default device (first in the user's list of devices)
	 * 
	 * @return List<EyeFiServerUpload> 
	 */
	public List<EyeFiServerUpload> photoSearch();
	
	/**
	 * Get a list of photos from the search query
	 * 
	 * @return List<EyeFiServerUpload> 
	 */
	public List<EyeFiServerUpload> photoSearch(int first, int nperpage, Integer latest);
	
	/**
	 * Get a list of photos from the search query
	 * 
	 * @return List<EyeFiServerUpload> 
	 */
	public List<EyeFiServerUpload> photoSearch(int page, Integer latest);
	
	/**
	 * Get a list of photos from the search query
	 * 
	 * @return List<EyeFiServerUpload> 
	 */
	public List<EyeFiServerUpload> photoSearch(String deviceMac);
	
	/**
	 * Get a list of photos from the device
	 * 
	 * @return List<EyeFiServerUpload> 
	 */
	public List<EyeFiServerUpload> photoSearch(String deviceMac, int page, int perPage, Integer latest);
	
	/**
	 * Get a list of photos from the search query
	 * 
	 * @return List<EyeFiServerUpload> 
	 */
	public List<EyeFiServerUpload> photoSearch(String[] deviceMacs);
	
	/**
	 * Retrieve photo summary
	 * 
	 * @return List<EyeFiSummary> 
	 */
	public List<EyeFiSummary> photoSearchSummary();
	
	/**
	 * Retrieve photo summary
	 * 
	 * @return List<EyeFiSummary> 
	 */
	public List<EyeFiSummary> photoSearchSummary(String deviceMac, int nperpage, int maxtime, Integer mintime, Integer facets);
	
	/**
	 * Retrieve photo summary
	 * 
	 * @return List<EyeFiSummary> 
	 */
	public List<EyeFiSummary> photoSearchSummary(String deviceMac, int nperpage, int maxtime, Integer mintime, Integer facets, Integer first);
	
	/**
	 * Retrieve photo summary
	 * 
	 * @return List<EyeFiSummary> 
	 */
	public List<EyeFiSummary> photoSearchSummary(Integer maxtime, Integer mintime);
	
	/**
	 * Retrieve photo summary
	 * 
	 * @return List<EyeFiSummary> 
	 */
	public List<EyeFiSummary> photoSearchSummary(String deviceMac, int maxtime, Integer mintime, Integer facets);
	
	/**
	 * Retrieve photo summary
	 * 
	 * @return List<EyeFiSummary> 
	 */
	public List<EyeFiSummary> photoSearchSummary(String deviceMac, Integer maxtime, Integer mintime);
	
	/**
	 * Retrieve photo summary
	 * 
	 * @return List<EyeFiSummary> 
	 */
	public List<EyeFiSummary> photoSearchSummary(int nperpage, int maxtime, Integer mintime, Integer facets);
	
	/**
	 * Remove photo
	 * 
	 * @param photo
	 * 
	 * @return IEyeFiApiResponse
	 */
	public IEyeFiApiResponse deletePhoto(long photo);
	 
	
	/**
	 * Mark downsynced files
	 * 
	 * @param mac Device MAC
	 * @param filename File name
	 * 
	 * @return boolean
	 */
	public boolean markDownsynced(String mac, String filename);

}
