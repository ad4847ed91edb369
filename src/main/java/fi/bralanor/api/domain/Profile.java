package fi.bralanor.api.domain;

import fi.bralanor.api.responses.EyeFiApiResponse;

import java.util.List;
import java.util.Map;

/**
 * An Eye-Fi profile is a set of predefined settings for online upload.
 * 
 * It determines:
 * <ul>
 * <li>Which online account to use</li>
 * <li>Which devices to apply profile to</li>
 * <li>Privacy settings</li>
 * <li>Tagging behaviour</li>
 * <li>Description settings</li>
 * <li>Category settings</li>
 * <li>Media resize settings</li>
 * <li>Supported media types</li>
 * </ul>
 */
public class Profile extends EyeFiApiResponse {

	/** Profile ID */
	private int id;

	/** Profile title */
	private String title;

	/** Username string of online service account */
	private String userName;

	/** URL to profile image */
	private String profileImageSource;

	/** Supported media type flag */
	private int supportedMediaType;

	/** Privacy text for the media item in online service*/
	private String privacy = "";

	/** Category text for the media item in online service */
	private String category = "";

	/** Resize setting for the media item */
	private int resize;

	/** Eye-Fi MAC addresses associated with the profile */
	private List<String> macs;

	/** Share set name to use in online service for the media item */
	private String shareSetName;

	/** Textual share set label of shareset name */
	private String shareSetLabel;

	/** Share tags for the media item */
	private String shareTags;

	/** Tag settings whether tags will be added to the media item */
	private int addTags;

	/** Share description for the media item */
	private String shareDesc;

	/** Description settings whether the description will be
	 * added to the media item */
	private int addDescription;

	/** Privacy settings for specific online services */
	private Map<String, Integer> sharePrivacy;

	/** Category settings for specific online services */
	private Map<String, String> shareCategory;

	/**
	 * Stores the caller's list reference, so later changes to that list show through getMacs. It
	 * is null until set.
	 */
	public final void setMacs(List<String> macs) {
		this.macs = macs;
	}

	public final List<String> getMacs() {
		return macs;
	}

	/**
	 * The share-related accessors are final and cannot be overridden in subclasses. The id, title,
	 * user, privacy, category, resize and media type accessors are not final.
	 */
	public final void setShareSetName(String shareSetName) {
		this.shareSetName = shareSetName;
	}

	public final String getShareSetName() {
		return shareSetName;
	}

	public final void setShareSetLabel(String shareSetLabel) {
		this.shareSetLabel = shareSetLabel;
	}

	public final String getShareSetLabel() {
		return shareSetLabel;
	}

	public final void setShareTags(String shareTags) {
		this.shareTags = shareTags;
	}

	public final String getShareTags() {
		return shareTags;
	}

	public final void setAddTags(int addTags) {
		this.addTags = addTags;
	}

	public final int getAddTags() {
		return addTags;
	}

	public final void setShareDesc(String shareDesc) {
		this.shareDesc = shareDesc;
	}

	public final String getShareDesc() {
		return shareDesc;
	}

	public final void setAddDescription(int addDescription) {
		this.addDescription = addDescription;
	}
	
	public final int getAddDescription() {
		return addDescription;
	}

	/**
	 * Stored by reference like the other maps and null until set. No keys are validated here.
	 */
	public final void setSharePrivacy(Map<String, Integer> sharePrivacy) {
		this.sharePrivacy = sharePrivacy;
	}

	public final Map<String, Integer> getSharePrivacy() {
		return sharePrivacy;
	}

	public final void setShareCategory(Map<String, String> shareCategory) {
		this.shareCategory = shareCategory;
	}

	public final Map<String, String> getShareCategory() {
		return shareCategory;
	}

	/**
	 * id stays 0 until set, and no setter in this class validates its input.
	 */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getProfileImageSource() {
		return profileImageSource;
	}

	public void setProfileImageSource(String profileImageSource) {
		this.profileImageSource = profileImageSource;
	}

	/**
	 * privacy and category start as empty strings, unlike the other String fields, which start as
	 * null.
	 */
	public String getPrivacy() {
		return privacy;
	}

	public void setPrivacy(String privacy) {
		this.privacy = privacy;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * resize is an int setting stored as given, with no range check here.
	 */
	public int getResize() {
		return resize;
	}

	public void setResize(int resize) {
		this.resize = resize;
	}

	public int getSupportedMediaType() {
		return supportedMediaType;
	}

	public void setSupportedMediaType(int supportedMediaType) {
		this.supportedMediaType = supportedMediaType;
	}
}
