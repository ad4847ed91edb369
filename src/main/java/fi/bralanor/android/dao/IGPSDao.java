/*
 * Log of GPS fixes: entries are appended with timestamp, position, altitude, accuracy and
 * provider, read back through a Cursor or as GpsInfo lists chosen by timestamp and accuracy, and
 * trimmed by id, by row count or by date.
 */
package fi.bralanor.android.dao;

import android.database.Cursor;

import fi.bralanor.android.utils.GpsInfo;

import java.util.List;

public interface IGPSDao extends IDao {

	boolean addEntry(long timestamp, double lat, double lon, double alt, double acc, int provider);

	Cursor getEntries();

	GpsInfo loadGpsInfo(Cursor cursor);

	List<GpsInfo> getFix(long timestamp, int accuracy);

	List<GpsInfo> getFix(long timestamp, int accuracy, long area, long period);

	boolean delEntry(long id);

	boolean truncateSize(long count);

	boolean truncateDate(long timestamp);


}
