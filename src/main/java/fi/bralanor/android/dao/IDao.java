/*
 * Lifecycle shared by every DAO interface: initialize with a Context, close, and clear all data,
 * the last two reporting success as a boolean.
 */
package fi.bralanor.android.dao;

import android.content.Context;

public interface IDao {

	void initialize(Context ctx);
	
	boolean close();

	boolean clearAll();
}
