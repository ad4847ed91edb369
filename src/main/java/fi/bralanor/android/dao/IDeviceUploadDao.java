/*
 * Stores EyeFiCardUpload records, each fetched and deleted by MAC string. Uploads are added,
 * updated, or updated under an extra String-to-Object filter map, and all of them come back as a
 * map.
 */
package fi.bralanor.android.dao;

import fi.bralanor.card.EyeFiCardUpload;

import java.util.Map;

public interface IDeviceUploadDao extends IDao{

	public boolean updateUpload(EyeFiCardUpload upload);
	public boolean updateUpload(EyeFiCardUpload upload, Map<String, Object> filter);
	
	public boolean addUpload( final EyeFiCardUpload upload );
	
	public Map<String, EyeFiCardUpload> getUploads();

	public EyeFiCardUpload getUpload(String mac);

	public boolean deleteUpload(String mac);
}
