/*
 * Runs a background uploader that takes queued jobs from a SQL-backed work queue and sends media
 * either to an online service through chunked upload calls or to a desktop peer as a tar stream.
 * It also runs geotagging and reverse-geocoding jobs. Host events reach processEvent, which moves
 * the static pause state and calls startUpload; startUpload starts one UploaderThread when none is
 * running. That thread repeats processNextUpload: nextUpload, prepareUpload, uploadItem, then
 * uploadFile or uploadToDesktop, submitUploadToServer or publishUpload, and finally finishUpload2,
 * with failures routed through handleUploadError and handleRetry. The thread and the event
 * handlers share uploadState, stopRequested, currentTask, errorCount, periodicCountdown and the
 * uploadInfo record that is broadcast as progress intents.
 */
package fi.bralanor.android.services;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.R;
import fi.bralanor.android.RxUploadInfo;
import fi.bralanor.android.dao.IDeviceDao;
import fi.bralanor.android.dao.IServerUploadDao;
import fi.bralanor.android.dao.sql.SqlDeviceDao;
import fi.bralanor.android.dao.sql.SqlServerUploadDao;
import fi.bralanor.android.domain.EyeFiCardSender;
import fi.bralanor.android.domain.EyeFiPeerLocator;
import fi.bralanor.android.domain.EyeFiStorage;
import fi.bralanor.android.domain.MediaItem;
import fi.bralanor.android.domain.ServerUpload;
import fi.bralanor.android.domain.Upload;
import fi.bralanor.android.media.MediaManager;
import fi.bralanor.android.utils.ComponentLock;
import fi.bralanor.android.utils.ExifUtils;
import fi.bralanor.android.utils.EyeFiAndroidUtils;
import fi.bralanor.android.utils.EyeFiMediaInfo;
import fi.bralanor.android.utils.ImageUtils;
import fi.bralanor.android.utils.LockManager;
import fi.bralanor.android.utils.MimeType;
import fi.bralanor.api.EyeFiApiError;
import fi.bralanor.api.EyeFiDeviceCredential;
import fi.bralanor.api.IEyeFiService;
import fi.bralanor.api.IUploadContinueCallback;
import fi.bralanor.api.domain.Device;
import fi.bralanor.api.domain.UploadStatusCallback;
import fi.bralanor.api.responses.EyeFiApiResponse;
import fi.bralanor.api.responses.EyeFiGeoResponse;
import fi.bralanor.api.responses.EyeFiUploadResponse;
import fi.bralanor.api.responses.IEyeFiApiResponse;
import fi.bralanor.api.services.IGeoService;
import fi.bralanor.api.services.IUploadService;
import fi.bralanor.api.util.EyeFiApiConstants;
import fi.bralanor.api.util.EyeFiBufferedInputStream;
import fi.bralanor.commons.EyeFiDigestUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Serves as the host task and as the continue-check callback that upload streams poll through
 * continueOrThrow, so an in-flight transfer can stop once the uploader pauses or a stop is
 * requested.
 */
public class UploaderService implements IEyeFiTask, IUploadContinueCallback {
	public static final int PAUSED_USER = 1; 		// User paused
	public static final int PAUSED_NO_NETWORK = 2;	// Network problems
	public static final int PAUSED_ERROR = 3;		// Error occurred during upload
	public static final int PAUSED_OFF = 4;			// Uploader is off totally, task stopped.
	public static final int PAUSED_MEDIA_OFFLINE = 5;
	public static final int PAUSED_CARD_CONNECTED = 6;
	/**
	 * Every pause state is positive and NOT_PAUSED is 0, so isStopped and the check after the
	 * chunk loop in uploadFile can test uploadState > NOT_PAUSED.
	 */
	public static final int NOT_PAUSED = 0;

	/**
	 * One upload run on its own thread. It opens its DAO connections in run and closes them in
	 * run's finally. The helpers below write to the service's shared fields (uploadInfo,
	 * errorCount, periodicCountdown, uploadState) as they work.
	 */
	private final class UploaderThread extends Thread {
		IServerUploadDao uploadDao;
		IDeviceDao deviceDao;
		/**
		 * The stream being sent right now, or null. It is set and cleared by uploadFile and
		 * uploadToDesktop so that cancel, called from the timeout runnable or requestStop on
		 * another thread, can close it.
		 */
		EyeFiBufferedInputStream activeStream = null;
		/**
		 * Set by handleUploadError and cleared before each server upload. uploadItem uses it to
		 * avoid reporting the same error twice, and submitUploadToServer returns it when a publish
		 * step failed after a successful submit.
		 */
		EyeFiApiError handledError = null;

		/**
		 * Closes the input side and then the output side of the active stream so that a read or
		 * write blocked in the upload thread fails. It does nothing when no transfer is active.
		 */
		public final void cancel(){
			if(activeStream != null) {
				activeStream.close();
				activeStream.closeOutput();
			}
		}

		/**
		 * Marks a job done in the queue. With an encoded file id, the status goes to 0, types 0
		 * and 1 record an upload date, type 2 is marked uploaded with value 1, and the row for
		 * that file and profile is deleted. Without one (-1), only the row is deleted by row id,
		 * which needs a ServerUpload.
		 */
		private void finishUpload2(Upload uploadInfo, long profileId) {
			if(uploadInfo.getEncodedFileId() != -1) {
				uploadDao.setStatus(uploadInfo.getEncodedFileId(), 0);
				switch(uploadInfo.getUploadType()) {
				case 0: {
					uploadDao.setUploadDate(uploadInfo.getEncodedFileId(), profileId, uploadInfo.getSignature(), uploadInfo.getMac());
				} break;
				case 1: {
					uploadDao.setUploadDate(uploadInfo.getEncodedFileId(), profileId, uploadInfo.getSignature(), uploadInfo.getMac());
				} break;
				case 2: {
					uploadDao.setUploaded(uploadInfo.getEncodedFileId(), profileId, 1, uploadInfo.getSignature(), uploadInfo.getMac());
				} break;
				default:
					break;
				}
				uploadDao.deleteUpload(uploadInfo.getEncodedFileId(), profileId);
			} else {
				uploadDao.deleteUploadByRow(((ServerUpload) uploadInfo).getRowId());
			}

			// A job with file id -1 works on a file outside the media store. Its local file at the
			// stored path, for example a copy written by scalePhoto, is deleted once the job
			// completes.
			if(uploadInfo.getFileId() == -1 && uploadInfo.getPath() != null) {
				File fileToDelete = new File(uploadInfo.getPath());
				String msg = "Deleting file: "+uploadInfo.getPath();
				fileToDelete.delete();
			}
		}

		/**
		 * Counts a failed attempt for one queue row and returns true only when the row was
		 * deleted. The callers in this class ignore the return value.
		 */
		private boolean handleRetry(long uploadId, long encodedFileId, long profileId, int errorcode) {
			boolean deleted = false;
			// Errors 500 and 404 are not counted, so those jobs are retried without limit.
			if (errorcode != 500 &&
					errorcode != 404) {
				// Check for handling a retry count
				int retries = uploadDao.getRetryCount(uploadId);
				// With a count stored from 0, the row is bumped to 1, 2, 3 and 4 on the first four
				// counted failures. It is deleted on the fifth, when the stored 4 is greater than
				// 3.
				if (retries > 3) {
					// give up on the upload once it has exceeded the max retries
					Log.e(TAG, "Upload: fileId="+encodedFileId+" profileId="+profileId+" has exceeded the max retries.");

					if(uploadDao.deleteUploadByRow(uploadId)) {
						Log.e(TAG, "Deleted the upload fileId="+encodedFileId+" profileId="+profileId);
						deleted = true;
					}else {
						Log.e(TAG, "Failed to delete the upload fileId="+encodedFileId+" profileId="+profileId);
					}
				} else {
					retries++;
					if(uploadDao.setRetryCount(uploadId, retries)) {
						Log.i(TAG, "Bumped the max retries for fileId="+encodedFileId+" profileId="+profileId+" to "+retries);
					} else {
						Log.e(TAG, "Failed to bump the max retries for fileId="+encodedFileId+" profileId "+profileId);
					}
				}
			}

			// Whatever the retry outcome, a job with an encoded file id has its uploaded state set
			// to -1 with its signature and mac cleared, and its status set to 1.
			if(encodedFileId != -1) {
				uploadDao.setUploaded(encodedFileId, profileId, -1, null, null);
				uploadDao.setStatus(encodedFileId, 1);
			}

			return deleted;
		}

		/**
		 * Removes a finished or abandoned geotag row. It then asks the DAO to promote priority for
		 * phaseId, which callers pass as the encoded file id, even when the delete failed.
		 */
		private void deleteGeoJob(long geoId, long phaseId) {
			if(!uploadDao.deleteUploadByRow(geoId)) {
				Log.i(TAG, "Couldn't delete geo job " + geoId);
			}
			uploadDao.promotePriority(phaseId);
		}

		/**
		 * Unlike deleteGeoJob, removing a reverse-geocode row promotes nothing.
		 */
		private void deleteRevGeoJob(long revgeoId) {
			if(!uploadDao.deleteUploadByRow(revgeoId)) {
				Log.i(TAG, "Couldn't delete rev geo job " + revgeoId);
			}
		}

		/**
		 * Builds the multi-line log text used in every upload log line. A null integrity digest is
		 * shown as "not set".
		 */
		private String describeUpload(ServerUpload rwq) {
			String digest = rwq.getIntegrityDigest() == null ? "not set " : rwq.getIntegrityDigest();

			return 	" id=" + rwq.getFileId() +
					" encodedId=" + rwq.getEncodedFileId() +
					" sig=" + rwq.getSignature() + "\n" +
					" mac=" + rwq.getMac() + "\n" +
					" digest=" + digest + "\n" +
					" fileName=" + rwq.getFileName() + " fileSize=" + rwq.getFileSize() +
					" profileId=" + rwq.getProfileId() +
					"\n flags=" + rwq.getFlags() + " uploadType=" + rwq.getUploadType() +
					" priority=" + rwq.getPriority();
		}

		/**
		 * Shared error path for server uploads. It records the error, marks the broadcast record
		 * complete with the error code, and chooses a user message. Code 21 means the profile was
		 * deleted. Code 500 means direct mode when a card is connected, and otherwise a retry
		 * notice. It then broadcasts the record and status 5.
		 */
		private void handleUploadError(EyeFiApiError error, String description, ServerUpload rwq) {
			String message = description == null ? "" : description;
			handledError = error;

			Log.i(TAG,"An upload resulted in an error:"+describeUpload(rwq)+
					" message="+message+" code="+error.getErrorCode());

			// This uploadInfo is the service-level record, which the thread has no field of its
			// own to shadow.
			uploadInfo.setStatusCode(error.getErrorCode());
			uploadInfo.setComplete(true);
			String statusCodeString = error.getErrorMessage();
			switch(error.getErrorCode()) {
			case 21:
				statusCodeString = context.getString(R.string.profile_deleted);
				break;
			case 500:
				if(ConnectivityTask.eyefiCardConnected(EyeFiAndroid.mContext) == 1) {
					statusCodeString = context.getString(R.string.upload_paused_directmode);
				} else {
					statusCodeString = context.getString(R.string.upload_paused_willretry);
				}
				break;
			}
			broadcastUploadInfo(rwq, statusCodeString);
			broadcastStatus(5);

			// An unrecoverable error drops the row at once. periodicCountdown, when it is not
			// already counting, is set to 29000, which processEvent counts down by the periodic
			// event interval before it restarts the uploader.
			if(app.getApiService().isUnrecoverableError(error)) {
				Log.e(TAG, "Unrecoverable error: "+error.getErrorCode());
				uploadDao.deleteUploadByRow(rwq.getRowId());

				// Unrecoverable errors will be re-checked at a later point, but not too soon.
				if(periodicCountdown <= 0) {
					periodicCountdown = 29000;
				}
			}else {
				Log.i(TAG, "Recoverable error: "+error.getErrorCode());
				switch(error.getErrorCode()) {
				case EyeFiApiConstants.EYEFI_API_DOWN:
				case EyeFiApiConstants.EYEFI_API_NO_CONNECTION:
				case EyeFiApiConstants.EYEFI_API_UNKNOWN:
				case EyeFiApiConstants.EYEFI_UPLOAD_ERROR:
					// errorCount is shared across jobs and is reset by a successful chunk or
					// completion. On the third network-type error in a row (count 3 > 2), a
					// connectivity check is requested and the uploader pauses with PAUSED_ERROR.
					// That ends the chunk loop and makes nextUpload return null. A user pause is
					// never overwritten.
					errorCount++;
					if(errorCount > 2) {
						Log.i(TAG, "uploader paused");
						ConnectivityTask.requestConnectivityCheck(context);
						if(uploadState != PAUSED_USER) {
							uploadState = PAUSED_ERROR;
						}
					}
					break;
				default:
					break;
				}

			}
			// Codes 6, 32 and 500 also arm the periodic re-check, without changing the pause
			// state.
			switch(error.getErrorCode()) {
			case 6:
			case 32:
			case 500:
				// re-check later
				if(periodicCountdown <= 0) {
					periodicCountdown = 29000;
				}
			}
		}

		/**
		 * Publishes a finished server file to each sharing profile and finishes the queue row per
		 * profile on success. The response starts as an UNKNOWN error, so a profile list holding
		 * no positive id publishes nothing and is reported as a failure.
		 */
		private void publishUpload(IUploadService uploadService, long fileId, ServerUpload rwq) {
			String msg = "Publish Upload"+describeUpload(rwq)+" serverId="+fileId;

			ArrayList<Long> uploads = uploadDao.getProfilesByFileId(rwq.getEncodedFileId());

			IEyeFiApiResponse apiResponse = new EyeFiApiResponse();
			apiResponse.setError(new EyeFiApiError(EyeFiApiConstants.EYEFI_API_UNKNOWN, ""));
			Map<String, String> params = new HashMap<String, String>();
			if(rwq.getShareSetName()!=null) {
				params.put("AlbumName", rwq.getShareSetName());
			}
			if(rwq.getShareTags()!=null) {
				params.put("AddTags", "1");
				params.put("Tags", rwq.getShareTags());
			}
			if(rwq.getShareDesc()!=null) {
				params.put("AddDescription", "1");
				params.put("Description", rwq.getShareDesc());
			}
			// Privacy and Resize are always sent as decimal strings. Tags and description each add
			// a "1" switch next to their value, and only when they are set.
			params.put("Privacy",""+rwq.getSharePrivacy());
			params.put("Resize",""+rwq.getSharePhotoSize());
			// Profiles come from every queue row that shares this encoded file id. Only ids above
			// 0 are published. Each call replaces apiResponse, so the last publish decides whether
			// the whole step counts as complete or goes to handleUploadError.
			if(uploads != null && uploads.size() > 0) {
				for(Long profileId : uploads) {
					if(profileId > 0) {
						Log.i(TAG,"   publish id:"+profileId);
						apiResponse = uploadService.publishUploads(String.valueOf(fileId), profileId, params);
						if(!apiResponse.hasError()) {
							finishUpload2(rwq, profileId);
						}
					}
				}
			}else {
				apiResponse = uploadService.publishUploads(String.valueOf(fileId), rwq.getProfileId(), params);
				if(!apiResponse.hasError()) {
					finishUpload2(rwq, rwq.getProfileId());
				}
			}
			if(!apiResponse.hasError()) {
				Log.i(TAG,"Upload complete");
				uploadInfo.setComplete(true);
				broadcastUploadInfo(rwq, null);
				// Send a finished event to the event queue, letting the app know we are done with the
				// upload and publication.
				broadcastStatus(5);
			}
			else {
				handleUploadError(apiResponse.getError(), "Error Publishing the Upload ", rwq);
			}
		}

		/**
		 * Finalises an upload whose bytes are all on the server. It picks submit or finish from
		 * the job's destination flags and profiles, then links, publishes or completes the job.
		 * The response from submit or finish is returned, carrying any later handled error.
		 */
		private EyeFiUploadResponse submitUploadToServer(ServerUpload rwq, long uploadId, IEyeFiService apiService, boolean isUpsync) {
			EyeFiUploadResponse uploadResponse;
			boolean sendToOnline = false;
			boolean sendToVault = false;
			boolean sendToDesktop = false;
			boolean publishToProfiles = false;
			boolean linkUpload = false;

			// Mask 0xe keeps bits 1 to 3: 2 is online, 4 is desktop, 8 is vault. For example,
			// flags 0x7 becomes 0x6, which means online and desktop with no vault.
			int flags = rwq.getFlags() & 0xe;

			if((flags & 2) != 0) {
				sendToOnline = true;
			}
			if((flags & 4) != 0) {
				sendToDesktop = true;
			}
			if((flags & 8) != 0) {
				sendToVault = true;
			}

			if(rwq.getEncodedFileId() != -1) {
				ArrayList<Long> uploads = uploadDao.getProfilesByFileId(rwq.getEncodedFileId());
				if(uploads != null && uploads.size() > 0) {
					// Stops scanning as soon as both a publishing profile (id > 0) and, for upsync
					// jobs, a link profile (id -4) have been seen.
					for(Iterator<Long> i = uploads.iterator(); ( (publishToProfiles == false || linkUpload == false) && i.hasNext());) {
						Long profileId = i.next();
						if(profileId > 0 ) {
							publishToProfiles = true;
						}
						if(profileId == -4 && isUpsync) {
							linkUpload = true;
						}
					}
				}
			}

			// Submit is used when desktop delivery is needed for a non-upsync job, or when an
			// online job is upsync or has no profile to publish to. Otherwise the upload is only
			// finished. For example, a non-upsync job with flags 2 and a positive profile takes
			// finishUpload here and is published below.
			if( ( sendToDesktop && !isUpsync ) ||
					(sendToOnline && (isUpsync || !publishToProfiles)) ) {
				Log.i(TAG, "Submitting upload: " + uploadId + " vault=" + sendToVault + " sendols=" + (sendToOnline && !publishToProfiles?false:true));
				// The last argument is 0 only for an online job with no publishing profile, and 1
				// in every other case.
				uploadResponse = apiService.getUploadService().submitUpload(uploadId, rwq.getIntegrityDigest(), sendToVault ? 1 : 0,
						sendToOnline && !publishToProfiles ? 0 : 1);
			} else {
				Log.i(TAG, "Finish upload: " + uploadId + " vault=" + sendToVault);
				uploadResponse = apiService.getUploadService().finishUpload(uploadId, rwq.getIntegrityDigest(), sendToVault ? 1 : 0);
			}

			if(uploadResponse.hasError()) {
				handleUploadError(uploadResponse.getError(), "Error finalizing the upload", rwq);
			} else {
				// Linking runs only for upsync jobs with a -4 profile and a media-store file id.
				// It submits a copy of the server file under the first stored root id and finishes
				// the -4 profile row on success.
				if(linkUpload) {
					final IUploadService uploadService = apiService.getUploadService();
					Log.i(TAG,"Link Upload"+describeUpload(rwq)+" serverId="+uploadId);

					if(rwq.getFileId() != -1) {
						IEyeFiApiResponse linkResponse = new EyeFiApiResponse();
						linkResponse.setError(new EyeFiApiError(EyeFiApiConstants.EYEFI_API_UNKNOWN, ""));
						boolean linkSkipped = false;
						ArrayList<String> rootIds = uploadDao.getLinkUploads(rwq.getEncodedFileId());
						// With no stored root id, linkResponse keeps its UNKNOWN error and is
						// reported through handleUploadError. A null or empty root id instead sets
						// linkSkipped, which reports nothing.
						if(rootIds != null && rootIds.size() > 0) {
							String rootId = rootIds.get(0);
							Log.i(TAG,"Linking upload "+uploadId+" to "+rootId);
							if(rootId != null && !rootId.equals("")) {
								EyeFiUploadResponse uploading = uploadService.linkUploads(String .valueOf(uploadId), rootId);
								if(!uploading.hasError()) {
									// Finally submit it to the server
									String msg = " Try submitting it to new destination: " + uploading.getId();
									linkResponse = uploadService.submitUpload(uploading.getId(), rwq.getIntegrityDigest(), 0, 1);
									if(!linkResponse.hasError()) {
										finishUpload2(rwq, -4);
									}
								} else {
									linkResponse.setError(new EyeFiApiError(EyeFiApiConstants.EYEFI_API_LINK_ERROR, "Link Error"));
								}
							} else {
								linkSkipped = true;
							}
						}
						if(!linkSkipped) {
							if(!linkResponse.hasError()) {
								Log.i(TAG,"Upload complete");
								uploadInfo.setComplete(true);
								broadcastUploadInfo(rwq, null);
								// Send a finished event to the event queue, letting the app know we are done with the
								// upload and publication.
								broadcastStatus(5);
							}
							else {
								handleUploadError(linkResponse.getError(), "Error Linking Upload ", rwq);
							}
						}
					}
				}
				// Clears the status code and any recorded error before the publish or finish step,
				// so the check at the end sees only errors handled from this point on.
				uploadInfo.setStatusCode(0);
				handledError = null;
				if(publishToProfiles) {
					publishUpload(apiService.getUploadService(), uploadId, rwq);
				} else {
					// Jobs with nothing to publish are marked complete and their row finished
					// here. processNextUpload then sees isComplete and runs its own finish step by
					// type.
					rwq.setComplete(true);
					finishUpload2(rwq, rwq.getProfileId());
					Log.i(TAG,"Upload complete");
					uploadInfo.setComplete(true);
					broadcastUploadInfo(rwq, null);
					// Send a finished event to the event queue, letting the app know we are done with the
					// upload and publication.
					broadcastStatus(5);
				}
			}
			// A publish error handled above is returned so the caller does not finish the row.
			if(!uploadResponse.hasError() && handledError != null) {
				uploadResponse.setError(handledError);
			}
			return uploadResponse;
		}

		/**
		 * Sends a file to the server in chunks and resumes from the offset the server reports. It
		 * returns the last API response. Errors from scaling, opening the file or a chunk come
		 * back in the response, and chunk errors are also passed through handleUploadError.
		 */
		private EyeFiUploadResponse uploadFile(ServerUpload rwq, IEyeFiService apiService, boolean isUpsync) {
			EyeFiUploadResponse uploadResponse;
			int percentComplete = 0;
			final String mac = rwq.getMac();
			String filePath;

			// A job with file id -1 reads from its alternate path. Every other job uses the path
			// resolved by prepareUpload.
			if(rwq.getFileId() == -1 && rwq.getAltFilePath() != null){
				filePath = rwq.getAltFilePath();
			} else {
				filePath = rwq.getPath();
			}
			// if scaling option was set resize the image and update the table
			if(rwq.getMimeType() == 1 && rwq.getSharePhotoSize() != 0) {
				filePath = scalePhoto(rwq);
				if(filePath!=null) {
					uploadDao.modifyUpload(rwq.getRowId(), -1L, filePath, rwq.getSignature(), 0 );
				} else {
					uploadResponse = new EyeFiUploadResponse();
					uploadResponse.setError(new EyeFiApiError(EyeFiApiConstants.EYEFI_LOCAL_FILE_IO_ERROR, "Local file I/O error"));
					Log.e(TAG, uploadResponse.getError().getErrorMessage());
					return uploadResponse;
				}
			}

			File uploadFile = new File(filePath);
			IUploadService uploadService = apiService.getUploadService();
			// Upsync jobs query with ".tar" appended and no date. Others send dateModified shifted
			// by the local zone offset in seconds. For example, at UTC+2 the offset is 7200000 ms,
			// which adds 7200 to dateModified.
			uploadResponse = uploadService.uploadQuery(rwq.getFileName()+(isUpsync ? ".tar" : ""), rwq.getSignature(), rwq.getFileSize(), mac, isUpsync ? null : String.valueOf(TimeZone .getDefault().getOffset( System.currentTimeMillis()) / 1000 + rwq.getDateModified()));
			if(!uploadResponse.hasError()) {
				long fileId = uploadResponse.getId();
				uploadInfo = new RxUploadInfo(rwq);
				uploadInfo.setFileName(rwq.getFileName());
				uploadInfo.setNotifyId(EyeFiAndroid.serverNotifyMgr.getNextRxUploadNotifyId());
				// A server offset equal to the file size means the bytes are already there, so the
				// else branch below skips straight to finalising.
				if(uploadResponse.getOffset() != rwq.getFileSize()) {
					EyeFiBufferedInputStream currentStream = null;
					FileInputStream fileStream = null;
					try {
						fileStream = new FileInputStream(uploadFile);
					} catch (FileNotFoundException e) {
						uploadResponse = new EyeFiUploadResponse();
						uploadResponse.setError(new EyeFiApiError(EyeFiApiConstants.EYEFI_LOCAL_FILE_IO_ERROR, "Local file I/O error"));
						Log.e(TAG, uploadResponse.getError().getErrorMessage());
						e.printStackTrace();
						return uploadResponse;
					}

					try {
						// Wraps the file in a 65536-byte buffered stream. The wrapper also hashes
						// what is read, and md5Hex is taken from it once the last chunk has been
						// sent.
						currentStream = new EyeFiBufferedInputStream(uploadFile, fileStream, 65536);
					} catch (NoSuchAlgorithmException e) {
						uploadResponse = new EyeFiUploadResponse();
						uploadResponse.setError(new EyeFiApiError(EyeFiApiConstants.EYEFI_LOCAL_FILE_IO_ERROR, "Local file I/O error"));
						Log.e(TAG, uploadResponse.getError().getErrorMessage());
						e.printStackTrace();
						try {
							fileStream.close();
						} catch (IOException e1) {
						}
						return uploadResponse;
					}
					// Publishing the stream here is what lets the timeout runnable and requestStop
					// close it from their own threads.
					currentTask.activeStream = currentStream;
					// optimize stream for file
					currentStream.setFileName(rwq.getFileName());

					currentStream.setUpsync(isUpsync);
					// Starts reading at the server's offset, so an interrupted upload resumes
					// instead of resending earlier bytes.
					currentStream.setPosition(uploadResponse.getOffset());
					currentStream.setContinueCheckCallback(UploaderService.this);

					percentComplete = (int) calculatePercent(rwq.getFileSize(), uploadResponse.getOffset());
					Log.i(TAG,"Starting"+describeUpload(rwq));
					updateProgress(rwq, uploadResponse.getId(), percentComplete);

					// Turns the streamed byte count into a percent of the file size and broadcasts
					// it whenever shouldReport allows.
					UploadStatusCallback statusCallback = new UploadStatusCallback(rwq, 1000) {
						@Override
						public void statusReport(long count) {
							if(shouldReport()) {
								ServerUpload ru = (ServerUpload)upload;

								String msg = "status report: "+count+" out of "+ru.getFileSize();
								ru.setPercent((int) calculatePercent(ru.getFileSize(), count));
								broadcastUploadInfo(ru, null);
							}
						}
					};
					currentStream.setStatusCallback(statusCallback);

					// The local cap is 512K on Wi-Fi and 256K on other networks. Each pass also
					// limits it by the server's maxChunkSize.
					int totalChunkSize = 4096 * 128; // 512K
					if(!ConnectivityTask.isWifiConnected(context)) {
						totalChunkSize = 4096 * 64; // 256K
					}
					long chunkAvailable; // maxchunk size available
					long rwqRemains; // file length left to upload
					long sentThisChunk; // the size of the chunk being sent is it the max allowed, or the length of the remaining file

					// Runs while not paused and no stop is requested. A pause set by
					// handleUploadError or processEvent ends the loop after the current chunk.
					while((uploadState == UploaderService.NOT_PAUSED) && !stopRequested) {
						timeoutHandler.removeCallbacks(timeoutRunnable);
						// Re-arms a 4 minute watchdog on each chunk. If a chunk stalls that long,
						// timeoutRunnable cancels the stream, uploadChunk fails, and the error
						// path below ends the loop.
						timeoutHandler.postDelayed(timeoutRunnable, 240000); // 4 minutes

						long serverOffset = uploadResponse.getOffset();
						rwqRemains = rwq.getFileSize() - serverOffset;
						chunkAvailable = uploadResponse.getMaxChunkSize();

						if(chunkAvailable > totalChunkSize) {
							chunkAvailable = totalChunkSize;
						}

						// send the max chunk size, or the leftover if it is smaller.
						sentThisChunk = chunkAvailable <= rwqRemains ? chunkAvailable : rwqRemains;

						Log.i(TAG, String.format("id=%d, offset=%d, percent=%d, chunksize=%d, respMaxChunk=%d",uploadResponse.getId(),serverOffset,percentComplete,sentThisChunk,uploadResponse.getMaxChunkSize()));

						currentStream.resetReadLength();
						// Limits the stream to exactly this chunk so uploadChunk cannot read past
						// it. resetReadLength clears the count left from the previous chunk.
						currentStream.setMaxReadLength((int) sentThisChunk);
						uploadResponse = apiService.getUploadService().uploadChunk(fileId, serverOffset, currentStream, rwq.getFileName());
						if(!uploadResponse.hasError()) {
							// The job is complete only when the server offset equals the file
							// size. The percent is cut down to an int; for example, 524288 of
							// 1000000 gives 52.4288, stored as 52.
							boolean rwqComplete = rwq.getFileSize() == uploadResponse.getOffset();
							rwq.setComplete(rwqComplete);
							percentComplete = (int) calculatePercent(rwq.getFileSize(), uploadResponse.getOffset());
							rwq.setPercent(percentComplete);

							if(rwq.isComplete()) {
								// Set the new checksum on the uploaded file so we don't re-upload to
								// desktop or another source.
								rwq.setIntegrityDigest(currentStream.md5Hex());
								Log.i(TAG,"Upload has been sent to the server:"+describeUpload(rwq)+" serverId "+fileId);
								uploadResponse = submitUploadToServer(rwq, fileId, apiService, isUpsync);
								break;

							} else {
								// A successful chunk clears the run of consecutive network errors
								// that handleUploadError counts.
								errorCount = 0;
								Log.i(TAG,"Chunk Uploaded:"+describeUpload(rwq)+" serverId="+uploadResponse.getId()
										+" new serverOffset="+uploadResponse.getOffset()+" maxChunk="+uploadResponse.getMaxChunkSize());
								Log.i(TAG,"Chunk uploaded, Upload is not complete"+describeUpload(rwq));
							}
						} else {
							// start the error handling process.
							handleUploadError(uploadResponse.getError(), "Error Chunking the upload", rwq);
							break;
						}
					}
					timeoutHandler.removeCallbacks(timeoutRunnable);
					// Leaving because of a pause marks the record complete and broadcasts the
					// pause message from setStatus. The queue row is left as it is.
					if(uploadState > UploaderService.NOT_PAUSED) {
						if(rwq != null) {
							uploadInfo.setComplete(true);
							String message = setStatus(uploadInfo, uploadState);
							broadcastUploadInfo(rwq, message);
						}
					}
					currentTask.activeStream = null;
					currentStream.close();

					// Also closes the service-level stream, when one is set, and clears it
					// together with its channel and file fields. A close failure is only printed.
					if(UploaderService.this.currentStream != null) {
						try {
						    UploaderService.this.currentStream.close();
						} catch (IOException e) {
						    e.printStackTrace();
						} finally {
						    currentChannel = null;
						    UploaderService.this.currentStream = null;
						    currentFile = null;
						}
					}
				} else {
					// photo is already available on the server
					updateProgress(rwq, uploadResponse.getId(), 100);
					rwq.setIntegrityDigest(rwq.getSignature());
					Log.i(TAG,"File is already available on the server. "+describeUpload(rwq)+" serverId "+uploadResponse.getId());
					uploadResponse = submitUploadToServer(rwq, uploadResponse.getId(), apiService, isUpsync);
				}
			}
			return uploadResponse;
		}

		/**
		 * Sends a file to a desktop peer at the given address as a tar stream through cardSender
		 * and resumes from the peer's offset. It returns an empty response on success and an error
		 * response otherwise. Unlike server uploads, errors here do not go through
		 * handleUploadError.
		 */
		private EyeFiUploadResponse uploadToDesktop(ServerUpload rwq, String url) {
			EyeFiUploadResponse uploadResponse = new EyeFiUploadResponse();

			String sig = rwq.getSignature();
			File f = new File(rwq.getPath());

			uploadInfo = new RxUploadInfo(rwq);
			uploadInfo.setFileName(rwq.getFileName());
			uploadInfo.setNotifyId(EyeFiAndroid.serverNotifyMgr.getNextRxUploadNotifyId());

			int serverFileId = 0;
			EyeFiCardSender.PhotoInfo pi = null;

			timeoutHandler.removeCallbacks(timeoutRunnable);
			String fileName = rwq.getFileName()+".tar";
			// Initially set the estimated length to the file length.
			long length = rwq.getFileSize();
			// A stored size of -1 falls back to the length on disk.
			if(length == -1) {
				length = f.length();
			}
			// 512 byte header + data padded to 512 byte blocks + 1024 bytes of end blocks
			final long tarLength = ((512 + ((length + 511) & ~511)) + 1024);
			Log.i(TAG, "Uploading "+rwq.getFileName()+" to agent: "+url);
			String test = "Tar file("+rwq.getPath()+") length("+length+"):"+tarLength;

			// The cached upload key is read from the app's shared preferences and given to
			// cardSender with the peer address and the job's mac.
			String cachedUploadKey = EyeFiAndroid.mContext.getSharedPreferences("eyefi", 0)
					.getString("fi.bralanor.android.cached_upload_key", "");
			cardSender.setIpAddress(url);
			cardSender.setUploadKey(cachedUploadKey);
			cardSender.setMac(rwq.getMac());
			EyeFiBufferedInputStream is = null;
			FileInputStream fileStream = null;
			try {
				if(cardSender.startSession(false)) {
					pi = cardSender.getPhotoStatus(rwq.getFileName(), sig, tarLength, rwq.getFlags() );
					if(pi != null && pi.id != null) {
						serverFileId = pi.id.intValue();
						// The peer already holds the whole tar, so the job is finished without
						// opening the file.
						if(pi.offset >= tarLength) {
							// upload is complete
							rwq.setComplete(true);
							finishUpload2(rwq, rwq.getProfileId());
							Log.i(TAG,"Upload complete");
							uploadInfo.setComplete(true);
							broadcastUploadInfo(rwq, null);
							// Send a finished event to the event queue, letting the app know we are done with the
							// upload and publication.
							broadcastStatus(5);
							return uploadResponse;
						}
						File uploadFile = new File(rwq.getPath());
						try {
							fileStream = new FileInputStream(uploadFile);
						} catch (FileNotFoundException e) {
							uploadResponse.setError(new EyeFiApiError(EyeFiApiConstants.EYEFI_LOCAL_FILE_IO_ERROR, "Local file I/O error"));
							e.printStackTrace();
							return uploadResponse;
						}

						try {
							is = new EyeFiBufferedInputStream(uploadFile, fileStream, 65536);
						} catch (NoSuchAlgorithmException e1) {
							uploadResponse.setError(new EyeFiApiError(EyeFiApiConstants.EYEFI_LOCAL_FILE_IO_ERROR, "Local file I/O error"));
							e1.printStackTrace();
							return uploadResponse;
						}
					} else {
						if(pi != null && pi.text != null && pi.value != null) {
							uploadResponse.setError(new EyeFiApiError(pi.value, pi.text));
						} else {
							// A lastError of -500 is taken as a timeout. The peer is reported as
							// failed to the locator and the error is NO_CONNECTION; any other
							// failure is a generic upload error.
							if( cardSender.lastError == -500 ){
								peerLocator.peerFailure(rwq.getMac());
								uploadResponse.setError(new EyeFiApiError(EyeFiApiConstants.EYEFI_API_NO_CONNECTION, "Connection timeout"));
							}else {
								uploadResponse.setError(new EyeFiApiError(EyeFiApiConstants.EYEFI_UPLOAD_ERROR, "Connect error"));
							}
						}
					}
				} else {
					if(cardSender.lastError == -500) {
						peerLocator.peerFailure(rwq.getMac());
						uploadResponse.setError(new EyeFiApiError(EyeFiApiConstants.EYEFI_API_NO_CONNECTION, "Connection timeout"));
					}else{
						uploadResponse.setError(new EyeFiApiError(EyeFiApiConstants.EYEFI_UPLOAD_ERROR, "Connect error"));
					}
				}
			} finally {
				// On an error clean up and report it, even if an exception was thrown.
				if(uploadResponse.hasError()) {
					if(fileStream != null) {
						try {
							fileStream.close();
						} catch (IOException e) {
						}
					}
					Log.e(TAG, uploadResponse.getError().getErrorMessage());
					cardSender.close();
					return uploadResponse;
				}
			}

			currentTask.activeStream = is;
			// optimize stream for file
			is.setAgentMode(true);
			is.setFileName(rwq.getFileName());
			is.setUpsync(true);
			is.setMaxReadLength((int) (tarLength - pi.offset));
			is.setPosition(pi.offset);
			is.setContinueCheckCallback(UploaderService.this);

			// For example, offset 51200 of 101888 gives 50.25, so 50 is shown before sending
			// starts.
			rwq.setPercent((int) calculatePercent((int)tarLength, pi.offset));
			updateProgress(rwq, serverFileId, rwq.getPercent());

			// Uses the tar length, not the file size, as the total, and reports through
			// updateProgress so the record also carries the server file id.
			UploadStatusCallback statusCallback = new UploadStatusCallback(rwq, 500) {

				@Override
				public void statusReport(long count) {
					if(shouldReport()) {
						ServerUpload ru = (ServerUpload) upload;
						Log.i(TAG,"status report: "+count+" out of "+tarLength+": "+ru.getPercent());
						ru.setPercent((int) calculatePercent((int)tarLength, count));
						updateProgress(ru, ru.getFileId(), ru.getPercent());
					}
				}
			};
			// Sends the stream, then clears and closes it before the reply is parsed.
			String uploadFileResponse = cardSender.uploadFile(is, serverFileId, fileName, tarLength, sig, 0, statusCallback);
			if(is != null) {
				currentTask.activeStream = null;
				is.close();
			}
			String uploadTime = cardSender.parseUploadResponse(uploadFileResponse);
			// Only the exact string "true" counts as success. Any other reply is broadcast and
			// returned as error 10005, so processNextUpload handles it as a failed upload.
			if(uploadTime.equals("true")) {
				Log.i(TAG,"Desktop upload completed: "+rwq.getFileName());
				rwq.setComplete(true);
				rwq.setPercent(100);
				finishUpload2(rwq, rwq.getProfileId());
				Log.i(TAG,"Upload complete");
				uploadInfo.setComplete(true);
				broadcastUploadInfo(rwq, null);
				// Send a finished event to the event queue, letting the app know we are done with the
				// upload and publication.
				broadcastStatus(5);
			} else {
				Log.i(TAG,"Desktop upload error: "+rwq.getFileName());
				EyeFiApiError error = new EyeFiApiError(EyeFiApiConstants.EYEFI_UPLOAD_ERROR, "Error uploading");
				uploadResponse.setError(error);
				Log.i(TAG,"An upload resulted in an error:"+describeUpload(rwq)+
						" message="+error.getErrorMessage()+" code="+error.getErrorCode());

				// Mirrors the message choice in handleUploadError but leaves handledError,
				// errorCount and the queue row untouched. The failure is counted later by
				// processNextUpload.
				uploadInfo.setStatusCode(error.getErrorCode());
				uploadInfo.setComplete(true);
				String statusCodeString = error.getErrorMessage();
				switch(error.getErrorCode()) {
				case 21:
					statusCodeString = context.getString(R.string.profile_deleted);
					break;
				case 500:
					if(ConnectivityTask.eyefiCardConnected(EyeFiAndroid.mContext) == 1) {
						statusCodeString = context.getString(R.string.upload_paused_directmode);
					} else {
						statusCodeString = context.getString(R.string.upload_paused_willretry);
					}
					break;
				}
				broadcastUploadInfo(rwq, statusCodeString);
				broadcastStatus(5);
			}
			return uploadResponse;
		}

		/**
		 * Runs one job of any type with the API service that fits it and returns the outcome.
		 * Types 0, 1 and 2 upload media, 3 geotags from a card event log, and 4 reverse-geocodes
		 * coordinates.
		 */
		private EyeFiUploadResponse uploadItem(Upload upload) {
			EyeFiUploadResponse uploadResponse;
			IEyeFiService apiService;
			int uploadType = upload.getUploadType();

			// Types other than 0, 3 and 4 use a service with user credentials. It is cloned once
			// and reused until its credential is gone.
			if(uploadType != 0 && uploadType != 3 && uploadType != 4) {
				String msg = "Retrieving user-based auth service for new upload " + upload.getUploadType();
				if(userService == null || userService.getCurrentCredential() == null) {
					userService = app.getApiService().cloneNewApiService(true);
				}
				apiService = userService;
			} else {
				// Types 0, 3 and 4 use a per-MAC service cached in servicesByMac. A service
				// missing its credential, auth id or key is replaced by a fresh clone carrying the
				// device's downsync key. The device's upload key is also copied onto the job as
				// its upsync key.
				if(servicesByMac == null) {
					servicesByMac = new HashMap<String, IEyeFiService>();
				}
				IEyeFiService macService = servicesByMac.get(upload.getMac());
				if(macService == null || macService.getCurrentCredential() == null
						|| macService.getCurrentCredential().getAuthId() == null
						|| macService.getCurrentCredential().getAuthKey() == null) {
					IEyeFiService newService = app.getApiService().cloneNewApiService(false);
					Device device = deviceDao.getDevice(upload.getMac());
					if(device != null) {
						upload.setUpsyncKey(device.getUploadKey());
						newService.addCredential(new EyeFiDeviceCredential(upload.getMac(), device.getDownsyncKey()), true);
					}
					servicesByMac.put(upload.getMac(), newService);
				}
				apiService = servicesByMac.get(upload.getMac());
			}

			if(uploadType != 3 && uploadType != 4) {
				ServerUpload rwq = (ServerUpload) upload;
				if(rwq.getMac() != null && !rwq.getMac().equals("")) {
					Log.i(TAG, "Uploading"+describeUpload(rwq));
					boolean isUpsync = rwq.getUploadType() == 0;
					int flags = rwq.getFlags() & 0xe;
					boolean sendToOnline = (flags & 2) != 0;
					boolean sendToDesktop = (flags & 4) != 0;
					boolean sendToVault = (flags & 8) != 0;
					String peer = peerLocator.getPeer(rwq.getMac());
					// The desktop route is taken only for a job flagged desktop and not online
					// whose MAC has a known peer. For example, flags 4 with a peer goes to the
					// desktop, while flags 6 uses the server even with a peer present.
					if(!sendToDesktop || sendToOnline || peer == null) {
						// look for the desktop peer while this one goes to the server
						if(!sendToOnline && sendToDesktop && peer == null) {
							peerLocator.startLocator(rwq.getMac());
						}
						handledError = null;
						uploadResponse = uploadFile(rwq, apiService, isUpsync);
						// Errors that happened before handleUploadError ran, such as a failed
						// query or scale, are reported here so each failure is broadcast once.
						if(uploadResponse.hasError() && handledError == null) {
							handleUploadError(uploadResponse.getError(),
									"Error Querying the upload "+uploadResponse.getError().getErrorCode()+" msg: "
									+uploadResponse.getError().getErrorMessage(), rwq);
						}
					} else {
						uploadResponse = uploadToDesktop(rwq, peer);
					}
				} else {
					Log.e(TAG, "Skipping"+describeUpload(rwq)+" as no mac available ");
					Log.i(TAG, "getMacAddressOfAndroidDevice "+EyeFiAndroidUtils.getMacAddressOfAndroidDevice(context));
					uploadResponse = new EyeFiUploadResponse();
					uploadResponse.setError(new EyeFiApiError(EyeFiApiConstants.EYEFI_NO_DEVICE_MAC, "No mac address available"));
					handleUploadError(uploadResponse.getError(), "No mac address available", rwq);
				}
			} else if(uploadType == 4) {
				// reverse geocode the location of the photo into city and state
				uploadResponse = new EyeFiUploadResponse();
				try {
					// keep the geocoder lookups apart
					if(System.currentTimeMillis() < lastReverseGeo) {
						Thread.sleep(2500);
					}
				} catch (InterruptedException e) {
				}
				EyeFiApiError error = new EyeFiApiError();
				Geocoder geocoder = new Geocoder(EyeFiAndroid.mContext, Locale.getDefault());
				try {
					String latitude = ((ServerUpload) upload).getLatitude();
					String longitude = ((ServerUpload) upload).getLongitude();
					// Only jobs with both coordinates and a media-store file id are looked up. Any
					// other type 4 job completes with no lookup.
					if(latitude != null && longitude != null && upload.getFileId() != -1) {
						List<Address> addresses = geocoder.getFromLocation(Double.parseDouble(latitude), Double.parseDouble(longitude), 1);
						if(addresses != null && addresses.size() > 0) {
							Address address = addresses.get(0);
							String locality = address.getLocality();
							String adminArea = address.getAdminArea();
							// City and state are set on the job only when a locality was found.
							// The database row is updated either way, with whatever the first
							// address holds.
							if(locality != null) {
								upload.setCity(locality);
								upload.setState(adminArea);
							}
							String msg = "Locality: "+address.getLocality()+"\n  feature: "+address.getFeatureName()
									+"\n  adminArea: "+address.getAdminArea();
							msg = "Updating city/state @ row "+((ServerUpload) upload).getEncodedFileId();
							IServerUploadDao dao = new SqlServerUploadDao();
							dao.initialize(EyeFiAndroid.mContext);
							dao.updateCityState(((ServerUpload) upload).getEncodedFileId(), locality, adminArea);
							dao.close();
						}
					}
				} catch (IllegalArgumentException e) {
				} catch (IOException e) {
					String msg = "Geo lookup exception: "+e.getMessage();
					error.setErrorCode(-1);
					uploadResponse.setError(error);
					return uploadResponse;
				} finally {
					lastReverseGeo = System.currentTimeMillis() + 2500;
				}
				upload.setComplete(true);
			} else {
				// look up the location from the event log and geotag the media
				uploadResponse = new EyeFiUploadResponse();
				EyeFiApiError error = new EyeFiApiError();
				String eventLogPath = upload.getEventLogPath();
				// A missing event log path (-2) or an unreadable log (-1) fails the job. Neither
				// code is 500 or 404, so processNextUpload deletes the geo row.
				if(eventLogPath == null) {
					Log.i(TAG, "event log error");
					error.setErrorCode(-2);
					uploadResponse.setError(error);
					return uploadResponse;
				}
				File eventLog = new File(eventLogPath);
				if(!eventLog.canRead()) {
					Log.e(TAG, "Error trying to read event log");
					error.setErrorCode(-1);
					uploadResponse.setError(error);
					return uploadResponse;
				}
				IGeoService geoService = apiService.getGeoService();
				EyeFiGeoResponse geoResponse = geoService.getGeo(upload.getMac(), readFileBytes(eventLog), upload.getFileName());
				if(!geoResponse.hasError()) {
					upload.setComplete(true);
					Location location = new Location("Eye-Fi Server Geolocation");
					MediaManager mediaManager = EyeFiAndroid.getMediaManager();
					location.setLongitude(geoResponse.getLongitude());
					location.setLatitude(geoResponse.getLatitude());
					MediaItem item;
					// Files outside the media store are addressed by their alternate path. Others
					// are loaded from the media manager, which may return null and skip tagging.
					if(upload.getFileId() == -1 && ((ServerUpload) upload).getAltFilePath() != null) {
						item = new MediaItem();
						item.path = ((ServerUpload) upload).getAltFilePath();
						item.providerType = (short) upload.getProviderType();
					} else {
						item = mediaManager.loadMediaInfo(upload.getFileId(), upload.getProviderType());
					}
					if(item != null) {
						File mediaFile = new File(item.path);
						long lastModified = mediaFile.lastModified();
						// EXIF location is written only to files whose path gives mime type 1. The
						// file's earlier modification time is put back afterwards.
						if(EyeFiMediaInfo.getEncodedMimeTypeFromPath(item.path) == 1
								&& ExifUtils.setGeoLocation(item.path, location)) {
							// keep the original modification time after writing the exif data
							try {
								mediaFile.setLastModified(lastModified);
							} catch (SecurityException e) {
								Log.e(TAG, "Security exception for file "+item.path);
							} catch (IllegalArgumentException e) {
								Log.e(TAG, "IllegalArgumentException for file "+item.path);
							}
							Log.i(TAG, "Geo tagged photo "+mediaFile.getName());
						}
						// The media store row is updated with the new coordinates only for
						// media-store files, using the image or video table chosen by provider
						// type 1.
						if(upload.getFileId() != -1 && !ExifUtils.updateMediaStorePostGeotagging(item.providerType == 1
								? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
								: MediaStore.Video.Media.EXTERNAL_CONTENT_URI, item,
								context.getContentResolver(), geoResponse.getLongitude(), geoResponse.getLatitude())) {
							Log.e(TAG, "Failed to update "+item.path+" in media store");
						}
					}
					// The event log is deleted once the server has answered, even if tagging the
					// file failed.
					eventLog.delete();
				} else {
					uploadResponse.setError(geoResponse.getError());
				}
			}
			return uploadResponse;
		}

		/**
		 * Fills in the ServerUpload passed in and returns that same object, or null when the file
		 * is under 16384 bytes, a file path name has no usable extension dot, or its media store
		 * row is missing. A size of 0 or less is
		 * recomputed from the file on disk.
		 */
		private ServerUpload prepareUpload(ServerUpload rwq) {
			// Resolve the path, name, size and signature of the upload; null if the file can't be uploaded
			ServerUpload rwq_response = rwq;

			if( rwq.getFileId() == -1 && rwq.getAltFilePath() != null ){

				String filePath = rwq.getAltFilePath();
				// The file name is everything after the last path separator. A path with no
				// separator keeps its whole text.
				String fileName = filePath.substring((filePath.lastIndexOf(File.separator)+1), filePath.length());
				rwq_response.setPath(filePath);
				rwq_response.setFileName(fileName);
				if(rwq_response.getMac() == null) {
					rwq_response.setMac(EyeFiAndroidUtils.getMacAddressOfAndroidDevice(context));
				}

				Log.i(TAG,"file: "+fileName+", size: "+rwq_response.getFileSize());

				File newFile = new File(filePath);
				// A missing size is recomputed from disk. Upsync jobs also count tar framing; for
				// example, 20000 bytes rounds to 20480 and becomes 512 + 20480 + 1024 = 22016.
				if(rwq_response.getFileSize() <= 0) {
					int length = (int) newFile.length();
					boolean isUpsync = rwq_response.getUploadType() == 0;
					if(isUpsync) {
						length += 511;
						length = (length & ~511);
						// 512 bytes (first block) + (length rounded up to nearest multiple of 512) + (end blocks of 512 bytes each)
						length = 512 + length + 1024;
					}
					rwq_response.setFileSize(length);
					Log.i(TAG,String.format("New recomputed file %s size: %s", isUpsync ? "(upsync)" : "" , length));

					if(length < 16384) {
						Log.e(TAG,"Invalid file length for "+fileName+" must be greater than 16kB");
						rwq_response = null;
						return rwq_response;
					}
				}
				if(rwq_response.getFileSize() < 16384) {
					Log.e(TAG,"Invalid file length for "+fileName+" must be greater than 16kB");
					rwq_response = null;
				} else {
					// The modification time is stored in seconds, which the signature and the
					// server query's date both use.
					rwq_response.setDateModified(newFile.lastModified()/1000);

					if(rwq_response.getSignature() == null) {
						// MD5 of the name cut two characters before the last dot, then
						// dateModified, then size. "IMG_0001.JPG" contributes "IMG_000". A name
						// whose last dot is at index 0, or with no dot, can't be signed this way.
						if(fileName.lastIndexOf(".") < 1) {
							Log.e(TAG,"No extension in file name "+fileName);
							return null;
						}
						rwq_response.setSignature(EyeFiDigestUtils.md5Hex(fileName.substring(0,(fileName.lastIndexOf(".")-1)) + rwq_response.getDateModified() + rwq_response.getFileSize()));
						uploadDao.setSignature(rwq_response.getFileId(), rwq_response.getProfileId(), rwq_response.getUploadType(), rwq_response.getSignature());
					}
					String msg = "findUpload: filename="+fileName+
							" size="+rwq_response.getFileSize()+"modified="+rwq_response.getDateModified()+
							" signature="+rwq_response.getSignature()+" fileId="+rwq_response.getFileId()+
							" uploadType="+rwq_response.getUploadType() +
							" priority="+rwq_response.getPriority();
					Log.i(TAG, msg);
				}

			} else { //filepath isn't set, get media info from media provider
				Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				if (rwq.isVideo()) {
					baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				}

				// Looks up the one media store row whose _ID matches the decoded file id, in the
				// image or video table.
				String selection = "_ID=" + MimeType.decodeFileId(rwq.getFileId());
				String[] projection = {
						MediaStore.Images.ImageColumns._ID,
						MediaStore.Images.ImageColumns.TITLE,
						MediaStore.Images.ImageColumns.DATA,
						MediaStore.Images.ImageColumns.DATE_ADDED,
						MediaStore.Images.ImageColumns.DATE_MODIFIED,
						MediaStore.Images.ImageColumns.DATE_TAKEN,
						MediaStore.Images.ImageColumns.SIZE
				};
				Cursor cursor = context.getContentResolver().query(baseUri, projection, selection, null, null);

				if (cursor != null && cursor.moveToFirst()) {
					String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
					String fileName = filePath.substring((filePath.lastIndexOf(File.separator)+1), filePath.length());
					rwq_response.setPath(filePath);
                    // The media store path becomes both the path and the alternate path of the
                    // job.
                    rwq_response.setAltFilePath(filePath);
                    rwq_response.setFileName(fileName);
					if(rwq_response.getMac() == null) {
						rwq_response.setMac(EyeFiAndroidUtils.getMacAddressOfAndroidDevice(context));
					}
					
					Log.i(TAG,"file: "+fileName+", size: "+rwq_response.getFileSize());
					// The size used is the file's length on disk, with tar framing for upsync jobs
					// as in the branch above.
					if(rwq.getFileSize() <= 0) {
						int length = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.SIZE));
						length = (int) new File(rwq_response.getPath()).length();
						boolean isUpsync = rwq_response.getUploadType() == 0;
						if(isUpsync) {
							length += 511;
							length = (length & ~511);
							// 512 bytes (first block) + (length rounded up to nearest multiple of 512) + (end blocks of 512 bytes each)
							length = 512 + length + 1024;
						}
						rwq_response.setFileSize(length);
						Log.i(TAG,String.format("New recomputed file %s size: %s", isUpsync ? "(upsync)" : "" , length));
					}
					if(rwq_response.getFileSize() < 16384) {
						Log.e(TAG,"Invalid file length for "+fileName+" must be greater than 16kB");
						rwq_response = null;
						cursor.close();
					} else {
						// Retrieve the file date modified from the file, if that is not present retrieve it from the photo's date taken or date added.
						long modified = new File(rwq_response.getPath()).lastModified();
						// A zero modification time falls back to date taken, then date added. Both
						// are cut to their first 10 characters, so a 13-digit millisecond value
						// keeps the 10 digits that count seconds.
						if(modified == 0) {
							String dateTaken = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN));
							if(dateTaken==null) {
								modified = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_ADDED)).substring(0, 10));
							} else {
								modified = Long.parseLong(dateTaken.substring(0, 10));
							}
							rwq_response.setDateModified(modified);
						} else {
							rwq_response.setDateModified(modified/1000);
						}
						if(rwq_response.getSignature() == null) {
							if(fileName.lastIndexOf(".") < 1) {
								Log.e(TAG,"No extension in file name "+fileName);
								cursor.close();
								return null;
							}
							rwq_response.setSignature(EyeFiDigestUtils.md5Hex(fileName.substring(0,(fileName.lastIndexOf(".")-1)) + rwq_response.getDateModified() + rwq_response.getFileSize()));
							uploadDao.setSignature(rwq_response.getFileId(), rwq_response.getProfileId(), rwq_response.getUploadType(), rwq_response.getSignature());
						}
						String msg = "findUpload: filename="+fileName+
								" size="+rwq_response.getFileSize()+"modified="+rwq_response.getDateModified()+
								" signature="+rwq_response.getSignature()+" fileId="+rwq_response.getFileId()+
								" uploadType="+rwq_response.getUploadType() +
								" priority="+rwq_response.getPriority();
						Log.i(TAG, msg);

						cursor.close();
					}
				} else {
					Log.e(TAG, "_ID(" + rwq_response.getFileId() + ") not found in media store");
					rwq_response = null;
					if(cursor != null) {
						cursor.close();
					}
				}
			}
			return rwq_response;
		}

		/**
		 * Returns the next job or null. It only looks when not paused, no card is connected and no
		 * card transfer is running. Desktop jobs come first while desktopUploadsPending is set;
		 * once none is left the flag is cleared, and a network job is taken only while the server
		 * is reachable.
		 */
		private Upload nextUpload() {
			// This local uploadInfo shadows the service-level broadcast record of the same name.
			Upload uploadInfo = null;

			if(uploadState == UploaderService.NOT_PAUSED && !ConnectivityTask.isEyefiCardConnected(context) && !ConnectivityTask.isCardTransferInProgress()) {
				Upload uploadDesktop = desktopUploadsPending ? uploadDao.getNextDesktopUpload(getExcludedNetworkTypes()) : null;
				if (uploadDesktop == null) {
					desktopUploadsPending = false;
					Upload uploadNet = uploadDao.getNextUpload(getExcludedNetworkTypes());
					if(ConnectivityTask.isServerAccessible()){ uploadInfo = uploadNet; }
				}else{
					uploadInfo = uploadDesktop;
				}
				// Finding nothing clears the shared pending flag; processNextUpload sets it again
				// after each job.
				if(uploadInfo == null){ EyeFiAndroid.xferStatus.upsync.pending = false; }
			}
			return uploadInfo;
		}

		/**
		 * Runs one job and returns whether the run should continue. false means the queue is
		 * empty, a job failed unrecoverably, no candidate was found, or the DAO is gone. An empty
		 * queue also ends the run through stopRequested.
		 */
		private boolean processNextUpload() {
			boolean keepInUploadLoop = true;

			Upload upload = nextUpload();
			if(upload != null) {
				// The first job of a run marks the upload as active, starts a fresh broadcast
				// record and sends status 8.
				if(!uploading) {
					EyeFiAndroid.xferStatus.upsync.active = true;
					uploadInfo = new RxUploadInfo();
					broadcastStatus(8);
				}
				uploading = true;

				if(upload.getUploadType() != 3 && upload.getUploadType() != 4) {
					upload = prepareUpload((ServerUpload) upload);
				} else {
					geoTagging = true;
				}
				if(uploadDao == null) {
					currentTask = null;
					return false;
				}
				// While preparation fails, the next job is fetched. Rows whose preparation fails,
				// or whose file is missing or empty, are deleted so the search moves on. Reaching
				// a geo job leaves upload null, so the run ends at the else below.
				if(upload == null) {
					while(true) {
						Upload temp = nextUpload();
						if(temp == null) {
							Log.i(TAG, "No pending uploads.");
							return false;
						} else if (temp.getUploadType() == 3 ||
								temp.getUploadType() == 4) {
							break;
						}
						ServerUpload rwqTmp = ((ServerUpload)temp);
						upload = prepareUpload(rwqTmp);
						String msg;
						if(upload == null) {
							msg = "File"+describeUpload(rwqTmp)+") not found in the MediaStore. " +
									"Removing this upload from the work queue.";
							Log.e(TAG, msg);
							uploadDao.deleteUploadByRow(rwqTmp.getRowId());
						} else {
							msg = "File"+describeUpload(rwqTmp)+")"+
									" next in line for upload "+upload.getSignature()+" "+upload.getFileName();
							Log.i(TAG,msg);
							// Check that the file exists and has at least some data.
							File file = new File(upload.getPath());
							boolean exists = file.exists();
							if(!exists || file.length() == 0) {
								msg = "File"+describeUpload(rwqTmp)+") "+
										(exists ? "too small "+file.length() : "not found") +
										" Removing this upload from the work queue.";
								Log.e(TAG, msg);
								uploadDao.deleteUploadByRow(rwqTmp.getRowId());
							} else {
								// Found an acceptable, live candidate upload.
								if(upload.getUploadType() != 0 && file.length() != upload.getFileSize()) {
									// The size on disk replaces the stored size; upsync tar sizes are kept.
									Log.i(TAG, "ERROR-MISMATCH sizes: Real file size == "+file.length()+", stored size= "+upload.getFileSize());
									upload.setFileSize((int) file.length());
								}
								break;
							}
						}
					}
				}
				if(upload != null) {
					EyeFiUploadResponse uploadResponse = uploadItem(upload);
					ServerUpload rwq = (ServerUpload) upload;

					// Once the uploader is off or a stop is requested, the outcome is not
					// recorded, so the row stays queued as it was.
					if(uploadState != PAUSED_OFF && !stopRequested) {
						if(uploadResponse.hasError()) {
							EyeFiApiError error = uploadResponse.getError();
							failedUploads++;
							// An unrecoverable error ends this run. For server uploads
							// handleUploadError has already removed the row.
							if(app.getApiService().isUnrecoverableError(error)) {
								Log.e(TAG, "Unrecoverable error: "+error.getErrorMessage()+" code "+error.getErrorCode());
								// unrecoverable error
								keepInUploadLoop = false;
							} else {
								// Retry counting differs by type: type 0 passes no profile, and
								// types 1 and 2 pass their profile.
								// Geo jobs are dropped unless the error is 500 or 404.
								switch(upload.getUploadType()) {
								case 0: {
									handleRetry(rwq.getRowId(), rwq.getEncodedFileId(), -1, error.getErrorCode());
								} break;
								case 1: {
									handleRetry(rwq.getRowId(), rwq.getEncodedFileId(), rwq.getProfileId(), error.getErrorCode());
								} break;
								case 2: {
									handleRetry(rwq.getRowId(), rwq.getEncodedFileId(), rwq.getProfileId(), error.getErrorCode());
								} break;
								case 3: {
									if(error.getErrorCode() != 500 && error.getErrorCode() != 404) {
										deleteGeoJob(rwq.getRowId(), rwq.getEncodedFileId());
									}
								} break;
								case 4: {
									if(error.getErrorCode() != 500 && error.getErrorCode() != 404) {
										deleteRevGeoJob(rwq.getRowId());
									}
								} break;
								default:
									break;
								}
							}
						} else {
							// A job that ended without error but incomplete, such as one stopped
							// mid-transfer by a pause, is left in the queue to resume in a later
							// run.
							if(upload.isComplete()){
								errorCount = 0;
								switch(upload.getUploadType()) {
								case 0: {
									finishUpload2(upload, -1);
								} break;
								case 1: {
									finishUpload2(upload, ((ServerUpload)upload).getProfileId());
								} break;
								case 2: {
									finishUpload2(upload, ((ServerUpload)upload).getProfileId());
								} break;
								case 3: {
									deleteGeoJob(rwq.getRowId(), rwq.getEncodedFileId());
								} break;
								case 4: {
									deleteRevGeoJob(rwq.getRowId());
								} break;
								default:
									break;
								}

								completedUploads++;
							}
						}
					}
				}
				else {
					Log.i(TAG, "No pending uploads.");
					return false;
				}
				if(keepInUploadLoop) {
					EyeFiAndroid.xferStatus.upsync.pending = true;
				}
			} else {
				EyeFiAndroid.xferStatus.upsync.active = false;
				geoTagging = false;
				// no more pending uploads
				stopRequested = true;
				if(completedUploads > 0) {
					completedUploads = 0;
					broadcastStatus(6);
				}
				uploading = false;
				keepInUploadLoop = false;
			}
			return keepInUploadLoop;
		}

		/**
		 * Opens the DAOs and, when storage is mounted and there is work, holds locks 0 and 1 (and
		 * 2 when the screen lock is enabled) for the whole loop. The locks and DAOs are released
		 * in finally blocks even if a job throws.
		 */
		@Override
		public final void run() {
			completedUploads = 0;
			pendingPath = null;
			uploadDao = new SqlServerUploadDao();
			uploadDao.initialize(context);

			deviceDao = new SqlDeviceDao();
			deviceDao.initialize(context);

			try {
				if(EyeFiAndroid.isSdcardMounted() && nextUpload() != null) {
					lockManager.acquireLock(0, uploaderLock);
					lockManager.acquireLock(1, uploaderLock);
					if(EyeFiAndroid.useScreenLock){
						lockManager.acquireLock(2, uploaderLock);
					}

					try {
						while(processNextUpload() && !stopRequested) {
						}
					} finally {
						lockManager.releaseLock(1, uploaderLock);
						lockManager.releaseLock(0, uploaderLock);
						lockManager.releaseLock(2, uploaderLock);
					}
				}

				// Short delay to allow the thread to shut down.
				finishHandler.postDelayed(finishRunnable, 1);
			} finally {
				uploadDao.close();
				deviceDao.close();
			}
		}
	}
	/**
	 * The application object, set by initialize, whose API service is cloned for uploads and
	 * decides which errors are unrecoverable.
	 */
	EyeFiAndroid app;
	private static final String TAG = "UploaderService";
	private int threadPriority  = 1;
	/**
	 * Static, so it is shared by every instance and read by getUploadState. The only writers are
	 * direct assignments and updateUploadState.
	 */
	private static int uploadState = NOT_PAUSED;
	private static boolean geoTagging = false;
	private EyeFiPeerLocator peerLocator;
	private EyeFiCardSender cardSender;

	private final boolean forceUpload = false;
	private final ITaskCallbacks taskCallbacks;
	private Context context;
	private String pendingPath;
	/**
	 * -1 makes the first periodic event start the uploader at once. Afterwards it is re-armed to
	 * 180000 or 600000, or to 29000 after certain errors, and counted down by the periodic event
	 * interval.
	 */
	private long periodicCountdown = -1;
	String cacheTtl;
	/**
	 * Non-null while an upload thread owns the run. It is set by startUpload and cleared by
	 * finishRunnable or the uncaught exception handler.
	 */
	private volatile UploaderThread currentTask;
	/**
	 * Set by requestStop and at the end of a run, and read by the upload loops and
	 * continueOrThrow. It is cleared only by finishRunnable.
	 */
	private volatile boolean stopRequested = false;
	private volatile boolean terminated = false;

	private int completedUploads = 0;
	private int failedUploads = 0;
	private MessageDigest md5Digest;
	/**
	 * Consecutive network-type errors. The third one pauses the uploader with PAUSED_ERROR.
	 */
	private int errorCount = 0;
	private ComponentLock uploaderLock;
	private LockManager lockManager;
	private boolean uploading = false;
	RxUploadInfo uploadInfo = new RxUploadInfo();
	private FileInputStream currentStream;
	private File currentFile;
	private FileChannel currentChannel;
	private boolean initialized = false;
	/**
	 * Set from the database by checkUploadToDesktop and cleared when nextUpload runs out of
	 * desktop jobs or the network leaves Wi-Fi.
	 */
	private boolean desktopUploadsPending = false;
	/**
	 * Earliest time of the next reverse-geocode lookup, kept 2500 ms after the last one.
	 */
	protected long lastReverseGeo = 0;

	private Map<String, IEyeFiService> servicesByMac = new HashMap<String, IEyeFiService>();
	private IEyeFiService userService = null;
	private String lastNetworkMac = null;
	private final Handler finishHandler;
	private final Runnable finishRunnable;
	private final Handler timeoutHandler;
	private final Runnable timeoutRunnable;
	private final Thread.UncaughtExceptionHandler uncaughtHandler;

	/**
	 * Handlers created with no looper argument are bound to the constructing thread's looper, so
	 * the finish and timeout runnables run on that thread, not on the upload thread.
	 */
	public UploaderService(ITaskCallbacks callbacks) {
		this.finishHandler = new Handler();
		finishRunnable = new Runnable() {
			public void run() {
				// Stop was requested but has completed
				stopRequested = false;
				currentTask = null;
			}
		};

		this.timeoutHandler = new Handler();
		// Fires when a chunk has made no progress for 4 minutes. Closing the active stream makes
		// the blocked upload call fail.
		this.timeoutRunnable = new Runnable() {
			public void run() {
				if (currentTask != null) {
					Log.i(TAG, "Uploader task timeout - interrupting");
					currentTask.cancel();
				}
			}
		};
		// Logs an exception that escaped the upload thread, reports it to the analytics library,
		// and clears currentTask so a later startUpload can start a new thread. stopRequested is
		// left as it was.
		this.uncaughtHandler = new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable ex) {
				String msg = "genExceptionHandler";
				String threadName="";

				if(ex.getMessage()!=null) {
					msg += ", " + ex.getMessage();
				}

				if(thread.getName()!=null) {
					threadName = thread.getName();
				}
				msg += " " + threadName + "[" + thread.getId() + "]";

				Log.i(TAG, "Uncaught exception[" + thread.getId() + threadName + "]: " + msg);
				ex.printStackTrace();

				//Send an error to flurry
				FlurryAgent.onError("UploaderTaskError", msg, "Upload");


				currentTask = null;
			}
		};
		taskCallbacks = callbacks;
	}

	@Override
	public String getTaskName() {
		return "UploaderService";
	}

	public static int getUploadState() { return uploadState; }

	/**
	 * Polled by upload streams. Any pause or a stop request returns false, which tells the stream
	 * to stop.
	 */
	@Override
	public boolean continueOrThrow() {
		return uploadState == NOT_PAUSED && !stopRequested;
	}

	public static boolean isGeoTagging() {
		return geoTagging;
	}

	/**
	 * The default branch falls through into the break. PAUSED_OFF, PAUSED_USER and
	 * PAUSED_MEDIA_OFFLINE are therefore sticky here, and only direct assignments elsewhere leave
	 * them. For example, PAUSED_ERROR becomes NOT_PAUSED, while PAUSED_USER stays.
	 */
	private static void updateUploadState(int newState) {
		switch ( uploadState ) {
		default:
			uploadState = newState;
		case PAUSED_OFF:
		case PAUSED_USER:
		case PAUSED_MEDIA_OFFLINE:
			break;
		}
	}

	@Override
	public void processEvent(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("fi.bralanor.android.EYEFI_INITIATE_UPLOAD_SESSION".equals(action)) {
			startUpload();
		} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			if(info != null) {
				// Losing the connection or moving off Wi-Fi stops the desktop route: nextUpload
				// stops taking desktop jobs and the peer locator is told the network changed.
				if(!info.isConnected() ||
						info.isConnected() && info.getType() != ConnectivityManager.TYPE_WIFI){
					desktopUploadsPending = false;
					if (peerLocator != null) {
						peerLocator.networkEvent(false, info.getType());
					}
				}
			}
		} else if ("fi.bralanor.android.events.EyeFiServerStatus".equals(action)) {
			Bundle extras = intent.getExtras();
			boolean status = false;
			if (extras != null) {
				status = extras.getBoolean("fi.bralanor.android.EYEFI_CONNECTED");
				extras.getInt("fi.bralanor.android.EYEFI_CONNECT_TYPE");
			}
			// A global user pause overrides the server status, except that media offline is kept.
			if(EyeFiAndroid.getPauseAllUploads()){
				if(uploadState != PAUSED_MEDIA_OFFLINE) {
					uploadState = PAUSED_USER;
				}
			}
			else {
				if(status) {
					errorCount = 0;
					Log.i(TAG, "Resume uploading");
					updateUploadState(NOT_PAUSED);
					startUpload();
				} else {
					String msg = "Stop uploading: status: "+status+", enableService = "+!EyeFiAndroid.getPauseAllUploads();
					// Losing the server stops the run without cancelling the active stream, so the
					// current chunk may finish first.
					requestStop(false);
					lastNetworkMac = null;
					boolean directMode = false;
					if(extras != null) {
						directMode = extras.getBoolean("fi.bralanor.android.eyefiDirectMode");
					}
					updateUploadState(directMode ? PAUSED_CARD_CONNECTED : PAUSED_NO_NETWORK);
				}
			}
		} else if ("fi.bralanor.android.EYEFI_PAIRED_DEVICE".equals(action)) {
			// Only a MAC already cached gets its service marked valid and an upload attempt. A
			// null map is replaced with an empty one.
			String mac = (String)intent.getExtras().get("fi.bralanor.android.EYEFI_PAIRED_DEVICE_MAC");
			if(servicesByMac != null) {
				IEyeFiService service = servicesByMac.get(mac);
				if(service != null) {
					service.setValid(true);
					servicesByMac.put(mac, service);
					startUpload();
				}
			} else {
				servicesByMac = new HashMap<String, IEyeFiService>();
			}
		}  else if ("fi.bralanor.android.events.EyeFiMediaPeriodicEvent".equals(action)) {
			// Each periodic event subtracts its interval. At zero or below, an error pause is
			// cleared (to NOT_PAUSED when the server is reachable, otherwise PAUSED_NO_NETWORK
			// after a connectivity check), uploads are tried, and the countdown is re-armed.
			if(periodicCountdown > 0) { periodicCountdown -= EyeFiMediaService.EYEFI_MEDIA_PERIODIC_EVENT_INTERVAL; }
			if(periodicCountdown <= 0) {
				// Check for files to upload.
				// Restart the upload task as it may be shutting down...
				if(uploadState == PAUSED_ERROR) {
					errorCount = 0;
					if(ConnectivityTask.isServerAccessible()) {
						updateUploadState(NOT_PAUSED);
					} else {
						ConnectivityTask.requestConnectivityCheck(context);
						updateUploadState(PAUSED_NO_NETWORK);
					}
				}
				startUpload();
				periodicCountdown = EyeFiAndroid.x2_user ? 180000 : 600000;
			}
		} else if ("fi.bralanor.android.events.EyeFiPreferenceUpdate".equals(action)) {

			// A user pause cancels the active transfer. Otherwise, unless the uploader is off, the
			// state follows server reachability and uploads start when it is reachable.
			if ( EyeFiAndroid.getPauseAllUploads() ) {
				Log.i(TAG, "Stopping uploader service as the user has requested all services be stopped");
				requestStop(true);
				uploadState = PAUSED_USER;
			} else if (uploadState != PAUSED_OFF) {
				// try to start
				if(ConnectivityTask.isServerAccessible()) {
					uploadState = NOT_PAUSED;
					startUpload();
				}
				else uploadState = PAUSED_NO_NETWORK;
			}

		}
	}

	@Override
	public boolean initialize(Context ctx) {
		app = (EyeFiAndroid) ctx.getApplicationContext();
		context = ctx;
		uploading = false;
		terminated = false;
		try {
			md5Digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		lockManager = LockManager.getInstance();
		uploaderLock = lockManager.allocateLock("UploaderService");

		servicesByMac = new HashMap<String, IEyeFiService>();
		peerLocator = new EyeFiPeerLocator();
		cardSender = new EyeFiCardSender();
		peerLocator.initialize(ctx);

		initialized = true;
		return initialized;
	}

	@Override
	public void start() {
		taskCallbacks.addEvent(this, "fi.bralanor.android.EYEFI_INITIATE_UPLOAD_SESSION");
		taskCallbacks.addEvent(this, "fi.bralanor.android.events.EyeFiServerStatus");
		taskCallbacks.addEvent(this, "fi.bralanor.android.EYEFI_PAIRED_DEVICE");
		taskCallbacks.addEvent(this, "fi.bralanor.android.events.EyeFiMediaPeriodicEvent");
		taskCallbacks.addEvent(this, "fi.bralanor.android.events.EyeFiPreferenceUpdate");
		taskCallbacks.addEvent(this, ConnectivityManager.CONNECTIVITY_ACTION);

		if(EyeFiAndroid.getPauseAllUploads()) {
			Log.i(TAG, "All uploads are paused due to user preference setting.");
			uploadState = PAUSED_USER;
		} else if (ConnectivityTask.isServerAccessible()) { uploadState = NOT_PAUSED; }
		else { uploadState = PAUSED_NO_NETWORK; }
		context.sendBroadcast(new Intent("fi.bralanor.android.events.EyeFiDetectAutomaticUploads"));
	}

	@Override
	public void stop() {
		if(initialized) {
			uploadState = PAUSED_OFF;
			taskCallbacks.removeEvents(this);
			requestStop(true);
			servicesByMac.clear();
			userService = null;
		}
	}

	@Override
	public boolean doOneWorkItem() { return true; }

	@Override
	public boolean doWork() {
		startUpload();
		return true;
	}
	@Override
	public void terminate() {
		if(initialized) {
			Log.i(TAG, "UploaderTask terminated");
			broadcastStatus(1);
			stop();
			terminated = true;
			initialized = false;
		}
	}

	public final UploaderThread getCurrentlyExecutingTask() { return currentTask; }

	/**
	 * Checks for desktop jobs on the current Wi-Fi with a short-lived DAO and stores the answer in
	 * desktopUploadsPending, which nextUpload reads. It returns false and leaves the flag
	 * unchanged when not on Wi-Fi or a card is connected.
	 */
	public final boolean checkUploadToDesktop() {
		// Check that there are desktop uploads allowed on the current wifi network
		if(ConnectivityTask.isWifiConnected(context) && !ConnectivityTask.isEyefiCardConnected(context) ) {
			boolean desktopPendingOnNetwork = false;
			IServerUploadDao dao = new SqlServerUploadDao();
			dao.initialize(context);
			desktopPendingOnNetwork = dao.haveDesktopUploads(getExcludedNetworkTypes());
			dao.close();
			desktopUploadsPending = desktopPendingOnNetwork;
			return desktopPendingOnNetwork;
		}
		return false;
	}

	/**
	 * A thread starts when none is running and either the server is reachable while not paused, or
	 * desktop uploads wait on Wi-Fi without a user pause. The second case forces NOT_PAUSED.
	 */
	private void startUpload() {
		// Check the uploader service 1) is not already running and 2) check we have connectivity
		if(getCurrentlyExecutingTask() == null &&
				((uploadState == NOT_PAUSED && ConnectivityTask.isServerAccessible()) || (uploadState != PAUSED_USER && checkUploadToDesktop()))) {
			// Will be uploading to service
			uploadState = NOT_PAUSED;
			// A new thread is created per run; it takes the priority set by setPriority and the
			// shared uncaught handler.
			UploaderThread uploadTask = new UploaderThread();
			uploadTask.setPriority(threadPriority);
			uploadTask.setName("UploaderThread");
			uploadTask.setUncaughtExceptionHandler(uncaughtHandler);
			currentTask = uploadTask;
			uploadTask.start();
		} else {
			if(getCurrentlyExecutingTask() != null) {
				Log.i(TAG, "Upload task is busy");
			}else {
				// When idle and unable to start, the error count is reset and any non-sticky pause
				// is cleared, so the next attempt can start.
				errorCount = 0;
				updateUploadState(NOT_PAUSED);
			}
		}
	}

	/**
	 * Asks the running thread to stop and optionally closes its active stream. It then waits 20 ms
	 * on the caller's thread; it does not wait for the thread to end.
	 */
	private boolean requestStop(boolean cancelUploads) {
		boolean uploaderWasExecuting = false;
		if (currentTask != null) {
			stopRequested = true;
			if (cancelUploads) {
				currentTask.cancel();
			}
			// delay and check for completion
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {

			}
		}
		return uploaderWasExecuting;
	}

	/**
	 * Copies the job's progress and identity into the shared record and broadcasts it with code 4.
	 * A notify id is assigned the first time a record is broadcast.
	 */
	private void broadcastUploadInfo(ServerUpload upload, String statusCodeString) {
		if(uploadInfo.getNotifyId() == 0) {
			uploadInfo.setNotifyId(EyeFiAndroid.serverNotifyMgr.getNextRxUploadNotifyId());
		}

		uploadInfo.setStatusMessage(statusCodeString);
		uploadInfo.setPercent(upload.getPercent());
		uploadInfo.setFileName(upload.getFileName());
		uploadInfo.setPath(upload.getPath());
		uploadInfo.setFlags(upload.getFlags());
		uploadInfo.setProfileId(upload.getProfileId());
		uploadInfo.setPriority(upload.getPriority());
		uploadInfo.setUploadType(upload.getUploadType());

		Intent intent = new Intent("fi.bralanor.android.UPLOADER_SERVICE_STATUS");
		intent.putExtra("fi.bralanor.android.UPLOAD_INFO_ID", uploadInfo);
		intent.putExtra("fi.bralanor.android.STATUS_CODE_ID", 4);
		context.sendBroadcast(intent);
	}

	/**
	 * Broadcasts the shared record with a run-level status code. This class sends 1 on terminate,
	 * 5 when a job finishes or fails, 6 at the end of a run with completions, and 8 at the start
	 * of a run.
	 */
	private void broadcastStatus(int status) {
		if(uploadInfo.getNotifyId() == 0) {
			uploadInfo.setNotifyId(EyeFiAndroid.serverNotifyMgr.getNextRxUploadNotifyId());
		}

		Intent intent = new Intent("fi.bralanor.android.UPLOADER_SERVICE_STATUS");
		intent.putExtra("fi.bralanor.android.UPLOAD_INFO_ID", uploadInfo);
		intent.putExtra("fi.bralanor.android.STATUS_CODE_ID", status);
		context.sendBroadcast(intent);
	}

	/**
	 * Percent of num that outOf makes up. For example, calculatePercent(1000000, 524288) gives
	 * 52.4288.
	 */
	private static double calculatePercent(long num, long outOf){
		return (double) (100 * outOf) / num;
	}

	/**
	 * Sets the pause status code on the record and returns the user message for it. PAUSED_OFF has
	 * no message and returns null. PAUSED_NO_NETWORK uses -12 with a direct-mode message while a
	 * card is connected, and -16 otherwise.
	 */
	public String setStatus(RxUploadInfo uri, int pauseStatus) {
		String statusCodeString = null;

		switch(pauseStatus) {
		case PAUSED_USER:
			uri.setStatusCode(EyeFiApiConstants.EYEFI_UPLOADER_PAUSED_USERPREF);
			statusCodeString = context.getString(R.string.upload_paused_userpref);
			break;
		case PAUSED_NO_NETWORK:
			if(ConnectivityTask.eyefiCardConnected(EyeFiAndroid.mContext) == 1) {
				uri.setStatusCode(-12);
				statusCodeString = context.getString(R.string.upload_paused_directmode);
			} else {
				uri.setStatusCode(-16);
				statusCodeString = context.getString(R.string.upload_paused_nonetwork);
			}
			break;
		case PAUSED_ERROR:
			uri.setStatusCode(EyeFiApiConstants.EYEFI_UPLOADER_PAUSED_ERROR);
			statusCodeString = context.getString(R.string.upload_paused_willretry);
			break;
		case PAUSED_OFF:
			uri.setStatusCode(EyeFiApiConstants.EYEFI_UPLOADER_PAUSED_OFF);
			break;
		case PAUSED_MEDIA_OFFLINE:
			uri.setStatusCode(EyeFiApiConstants.EYEFI_UPLOADER_PAUSED_MEDIA_OFFLINE);
			statusCodeString = context.getString(R.string.upload_paused_unmounted);
			break;
		default:
			uri.setStatusCode(EyeFiApiConstants.EYEFI_UPLOADER_PAUSED_ERROR);
			statusCodeString = context.getString(R.string.upload_paused_willretry);
			break;
		}
		return statusCodeString;
	}

	public void startPeerLocator() {

	}
	
	/**
	 * Copies the stream to the output until end of input, then writes a CRLF and flushes. Every
	 * refreshRate ms it reports progress against the upload's file size, with server id 0.
	 */
	public void writeFile(OutputStream output, EyeFiBufferedInputStream input, ServerUpload upload, int refreshRate) throws IOException, ClosedChannelException {
		long timeOfLastUpdate = System.currentTimeMillis() + refreshRate;

		int totalWritten = 0;
		byte[] buf = new byte[4096];
		int written = 0;
		while (true) {
			try {
				// When more than 4096 bytes may still be read and under 4096 are buffered, load
				// refills the buffer. If the refill yields more than 4096, the buffered bytes are
				// written in one call; otherwise a 4096-byte read is copied.
				if( ( input.maxAvailable() > 4096) &&
						( input.available() < 4096 ? (int)input.load() : 4096 ) > 4096 ) {
					// write the buffered data straight to the output
					try {
						input.writeAvailable(output);
					} catch (IOException e) {
						// A failed bulk write is passed on to the caller without the trailing
						// CRLF.
						throw e;
					}
					continue;
				}
				written = input.read(buf);
			} catch (ClosedChannelException cce) {
				Log.e(TAG, "Channel closed");
				throw cce;
			} catch (IOException e) {
				Log.e(TAG, "Exception reading file");
				output.flush();
				throw e;
			}
			if ( written == -1 ) {
				break;
			}

			try {
				output.write(buf, 0, written);
			} catch(ClosedChannelException cce) {
				Log.e("EyeFiFileBody", "Channel closed");
				throw cce;
			}
			totalWritten+=written;
			if(timeOfLastUpdate < System.currentTimeMillis()) {
				timeOfLastUpdate = System.currentTimeMillis() + refreshRate;
				updateProgress(upload, 0l, (int)calculatePercent(upload.getFileSize(), totalWritten));
			}
		}

		output.write("\r\n".getBytes());
		try {
			output.flush();
		} catch(ClosedChannelException cce) {
			Log.e("EyeFiFileBody", "Channel closed");
			throw cce;
		}
	}

	/**
	 * Reads the whole stream as ISO-8859-1, which maps each byte to one character, so 1024-byte
	 * reads never split a character. On an I/O error the text read so far is returned.
	 */
	public String readResponse(InputStream inputStream) {
		byte[] buf = new byte[1024];
		StringBuilder sb = new StringBuilder();

		BufferedInputStream is = new BufferedInputStream(inputStream);

		int read;
		try {
			read = 0;
			while ((read = is.read(buf)) != -1) {
				sb.append(new String(buf, 0, read, "ISO-8859-1"));
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return sb.toString();
	}

	/**
	 * Writes a JPEG scaled to the share photo size into a unique file in app storage and points
	 * the job at it. It recomputes size, date and signature with the same formula as
	 * prepareUpload. It returns the new path, or null when there is no alternate path, scaling
	 * fails or the result is empty.
	 */
	public String scalePhoto(ServerUpload upload) {
		String newFilePath=null;

		if(upload.getAltFilePath() != null) {
			EyeFiStorage eyes = new EyeFiStorage(EyeFiAndroid.mContext);

			File newFile = new File(eyes.getUniqueFile(upload.getFileName()));
			String msg = "file is: "+upload.getAltFilePath()+", new file: "+newFile;
			String tempFile = ImageUtils.scaleJpeg(new File(upload.getAltFilePath()), newFile, upload.getSharePhotoSize());

			if(tempFile != null) {
				newFilePath = tempFile;
				String fileName = upload.getFileName();
				newFile = new File(newFilePath);
				if(newFile.length() == 0) {
					return null;
				}
				String len = " len= "+newFile.length();
				upload.setFileSize((int)newFile.length());
				upload.setDateModified(newFile.lastModified()/1000);
				upload.setSignature(EyeFiDigestUtils.md5Hex(fileName.substring(0,(fileName.lastIndexOf(".")-1)) + upload.getDateModified() + upload.getFileSize()));
				upload.setAltFilePath(newFilePath);
				upload.setPath(newFilePath);
			}
		}

		return newFilePath;
	}

	/**
	 * Reads the whole file into an array sized from its length, looping because one read may
	 * return fewer bytes. It stops early at end of file and returns null if the file cannot be
	 * opened or read.
	 */
	private static byte[] readFileBytes(File file)  {
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			// Create the byte array to hold the data
			byte[] bytes = new byte[(int) file.length()];

			// Read in the bytes
			int numRead;
			for (int offset = 0; offset < bytes.length; offset += numRead) {
				numRead = is.read(bytes, offset, bytes.length - offset);
				if (numRead < 0) {
					break;
				}
			}

			// Close the input stream and return bytes
			is.close();
			return bytes;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch(IOException ioe) {
			ioe.printStackTrace();
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}

		return null;
	}

	/**
	 * Marks the job in progress with the given percent and server file id, and copies its size
	 * into the shared record before broadcasting.
	 */
	private void updateProgress(ServerUpload upload, long fileId, int percent) {
		upload.setPercent(percent);
		upload.setInProgress(true);
		upload.setId(fileId);
		uploadInfo.setFileSize(upload.getFileSize());
		broadcastUploadInfo(upload, null);
	}

	/**
	 * When Wi-Fi only is enabled and a mobile network is connected, types 2 and 1 are passed to
	 * the DAO for exclusion. Otherwise the list is empty.
	 */
	private static List<Integer> getExcludedNetworkTypes() {
		List<Integer> types = new ArrayList<Integer>();
		if(EyeFiAndroid.getEnableWifiOnly() && ConnectivityTask.isConnectedMobileNetwork()) {
			Log.i(TAG, "Preventing automatic uploads due to user preferences: " + ConnectivityTask.connectedNetworkType());
			types.add(2);
			types.add(1);
		}
		return types;
	}

	@Override
	public boolean isStopped() { return uploadState > NOT_PAUSED; }

	@Override
	public boolean haveWork() { 
		boolean workExists = false;
		if(initialized && uploadState != PAUSED_USER) { 
			IServerUploadDao dao = new SqlServerUploadDao();
			dao.initialize(context);
			Upload uploadInfo = dao.getNextUpload(getExcludedNetworkTypes());
			dao.close();
			if(uploadInfo != null) {
				workExists = true;
			}
		}
		return workExists;
	}

	@Override
	public int getStatus() { return uploadState; }

	@Override
	public void setPriority(int priority) {
		threadPriority = priority;
	}

	@Override
	public boolean isWorking() {
		return uploading;
	}
}
