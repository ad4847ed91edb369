package fi.bralanor.android.dao;

import fi.bralanor.api.domain.Profile;

import java.util.List;

/**
 * Profiles are identified by an int profileid. setSelected takes its flag as an int, not a
 * boolean.
 */
public interface IProfileDao extends IDao {

	public abstract boolean profileExists(int profileid);

	public abstract boolean addProfile(Profile profile);

	public abstract List<Profile> getProfiles();
	
	public abstract List<Profile> getProfiles(int definedProfileid);

	public abstract List<Profile> getSelectedProfiles();
	
	public abstract Profile getProfile(int profileid);

	public abstract boolean setSelected(int profileId, int select);

	public abstract boolean deleteProfile(int profileId);

}
