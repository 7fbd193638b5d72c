/*
 * Runs a background service that loads a playlist from a file, expands a loaded playlist with
 * tracks from resource arrays, and saves it, each request arriving as an intent that
 * onHandleIntent handles in turn. Each action records a PlaylistStatus both in a field and in
 * private shared preferences, so static helpers such as readStatus and isLoadingOrExpanding can
 * report progress from any context. Results go out as local broadcasts carrying the filename, the
 * playlist id or the status. The latest loaded or expanded playlist sits in a static field, so
 * EXPAND and SAVE work on whatever an earlier LOAD or EXPAND left there. A CANCEL intent is caught
 * in onStartCommand, before queueing, and flags the storage and builder in use.
 */
package com.pelnoren.suaraayamhutan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnoren.suaraayamhutan.Playlist.PlaylistBuilder;
import com.pelnoren.suaraayamhutan.Playlist.PlaylistStorage;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService it processes requests one at a time on a worker thread, while onStartCommand
 * and onDestroy run on the main thread; the volatile fields below are what those threads share.
 */
public class Audio257746_PlaylistManager extends IntentService {
   /**
    * Static, so it outlives any one service instance; written through setLoadedPlaylist after a
    * successful load or expand, and read by EXPAND and SAVE.
    */
   private static Playlist loadedPlaylist = null;
   private volatile PlaylistBuilder builder;
   /**
    * Set only by a CANCEL intent in onStartCommand and never reset, so later load and expand
    * requests on this instance end as cancelled.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;
   private volatile PlaylistStorage storage;
   /**
    * Holds the last value written by updateStatus; broadcastError and the PLAYLIST_NOT_LOADED
    * broadcast report it.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Audio257746_PlaylistManager() {
      super("Audio257746_PlaylistManager");
   }

   /**
    * Builds a LOAD request for the given file; the zero age limit makes loadPlaylist skip its
    * staleness check, whereas an intent without this extra gets the one-day default in
    * onHandleIntent.
    */
   static Intent createLoadIntent( final Context context , final String filename ) {
      final Intent intent = new Intent( "com.pelnoren.suaraayamhutan.Audio257746.PlaylistManager.action.LOAD" , null , context , Audio257746_PlaylistManager.class );
      intent.putExtra( "com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME" , filename );
      intent.putExtra( "com.pelnoren.suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS" , 0L ); // 0 means always load
      return intent;
   }

   /**
    * Returns the playlist read from filename, or null when the file is stale, missing, failed or
    * was cancelled; the reason is left in status rather than thrown. A fresh load also notifies
    * AudioService before returning.
    */
   private Playlist loadPlaylist( final String filename ,
                                  final long maxAgeMillisecs ) {
      PlaylistStatus tempStatus;
      // This local shadows the static field; the static copy is only set later, in onHandleIntent.
      Playlist loadedPlaylist = null;

      // Stored in the field so a CANCEL arriving on the main thread can mark this same storage
      // while it loads.
      storage = new PlaylistStorage();
      if( null != storage ) {
         try {
            // Taken before load so the age is measured against the moment loading began.
            final long now = System.currentTimeMillis();
            storage.load( this , filename );

            // Do not read if stopped
            if( !storage.hasFailed() && !storage.isCancelled() ) {

               // if not 0 then check age
               final long deltaMillisecs = now - storage.timestamp;
               // Example with the one-day default of 86,400,000 ms: a file stamped 25 hours before
               // now gives a delta of 90,000,000, over the limit, so status becomes STALE and null
               // is returned; a negative delta, meaning a stamp in the future, counts as stale
               // too.
               if( maxAgeMillisecs > 0 && ( deltaMillisecs < 0 || deltaMillisecs > maxAgeMillisecs ) ) {
                  updateStatus( PlaylistStatus.STALE );
               }
               else {
                  // Read now it is loaded
                  loadedPlaylist = storage.getPlaylist( this );
                  tempStatus = PlaylistStatus.FRESH;
                  updateStatus( tempStatus );

                  AudioService.onPlaylistLoaded( loadedPlaylist );
               }
            }
            else if( storage.hasFailed() ) {
               // A load that was cancelled but did not fail changes no status here, leaving
               // LOADING for onHandleIntent to replace.
               updateStatus( PlaylistStatus.ERROR_LOADING );
            }
         }
         catch( final FileNotFoundException fnx ) {
            // FileNotFoundException must be caught before its parent IOException, so a missing
            // file is told apart from a read error.
            tempStatus = PlaylistStatus.NOT_FOUND;
            updateStatus( tempStatus );
         }
         catch( final IOException iox ) {
            iox.printStackTrace();
            tempStatus = PlaylistStatus.ERROR_LOADING;
            updateStatus( tempStatus );
         }
      }
      return loadedPlaylist;
   }

   /**
    * Reads the status persisted by updateStatus, so callers outside the service can query it;
    * UNKNOWN when nothing is stored. valueOf throws if the stored text is not a PlaylistStatus
    * constant.
    */
   static PlaylistStatus readStatus( final ContextWrapper context ) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      final SharedPreferences prefs = context.getSharedPreferences( "com.pelnoren.suaraayamhutan.Audio257746.PlaylistManager" , Context.MODE_PRIVATE );
      if( null != prefs && prefs.contains( "STATUS" ) ) {
         status = PlaylistStatus.valueOf( prefs.getString( "STATUS" , PlaylistStatus.UNKNOWN.name() ) );
      }

      return status;
   }

   public static String getActionPrefix() {
      return "com.pelnoren.suaraayamhutan.Audio257746.PlaylistManager.";
   }

   static void setLoadedPlaylist( final Playlist playlist ) {
      loadedPlaylist = playlist;
   }

   /**
    * Null or empty inputs give ERROR_SAVING and an ERROR broadcast without touching storage;
    * otherwise status goes SAVING then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING on
    * an IOException.
    */
   private void savePlaylist( final Playlist playlist ,
                              final String filename ) {
      if( null == playlist || null == filename || "".equals( filename ) ) {
         updateStatus( PlaylistStatus.ERROR_SAVING );
         broadcastError( filename , null );
      }
      else {
         updateStatus( PlaylistStatus.SAVING );
         // Kept in the field so CANCEL and onDestroy can see it, though onDestroy leaves it alone
         // while status is SAVING.
         storage = new PlaylistStorage( playlist );
         if( null == storage ) {
            return;
         }

         try {
            storage.save( this , filename );
            updateStatus( PlaylistStatus.SAVED );
            final Intent responseIntent = new Intent();
            responseIntent.setAction( "com.pelnoren.suaraayamhutan.Audio257746.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            responseIntent.addCategory( Intent.CATEGORY_DEFAULT );
            responseIntent.putExtra( "com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME" , filename );
            broadcastManager.sendBroadcast( responseIntent );
         }
         catch( final IOException iox ) {
            iox.printStackTrace();
            updateStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename , null );
         }
      }
   }

   /**
    * Sets the field and persists the name with commit, which writes synchronously, so readStatus
    * sees the new value as soon as this returns.
    */
   private void updateStatus( final PlaylistStatus status ) {
      this.status = status;

      final SharedPreferences prefs = getSharedPreferences( "com.pelnoren.suaraayamhutan.Audio257746.PlaylistManager" , Context.MODE_PRIVATE );
      if( null != prefs ) {
         final SharedPreferences.Editor editor = prefs.edit();
         if( null != editor ) {
            editor.putString( "STATUS" , status.name() );
            editor.commit();
         }
      }
   }

   /**
    * Sends the ERROR broadcast with the current status; filename and playlist id are added only
    * when non-null, so receivers must allow for either being absent.
    */
   private void broadcastError( final String filename ,
                                final String playlistId ) {
      final Intent responseIntent = new Intent();
      responseIntent.setAction( "com.pelnoren.suaraayamhutan.Audio257746.PlaylistManager.broadcast.ERROR" );
      responseIntent.addCategory( Intent.CATEGORY_DEFAULT );
      responseIntent.putExtra( "com.pelnoren.suaraayamhutan.PlaylistManager.extra.STATUS" , status.name() );
      if( null != filename ) {
         responseIntent.putExtra( "com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME" , filename );
      }
      if( null != playlistId ) {
         responseIntent.putExtra( "com.pelnoren.suaraayamhutan.PlaylistManager.extra.PLAYLIST_ID" , playlistId );
      }
      broadcastManager.sendBroadcast( responseIntent );
   }

   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }

   /**
    * EXPANDING counts in both combined checks below, so an expansion reports true both to callers
    * testing for loading and to those testing for saving.
    */
   static boolean isExpanding( final ContextWrapper context ) {
      return readStatus( context ) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding( final ContextWrapper context ) {
      final PlaylistStatus status = readStatus( context );
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding( final ContextWrapper context ) {
      final PlaylistStatus status = readStatus( context );
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Must be set here, before any intent is handled, because every broadcast goes through it.
      broadcastManager = LocalBroadcastManager.getInstance( this );
   }

   @Override
   public void onDestroy() {
      // While status is SAVING the storage is not cancelled; the builder is cancelled whatever the
      // status.
      if( status != PlaylistStatus.SAVING ) {
         if( null != storage && ( storage.isLoading() || storage.isSaving() ) ) {
            storage.cancellation = PlaylistStorage.LoadCancellation.CANCELLED;
         }
      }

      if( null != builder && ( builder.isRunning() || builder.isPending() ) ) {
         builder.cancel();
      }

      super.onDestroy();
   }

   /**
    * Dispatches on the action: LOAD, EXPAND and SAVE do their work here on the worker thread;
    * CANCEL does nothing here because onStartCommand has already acted on it.
    */
   @Override
   protected void onHandleIntent( final Intent intent ) {
      if( null != intent ) {
         final String action = intent.getAction();
         if( "com.pelnoren.suaraayamhutan.Audio257746.PlaylistManager.action.LOAD".equals( action ) ) {
            updateStatus( PlaylistStatus.LOADING );
            final String filename = intent.getStringExtra( "com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME" );
            // Defaults to one day
            final long maxAgeMillisecs = intent.getLongExtra( "com.pelnoren.suaraayamhutan.PlaylistManager.extra.MAX_AGE_MILLISECS" , 86400000L );

            // Try to load from storage
            if( null == filename || "".equals( filename ) ) {
               updateStatus( PlaylistStatus.ERROR_LOADING );
               broadcastError( filename , null );
            }
            else {
               // If cancelled was set during the load, the cancellation branch wins even when a
               // playlist came back, so no PLAYLIST_LOADED is sent.
               final Playlist loadedPlaylist = loadPlaylist( filename , maxAgeMillisecs );

               // Don't send if stopped
               if( cancelled ) {
                  updateStatus( PlaylistStatus.CANCELLED_LOADING );
                  broadcastError( filename , null );
               }
               else if( ( null == storage || !storage.isCancelled() )
                        && ( null == builder || !builder.isCancelled() ) ) {

                  // Send to caller of loadPlaylist
                  if( null != loadedPlaylist ) {
                     if( null != loadedPlaylist ) {
                        final Intent responseIntent = new Intent();
                        responseIntent.setAction( "com.pelnoren.suaraayamhutan.Audio257746.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                        responseIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        // Stored statically before broadcasting, so receivers that call
                        // getLoadedPlaylist already find it.
                        setLoadedPlaylist( loadedPlaylist );
                        responseIntent.putExtra( "com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME" , filename );
                        responseIntent.putExtra( "com.pelnoren.suaraayamhutan.PlaylistManager.extra.PLAYLIST_ID" , loadedPlaylist.id );
                        broadcastManager.sendBroadcast( responseIntent );
                     }
                  }
                  else {
                     // Reached for a null result that was not cancelled; the status extra tells
                     // receivers why, such as STALE, NOT_FOUND or ERROR_LOADING.
                     final Intent responseIntent = new Intent();
                     responseIntent.setAction( "com.pelnoren.suaraayamhutan.Audio257746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                     responseIntent.addCategory( Intent.CATEGORY_DEFAULT );
                     responseIntent.putExtra( "com.pelnoren.suaraayamhutan.PlaylistManager.extra.STATUS" , status.name() );
                     responseIntent.putExtra( "com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME" , filename );
                     broadcastManager.sendBroadcast( responseIntent );
                  }
               }
               else {
                  updateStatus( PlaylistStatus.CANCELLED_LOADING );
                  broadcastError( filename , null );
               }
            }
         }
         else if( "com.pelnoren.suaraayamhutan.Audio257746.PlaylistManager.action.EXPAND".equals( action ) ) {
            updateStatus( PlaylistStatus.EXPANDING );

            // EXPAND needs an earlier LOAD or setLoadedPlaylist; with no static playlist it fails
            // with ERROR_EXPANDING and an ERROR broadcast carrying neither filename nor id.
            final Playlist unexpandedPlaylist = loadedPlaylist;
            if( null == unexpandedPlaylist ) {
               updateStatus( PlaylistStatus.ERROR_EXPANDING );
               broadcastError( null , null );
            }
            else {
               final String id = unexpandedPlaylist.id;
               Playlist expandedPlaylist = null;

               // Build playlist from resources
               final int filesResId = intent.getIntExtra( "com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILES_RES_ID" , 0 );
               final int titlesResId = intent.getIntExtra( "com.pelnoren.suaraayamhutan.PlaylistManager.extra.TITLES_RES_ID" , 0 );
               final int descriptionsResId = intent.getIntExtra( "com.pelnoren.suaraayamhutan.PlaylistManager.extra.DESCRIPTIONS_RES_ID" , 0 );
               final int trackTypesResId = intent.getIntExtra( "com.pelnoren.suaraayamhutan.PlaylistManager.extra.TRACK_TYPES_RES_ID" , 0 );
               final String filename = intent.getStringExtra( "com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME" );
               // Saving after expansion needs both the flag, which defaults to false, and a
               // filename that is not empty.
               final boolean saveAfterExpanding = !"".equals( filename )
                                                  && intent.getBooleanExtra( "com.pelnoren.suaraayamhutan.PlaylistManager.extra.SAVE_AFTER_EXPANDING" , false );

               // End if stopped
               if( cancelled ) {
                  updateStatus( PlaylistStatus.CANCELLED_EXPANDING );
                  broadcastError( null , unexpandedPlaylist.id );
                  return;
               }
               else if( null != unexpandedPlaylist ) {
                  final Resources resources = getResources();
                  if( null != resources ) {
                     // Stored in the field so CANCEL and onDestroy can reach the running builder.
                     builder = new PlaylistBuilder( unexpandedPlaylist.id ,
                                                    unexpandedPlaylist.name );
                     if( null != builder ) {
                        final String[] files = resources.getStringArray( filesResId );
                        final String[] titles = resources.getStringArray( titlesResId );
                        final String[] descriptions = resources.getStringArray( descriptionsResId );
                        final String[] trackTypes = resources.getStringArray( trackTypesResId );
                        // The builder keeps the playlist's id and name; the tracks come only from
                        // the resource arrays.
                        expandedPlaylist = builder
                              .addTracks( files , titles , descriptions , trackTypes )
                              .build();
                     }
                  }
               }

               // get status
               if( null != builder && builder.isCancelled() ) {
                  // A builder cancelled during the build takes precedence, so CANCELLED_EXPANDING
                  // is reported even if build returned a playlist.
                  updateStatus( PlaylistStatus.CANCELLED_EXPANDING );
                  broadcastError( null , id );
               }
               else if( null != expandedPlaylist ) {
                  updateStatus( PlaylistStatus.EXPANDED );
                  AudioService.onPlaylistExpanded( unexpandedPlaylist );

                  // Broadcast on successful expansion
                  if( null != expandedPlaylist ) {
                     final Intent responseIntent = new Intent();
                     responseIntent.setAction( "com.pelnoren.suaraayamhutan.Audio257746.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                     responseIntent.addCategory( Intent.CATEGORY_DEFAULT );
                     // The expanded playlist replaces the static one, so a later SAVE writes the
                     // expanded form.
                     setLoadedPlaylist( expandedPlaylist );
                     responseIntent.putExtra( "com.pelnoren.suaraayamhutan.PlaylistManager.extra.PLAYLIST_ID" , expandedPlaylist.id );
                     broadcastManager.sendBroadcast( responseIntent );
                  }

                  if( saveAfterExpanding ) {
                     // Runs after the EXPANDED broadcast, so status moves on from EXPANDED to
                     // SAVING and then to SAVED or ERROR_SAVING.
                     savePlaylist( expandedPlaylist , filename );
                  }
               }
               else {
                  updateStatus( PlaylistStatus.ERROR_EXPANDING );
                  broadcastError( null , id );
               }
            }
         }
         else if( "com.pelnoren.suaraayamhutan.Audio257746.PlaylistManager.action.SAVE".equals( action ) ) {
            // Saves the static playlist; when there is none, savePlaylist reports ERROR_SAVING.
            updateStatus( PlaylistStatus.SAVING );
            final String filename = intent.getStringExtra( "com.pelnoren.suaraayamhutan.PlaylistManager.extra.FILENAME" );
            savePlaylist( loadedPlaylist , filename );
         }
         else if( "com.pelnoren.suaraayamhutan.Audio257746.PlaylistManager.action.CANCEL".equals( action ) ) {
            // Cancellation is handled in onStartCommand
         }
      }
   }

   /**
    * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
    * is still busy with an earlier request; the CANCEL intent is still passed on and later reaches
    * onHandleIntent, where it is ignored.
    */
   @Override
   public int onStartCommand( final Intent intent ,
                              final int flags ,
                              final int startId ) {
      if( null != intent ) {
         final String action = intent.getAction();
         if( "com.pelnoren.suaraayamhutan.Audio257746.PlaylistManager.action.CANCEL".equals( action ) ) {
            cancelled = true;
            if( null != storage ) {
               storage.cancellation = PlaylistStorage.LoadCancellation.CANCELLED;
            }
            if( null != builder ) {
               builder.cancel();
            }
            // Stopping the service leads to onDestroy, which again cancels any storage or builder
            // still running.
            stopSelf();
         }
      }

      return super.onStartCommand( intent , flags , startId );
   }
}
