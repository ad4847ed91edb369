/*
 * Keeps profile records in the SQLite table profileInfo and converts each row to a Profile and
 * back. Every read goes through queryProfiles with a WHERE fragment, and the existence checks in
 * delete, add and select are built on getProfile. Up to eight share-privacy entries are stored as
 * key=value text in privacy0 to privacy7 and parsed back on read. A failed query drops and
 * recreates the table, and a failed insert does the same at most once, gated by a static counter.
 */
package fi.bralanor.android.dao.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import fi.bralanor.android.dao.IProfileDao;
import fi.bralanor.api.domain.Profile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqlProfileDao extends SqlBaseDao implements IProfileDao {

	/**
	 * Static, so all instances share it; it is only ever raised, so the recreate-and-retry path in
	 * insertProfile runs at most once while the class is loaded.
	 */
	private static int recreateAttempts = 0;
	
	@Override
	protected String getTableName() {
		return "profileInfo";
	}
     
	@Override
	public List<Profile> getProfiles() {
		// An empty fragment leaves the SELECT unfiltered, so every row is returned.
		return queryProfiles("");
	}

	@Override
	public List<Profile> getProfiles(int mediaType) {
		
		List<Profile> profiles = getProfiles();
		List<Profile> selectedProfiles = new ArrayList<Profile>();
		for (Profile profile : profiles) {
			// Bit-mask test: a profile is kept when it shares any bit with mediaType. For example,
			// mediaType 2 with a profile value of 6 gives 6 & 2 = 2 and the profile is kept, while
			// a value of 1 gives 0 and it is dropped; mediaType 0 keeps nothing.
			if ((profile.getSupportedMediaType() & mediaType) !=0 ) {
				selectedProfiles.add(profile);
			} 
		}
		
		return selectedProfiles;
	}
	
	@Override
	public Profile getProfile(int id) {
		// The fragment starts and ends with a space because queryProfiles appends it directly
		// after the table name; when several rows share the id, the first one read is returned.
		List<Profile> profiles = queryProfiles(" WHERE profileInfo.profileid=" + id + " ");
		return profiles.size() > 0 ? profiles.get(0) : null;
	} 
	
	@Override
	public boolean profileExists(int id) {
		Profile profile = getProfile(id);
		return profile != null;
	}

	@Override
	public boolean deleteProfile(int id) {
		boolean res = false;
		if (profileExists(id)) {
			// delete returns the number of removed rows, never -1, so once the profile exists the
			// result is true unless the call throws.
			int count = getMyDB().delete("profileInfo", "profileid=?", new String[]{Integer.valueOf(id).toString()});  
			res = count != -1;
		}
		return res;
	}
    
	@Override
	public boolean addProfile(Profile profile) {
		// An existing id is not updated: the call returns false and the stored row stays as it is.
		if (!profileExists(profile.getId())) {
			String user = profile.getUserName();
			if (user == null) user = "";
			// Null user and privacy are replaced because both columns are declared not null;
			// privacy gets a single space.
			return insertProfile(profile.getTitle(), 
					user, 
					profile.getId(), 
					profile.getPrivacy() == null ? " " : profile.getPrivacy(), 
					profile.getProfileImageSource(), 
					profile.getSupportedMediaType(), 
					profile.getShareSetName(),
					profile.getShareTags(),
					profile.getShareDesc(),
					profile.getSharePrivacy(),
					profile.getShareSetLabel());
		}
		return false;
	}

	@Override
	public List<Profile> getSelectedProfiles() {
		// insertProfile always stores selected as 0, so a new profile appears here only after
		// setSelected marks it with 1.
		return queryProfiles(" WHERE profileInfo.selected=1 ");
	}
	

	@Override
	public boolean setSelected(int profileId, int selected) {
		boolean ret = false;

		if (profileExists(profileId)) {
			
			ContentValues values;
			String whereClause;

			try {
				values = new ContentValues();
				values.put("selected", selected);
				whereClause = "profileid=" + profileId;
				// update returns the count of changed rows, so true only means no exception was
				// thrown; a SQLiteException is printed and false is returned.
				ret = getMyDB().update("profileInfo", values, whereClause, null) != -1;	

			} catch (SQLiteException sql) {
				sql.printStackTrace();
			}
		}
		return ret;
	}
	
	private List<Profile> queryProfiles(String whereClause) {
		List <Profile> profiles = new ArrayList<Profile>();
		Cursor c = null;
		try {
			c = getMyDB().rawQuery("SELECT * FROM profileInfo" + whereClause, null);
			while (c != null && c.moveToNext()) {
				Profile profile = new Profile();
				profile.setTitle(c.getString(c.getColumnIndex("profile_name")));
				profile.setUserName(c.getString(c.getColumnIndex("user_name")));
				profile.setId(c.getInt(c.getColumnIndex("profileid")));
				profile.setPrivacy(c.getString(c.getColumnIndex("profile_privacy")));
				profile.setSupportedMediaType(c.getInt(c.getColumnIndex("supportedMediaType")));
				profile.setProfileImageSource(c.getString(c.getColumnIndex("url")));
				profile.setShareSetName(c.getString(c.getColumnIndex("set_name")));
				profile.setShareSetLabel(c.getString(c.getColumnIndex("set_label")));
				profile.setShareTags(c.getString(c.getColumnIndex("tags")));
				profile.setShareDesc(c.getString(c.getColumnIndex("desc")));
				Map<String, Integer> sharePrivacy = new HashMap<String, Integer>();
				
                // Privacy entries are stored as "key=value" in columns privacy0..privacy7
                for (int i = 0; i < 8; i++) {
                	String pp = c.getString(c.getColumnIndex("privacy" + i));
                	// insertProfile fills the privacy columns from privacy0 upward without gaps,
                	// so the first null marks the end of the stored entries.
                	if (pp == null) break;
                	// For example, friends=2 splits into [friends, 2] and becomes the entry
                	// friends to 2. A value without '=' gives one part and is skipped, and
                	// friends=x fails parseInt and is skipped silently.
                	String [] keyval = pp.split("=");
                	if (keyval.length >= 2) {
                		try {
                			sharePrivacy.put(keyval[0], Integer.parseInt(keyval[1]));
                		} catch (Exception e) {
                			
                		}
                	}
                }
				
				profile.setSharePrivacy(sharePrivacy);
				profiles.add(profile);
			}
		} catch (SQLiteException e) {
			// Any SQLiteException while querying or reading drops the table with all its rows and
			// recreates it empty; profiles read before the error are still returned.
			Log.e("ProfileInfo", "doGetProfiles: error on query");
        	
		// Drop and re-create the table.
			String DATABASE_CREATE =
		         "create table if not exists " +
		           "profileInfo" + " ( " +
		           "_id" + "  integer         primary key autoincrement, " +
		           "profile_name" + "         varchar(255)   not null, " +
		           "profileid" + "            integer        not null, " +
		           "profile_privacy" + "      varchar(255)   not null, " +
		           "selected" + "             integer        not null, " +
		           "supportedMediaType" + "   integer     not null, " +
		           "url" + "                  varchar(255)   not null, " + 
		           "user_name" + "            varchar(255)   not null default '', " +
		           "set_name" + "             varchar(255), " +
                   "tags" + "                 varchar(255), " +
                   "desc" + "                 varchar(255), " +
                   "privacy" + "0                   varchar(255), " +
                   "privacy" + "1                   varchar(255), " +
                   "privacy" + "2                   varchar(255), " +
                   "privacy" + "3                   varchar(255), " +
                   "privacy" + "4                   varchar(255), " +
                   "privacy" + "5                   varchar(255), " +
                   "privacy" + "6                   varchar(255), " +
                   "privacy" + "7                   varchar(255), " +
                   "set_label" + "                  varchar(255) );";
			    // The drop is needed because create table if not exists leaves an existing table,
			    // and its layout, untouched.
			    getMyDB().execSQL("DROP TABLE IF EXISTS " + "profileInfo");
    		    getMyDB().execSQL(DATABASE_CREATE);
		} finally {
			if (c != null) c.close();
		}
		return profiles;
	}
     
	private boolean insertProfile(String title,
			String user,
			int id, 
			String privacy, 
			String imageSrc, 
			int supportedMediaType,
			String setName,
			String tags,
			String desc, 
			Map<String, Integer> sharePrivacy,
			String setLabel) {
		
		ContentValues values = new ContentValues();
		
		boolean ret = false;
		try {
			
			// Null values are left out of the row rather than put as null; profile_name and url
			// are declared not null, so a null title or image source makes the insert fail.
			if (title != null) {
				values.put("profile_name", title);
			}
			values.put("profileid", id);
		    if (privacy != null) {
		        values.put("profile_privacy", privacy);
		    }
		    values.put("selected", 0);
		    // Stored as text, but the integer affinity of the column turns a numeric string such
		    // as "6" back into the integer 6.
		    values.put("supportedMediaType", String.valueOf(supportedMediaType));
		    
		    if (imageSrc != null) {
		    	values.put("url", imageSrc);
		    }
		    
		    if (user != null) {
		    	values.put("user_name", user);
		    }

            if (setName != null) {
            	values.put("set_name", setName); 	
            }
            
            if (setLabel != null) {
            	values.put("set_label", setLabel); 	
            }

            if (tags != null) {
            	values.put("tags", tags);
            }
            
            if (desc != null) {
            	values.put("desc", desc);
            }
            
            if (sharePrivacy != null) {
                // The map's iteration order decides which column each entry gets; entries past the
                // eighth are dropped, so ten entries keep only eight.
                int i = 0;
                
                for (Map.Entry<String, Integer> entry : sharePrivacy.entrySet()) {

                    if (i > 7) {
                    	break;
                    }
                    values.put("privacy" + i, entry.getKey() + "=" + entry.getValue());
                    i++;
                }
            }

			long res = getMyDB().insert("profileInfo", null, values);
			ret = res != -1;

		} catch (SQLiteException e) {
			
			// Drop and re-create the table once, then retry the insert.
			if (recreateAttempts == 0) {
				// Raised before the retry, so a second failure inside the recursive call skips
				// this branch instead of recreating the table again.
				recreateAttempts++;
				
			    try {
				    String DATABASE_CREATE =
				         "create table if not exists " +
				    	       "profileInfo" + " ( " +
				           "_id" + "  integer         primary key autoincrement, " +
				           "profile_name" + "         varchar(255)   not null, " +
				           "profileid" + "            integer        not null, " +
				           "profile_privacy" + "      varchar(255)   not null, " +
				           "selected" + "             integer        not null, " +
				           "supportedMediaType" + "   integer     not null, " +
				           "url" + "                  varchar(255)   not null, " + 
				           "user_name" + "            varchar(255)   not null default '', " +
				           "set_name" + "             varchar(255), " +
		                   "tags" + "                 varchar(255), " +
		                   "desc" + "                 varchar(255), " +
		                   "privacy" + "0                   varchar(255), " +
		                   "privacy" + "1                   varchar(255), " +
		                   "privacy" + "2                   varchar(255), " +
		                   "privacy" + "3                   varchar(255), " +
		                   "privacy" + "4                   varchar(255), " +
		                   "privacy" + "5                   varchar(255), " +
		                   "privacy" + "6                   varchar(255), " +
		                   "privacy" + "7                   varchar(255), " +
		                   "set_label" + "                  varchar(255) );";
				    
				    getMyDB().execSQL("DROP TABLE IF EXISTS " + "profileInfo");
	    		    getMyDB().execSQL(DATABASE_CREATE);
			    	insertProfile(title, user == null ? "" : user, id, privacy, imageSrc, supportedMediaType, setName, 
			    			tags, desc, sharePrivacy, setLabel);
			    	return false;
		    } catch (SQLiteException se) {
		    	se.printStackTrace();
		    }
		}
			ret = false;
		
		}
		
		return ret;
	}
}
