package fi.bralanor.api.services;

import fi.bralanor.api.domain.User;
import fi.bralanor.api.responses.IEyeFiApiResponse;

/** 
 * User CRUD 
 * 
 * 
 */
public interface IUserService extends IEyeFiSubService {
	
	/**
	 * Create user's account
	 * 
	 * @param login The username of the user
	 * @param firstName User' first name
	 * @param lastName User's last name	
	 * 
	 * @return User Return the newly registered account
	 */
	public User createAccount(String login, String firstName, String lastName);	
	
	/**
	 * Create user's account
	 * 
	 * @param login The username of the user
	 * @param firstName User' first name
	 * @param lastName User's last name	
	 * @param source Optional marker for tracking source
	 * 
	 * @return User Return the newly registered account
	 */
	public User createAccount(String login, String firstName, String lastName, String source);
	
	/**
	 * Update user's account
	 * 
	 * @param login The username of the user
	 * @param firstName User's first name
	 * @param lastName User's last name
	 * @param source Optional marker for tracking source
	 * 
	 * @return User Return the updated account
	 */
	public User updateAccount(String login, String firstName, String lastName, String source);	
	
	/**
	 * Add a new user account (address info optional)
	 * 
	 * @param username The username of the user
	 * @param firstName User's first name
	 * @param lastName User's last name
	 * @param password The password of the user in plain text
	 * @param locale Locale (e.g. en)
	 * @param address User's address
	 * @param city User's city
	 * @param country User's country
	 * @param postalCode User's postal code
	 * 
	 * @return User
	 */
	public User addUser(String username, String firstName, String lastName, String password, String locale, String address, String city, String country, String postalCode);

	/**
	 * Add a new user account (address info optional)
	 * 
	 * @param username The username of the user
	 * @param firstName User's first name
	 * @param lastName User's last name
	 * @param password The password of the user in plain text
	 * @param locale Locale (e.g. en)
	 * @param address User's address
	 * @param city User's city
	 * @param country User's country
	 * 
	 * @return User
	 */
	public User addUser(String username, String firstName, String lastName, String password, String locale, String address, String city, String country);
	
	/**
	 * Add a new user account
	 * 
	 * @param username The username of the user
	 * @param password The password of the user in plain text
	 * 
	 * @return User
	 */
	public User addUser(String username, String password);
	
	/**
	 * Delete user account
	 * 
	 * @return EyeFiApiResponse 
	 */
	public IEyeFiApiResponse deleteUser();
	
	/**
	 * This method should be used to send a password recovery email to a user’s registered email address
	 * 
	 * @param login User Login
	 * 
	 * @return IEyeFiApiResponse
	 */
	public IEyeFiApiResponse recoverPassword(String login);
	
	/**
	 * This method should be used to send a verification email for users account
	 * 
	 * @return boolean
	 */
	public boolean sendVerificationEmail();

}
