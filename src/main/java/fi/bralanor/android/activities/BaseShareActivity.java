/*
 * Builds the list of media items that an Android share action hands to the app, and turns it into
 * a title-bar summary. SEND and SEND_MULTIPLE intents are read stream by stream. Each URI is
 * resolved through a media-store query or, failing that, as a plain file path. It is then checked
 * for duplicates and location and appended to the one lazily created list that the other methods
 * share. The list survives configuration changes as the retained non-configuration instance.
 * loadShareDetails chooses between an explicit extra, that retained copy, and a rebuild from the
 * launching intent.
 */
package fi.bralanor.android.activities;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.util.Log;

import fi.bralanor.android.R;
import fi.bralanor.android.domain.ShareDetails;
import fi.bralanor.android.utils.EyeFiMediaInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseShareActivity extends BaseActivity
{
    protected static final String EYEFI_SHARE_CHECKED_PROFILES = "fi.bralanor.android.EYEFI_SHARE_CHECKED_PROFILES";
    protected static final String EYEFI_SHARE_DETAILS_PARCEL = "fi.bralanor.android.SHARE_DETAILS_PARCEL";
    protected static final String EYEFI_ORIENTATION = "fi.bralanor.android.EYEFI_ORIENTATION";

    /**
     * Backing list for getShareDetails. It may be set to null, and the getter then replaces it
     * with a new empty list, so readers never see null.
     */
    private List<ShareDetails> shareDetails;

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Copies into a new list, so a later clearShareDetails (as in startUploadSession) does not
        // also empty the instance handed back after the configuration change.
        List<ShareDetails> data = new ArrayList<ShareDetails>();
        for( ShareDetails srd : getShareDetails() )
        {
            data.add( srd );
        }

        return data;
    }

    protected void readUrisFromIntent( Intent intent )
    {
        String action = intent.getAction();

        // ACTION_SENDTO passes this test but matches neither branch below, so it ends in the
        // log-only else.
        if( Intent.ACTION_SENDTO.equals( action ) || Intent.ACTION_SEND.equals( action )
                || Intent.ACTION_SEND_MULTIPLE.equals( action ) )
        {
            @SuppressWarnings( "unused" )
            boolean hasStream = intent.hasExtra( Intent.EXTRA_STREAM );

            // Each non-null URI in the stream list goes through addUpload separately, so
            // duplicates, missing files and rejected paths drop out one at a time.
            if( Intent.ACTION_SEND_MULTIPLE.equals( action ) && intent.hasExtra( Intent.EXTRA_STREAM ) )
            {
                // Handle multiple streams
                ArrayList<Parcelable> streams = intent.getParcelableArrayListExtra( Intent.EXTRA_STREAM );
                if( streams != null )
                {
                    for( Parcelable ipp : streams )
                    {
                        Uri stream = (Uri) ipp;
                        if( stream != null )
                        {
                            addUpload( stream );
                        }
                    }
                }
            }
            else if( Intent.ACTION_SEND.equals( action ) && intent.hasExtra( Intent.EXTRA_STREAM ) )
            {
                // Handle a single stream
                String contentType = intent.getType();
                // A single stream is taken only when the intent also declares a MIME type; without
                // one it is skipped with no log.
                Uri stream = intent.getParcelableExtra( Intent.EXTRA_STREAM );

                if( stream != null && contentType != null )
                {
                    addUpload( stream );
                }
            }
            else
            {
                Log.i( "BaseShareActivity", "No handler for intent: " + action.toString() );
            }
        }
    }

    protected String summarizeShare( List<ShareDetails> recds )
    {
        // Keys follow countMediaTypes, and RAW photos (key 4) are folded into the photo count. For
        // example, 2 JPEGs, 1 RAW and 1 video give nphotos 3 and nvideos 1, which selects the
        // mixed-media summary.
        Map<Integer, Integer> mediaCount = countMediaTypes( recds );
        int nphotos = mediaCount.get( 1 ) + mediaCount.get( 4 );
        int nvideos = mediaCount.get( 2 );
        String summary = null;

        String mediaStringPhoto = getString( nphotos == 1 ? R.string.photo : R.string.photos );
        String mediaStringVideo = getString( nvideos == 1 ? R.string.video : R.string.videos );

        // With nothing shared, both counts are 0, so the nvideos == 0 branch reports zero photos
        // using the plural photo string.
        if( nphotos > 0 && nvideos > 0 )
        {
            summary = getString( R.string.shareSummaryMultipleMedia, nphotos, mediaStringPhoto, nvideos, mediaStringVideo );
        }
        else if( nvideos == 0 )
        {
            summary = getString( R.string.shareSummary, nphotos, mediaStringPhoto );
        }
        else
        {
            summary = getString( R.string.shareSummary, nvideos, mediaStringVideo );
        }

        return summary;
    }

    @Override
    protected void onFailedAuthDueToNetworkConnectivity()
    {
        super.onFailedAuthDueToNetworkConnectivity();
        setContentView( R.layout.offline );
    }

    /**
     * Each item is counted once, in the first category that matches. The RAW test runs before the
     * photo test, so a RAW photo never lands in key 1. Items matching none of the three tests are
     * not counted. All three keys are put even when 0, which lets summarizeShare unbox them
     * without null checks.
     */
    protected Map<Integer, Integer> countMediaTypes( List<ShareDetails> recds )
    {
        Map<Integer, Integer> result = new HashMap<Integer, Integer>();
        int nphotos = 0;
        int nvideos = 0;
        int nraws = 0;

        for( ShareDetails srd : recds )
        {
            if( srd.isRAWPhoto() )
            {
                nraws++;
            }
            else if( srd.isPhoto() )
            {
                nphotos++;
            }
            else if( srd.isVideo() )
            {
                nvideos++;
            }
        }

        // Keys: 1 = photos, 2 = videos, 4 = RAW photos
        result.put( 1, nphotos );
        result.put( 2, nvideos );
        result.put( 4, nraws );

        return result;
    }

    protected List<ShareDetails> refreshShareList()
    {
        return loadShareDetails( null );
    }

    protected List<ShareDetails> refreshShareList( Intent i )
    {
        return loadShareDetails( i );
    }

    protected void setSummaryText()
    {
        getSupportActionBar().setTitle( summarizeShare( getShareDetails() ) );
    }

    protected void startUploadSession()
    {
        // The list is emptied before the service starts and before the broadcast goes out.
        clearShareDetails();

        startUploadService();

        Intent bcintent = new Intent( "fi.bralanor.android.EYEFI_INITIATE_UPLOAD_SESSION" );
        bcintent.setAction( "fi.bralanor.android.EYEFI_INITIATE_UPLOAD_SESSION" );
        sendBroadcast( bcintent );
    }

    protected void clearShareDetails()
    {
        if( getShareDetails() != null )
        {
            getShareDetails().clear();
        }
    }

    /**
     * Resolves the list in priority order: a non-empty extra on the given intent, then the
     * instance retained across a configuration change, then a rebuild from the activity's own
     * launching intent.
     */
    private ArrayList<ShareDetails> loadShareDetails( Intent intent )
    {
        ArrayList<ShareDetails> details = new ArrayList<ShareDetails>();

        // Explicitly passed
        if( intent != null )
        {
            details = intent.getParcelableArrayListExtra( EYEFI_SHARE_DETAILS_PARCEL );
        }

        // Not passed so we try the retained instance state
        if( details == null || details.size() == 0 )
        {
            Object currentDetails = getLastNonConfigurationInstance();

            if( currentDetails != null )
            {
                // A retained list is returned as is, even when empty; the rebuild below runs only
                // when nothing at all was retained.
                details = (ArrayList<ShareDetails>) currentDetails;
            }

            // Reached when nothing was retained and no non-empty extra was passed, with or
            // without an intent.
            if( currentDetails == null )
            {
                // Rebuild from the launching intent
                setShareDetails( null );

                // Because setShareDetails(null) just ran, readUrisFromIntent fills a fresh list
                // instead of appending to earlier entries.
                readUrisFromIntent( getIntent() );

                details = (ArrayList<ShareDetails>) getShareDetails();
            }
        }

        return details;
    }

    private void addUpload( Uri uri )
    {
        // createShareDetails returns null for duplicates, missing files, paths under the app's
        // data directory and media-store URIs without a row. Those are dropped before the
        // shareable check and are not logged here.
        ShareDetails recd = createShareDetails( uri );

        if( recd != null )
        {
            if( recd.isShareable() )
            {
                getShareDetails().add( recd );
            }
            else
            {
                Log.i( "BaseShareActivity", "Unable to add upload to shareList" + uri );
            }
        }
    }

    private ShareDetails createShareDetails( Uri uri )
    {
        ShareDetails srd = new ShareDetails();
        long fileId = -1;
        boolean direct = false;
        boolean video = false;
        Cursor cursor = null;
        String mimeType = null;

        String[] data = null;

        // The media kind is chosen only by whether the URI text contains "video"; everything else
        // is treated as an image.
        video = uri.toString().indexOf( "video" ) != -1;

        try
        {
            if( video )
            {
                data = new String[] { Video.Media.DISPLAY_NAME };
                mimeType = "video/unknown";

                cursor = managedQuery( uri, data, null, null, null );
            }
            else
            {
                data = new String[] { Images.Media.DISPLAY_NAME };
                mimeType = "image/jpeg";
                cursor = managedQuery( uri, data, null, null, null );
            }
        }
        catch( Throwable e )
        {
            // A failed query leaves cursor null, which sends the URI down the direct-path branch
            // below.
            Log.e( "BaseShareActivity", "Failed to query uri" + " (" + uri + ")" );
        }

        if( cursor == null || cursor.getCount() == 0 )
        {
            // File explorer path not known to media store library
            Log.i( "BaseShareActivity", "not in media store library so use direct path " + uri.getPath() );

            direct = true;
            File file = new File( uri.getPath() );

            Log.i( "BaseShareActivity", "not in media store library so use direct path "
                    + file.getAbsolutePath() );

            if( !file.exists() )
            {
                Log.e( "BaseShareActivity", "file does not exist: " + uri.getPath() );

                return null;
            }
        }

        if( !direct )
        {
            try
            {
                // parseId reads the trailing numeric segment. A non-numeric tail throws
                // NumberFormatException, and the URI then falls back to direct-path handling even
                // though the media store returned a row.
                fileId = ContentUris.parseId( uri );
                direct = false;
            }
            catch( NumberFormatException e )
            {
                String mesg = "Unable to parse uri, use path directly: " + uri.toString();
                direct = true;
            }
        }

        // Duplicate detection applies only to media-store items. Direct-path records all carry
        // fileId -1 and are not compared.
        if( !direct && !isFileIdNew( fileId ) )
        {
            // Not direct and id exist, ignore
            srd = null;
        }
        else if( direct )
        {
            String mesg = "Path only: " + uri.getPath();
            // Files inside the app's own data directory are refused, so the share flow cannot pick
            // up the app's private files.
            if( isInAppDataDir( uri.getPath() ) )
            {
                Log.e( "BaseShareActivity", "path not shareable: " + uri.getPath() );
                srd = null;
            }
            else
            {
                srd.setFileId( -1 );
                srd.setPath( uri.getPath() );
                srd.setFileName( new File( uri.getPath() ).getName() );
                srd.setAltFilePath( uri.getPath() );
                srd.setMimeType( EyeFiMediaInfo.encodeMimeType( mimeType ) );
            }
        }
        else
        {
            // If moveToFirst finds no row here, the record is dropped rather than built with empty
            // fields.
            if( cursor.moveToFirst() )
            {
                srd.setFileId( (long) fileId );
                srd.setPath( uri.getPath() );
                srd.setFileName( cursor.getString( 0 ) );
                srd.setMimeType( EyeFiMediaInfo.encodeMimeType( mimeType ) );
                String mesg = "fileID=" + fileId + ", path=" + uri.getPath() + ", fname=" + cursor.getString( 0 )
                        + ", mtype=" + EyeFiMediaInfo.encodeMimeType( mimeType );
            }
            else
            {
                srd = null;
            }
        }

        return srd;
    }

    private boolean isInAppDataDir( String path )
    {
        if( path == null )
        {
            return false;
        }

        try
        {
            // Comparing canonical paths keeps ".." segments and symbolic links from hiding a
            // location inside the data directory. The appended separator keeps a sibling directory
            // whose name merely starts with the same text from matching by prefix.
            String dataDir = new File( getApplicationInfo().dataDir ).getCanonicalPath();
            String canonical = new File( path ).getCanonicalPath();

            return canonical.equals( dataDir ) || canonical.startsWith( dataDir + File.separator );
        }
        catch( IOException e )
        {
            // If either path cannot be canonicalized, it is treated as inside the data directory,
            // so createShareDetails rejects it.
            return true;
        }
    }

    private boolean isFileIdNew( long fileId )
    {
        // Linear scan over the current list, so each check costs time in proportion to the items
        // already added.
        for( ShareDetails shareDetail : getShareDetails() )
        {
            if( shareDetail.getFileId() == fileId )
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Lazily creates the list, so callers can use the result without a null check even after
     * setShareDetails(null).
     */
    protected List<ShareDetails> getShareDetails()
    {
        if( shareDetails == null )
        {
            shareDetails = new ArrayList<ShareDetails>();
        }

        return shareDetails;
    }

    protected void setShareDetails( List<ShareDetails> shareDetails )
    {
        this.shareDetails = shareDetails;
    }
}
