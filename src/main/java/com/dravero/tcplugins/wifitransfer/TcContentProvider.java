/*
 * Answers content URIs whose path is a filesystem path, reporting MIME types and file details and
 * opening files read-only. getType and query take the MIME type from Utilities.getMimeType;
 * getType also maps the .x-1wifilink suffix to its own type. openFile serves only .x-1wifilink
 * paths, and update, insert and delete change nothing.
 */
package com.dravero.tcplugins.wifitransfer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.android.tcplugins.FileSystem.Utilities;

import java.io.File;
import java.io.FileNotFoundException;

public class TcContentProvider extends ContentProvider
{
	  @Override
	  public String getType(Uri uri)
	  {
	    // A null URI, a null path or an empty path gives no type.
	    if (uri == null)
	      return null;
	    else
	    {
	      String path = uri.getPath();
	      if(path == null)
	        return null;
	      if(path.length() > 0)
	      {
	    	  // Checked before the general lookup so this suffix gets its own type.
	    	  if(path.endsWith(".x-1wifilink"))
	    		  return "application/x-1wifilink";
	    	  return Utilities.getMimeType(path);
	      }
	      else
	        return null;
	    }
	  }
	  @Override
	  public boolean onCreate()
	  {
	    // Nothing needs loading, so it reports success right away.
	    return true;
	  }

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
		{
			return 0;
		}
		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}
		@Override
		public int delete(Uri uri, String where, String[] whereArgs)
		{
			return 0;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
		{
			TcApplication app = TcApplication.getInstance();
			String path = uri.getPath();

			// Only .x-1wifilink paths open, always read-only whatever mode was asked for. Other
			// paths, or a missing application instance, throw FileNotFoundException.
			if((app != null) && (path.endsWith(".x-1wifilink")))
				return ParcelFileDescriptor.open(new File(path), toOpenFlags("r"));

			throw new FileNotFoundException();
		}

	  @Override
	  public Cursor query(Uri uri, String[] projection, String where,
	      String[] whereArgs, String sortOrder)
	  {
	    if (uri == null)
	      throw new RuntimeException("NULL uri");
	    
	    // With no projection the row has four columns: path, size, MIME type and display name.
	    if (projection == null || projection.length == 0)
	    	projection = new String[]{ MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DISPLAY_NAME };
	    	
	    MatrixCursor cursor = new MatrixCursor(projection);
	    // The cursor always holds exactly one row describing the URI's path.
	    MatrixCursor.RowBuilder builder = cursor.newRow();
	    
	    String path = uri.getPath();
  	    String mime = Utilities.getMimeType(path);
  	    
		for (String col : projection)
		{
			if(col.equals(MediaStore.MediaColumns.DATA))
				builder.add(path);
			else if(col.equals(MediaStore.MediaColumns.SIZE))
			{
				// A missing path or a directory gives a null size and switches mime to the
				// directory type. Only a MIME_TYPE column that comes after SIZE sees this switch,
				// as it does in the default projection.
				File file = new File(path);
				if(!file.exists() || !file.isFile())
				{
					builder.add(null);
					mime = "vnd.android.document/directory";
				}
				else
				{
					builder.add(file.length());
				}
			}
			else if(col.equals(MediaStore.MediaColumns.MIME_TYPE))
			{
				builder.add(mime);
			}
			else if(col.equals(MediaStore.MediaColumns.DISPLAY_NAME))
			{
				// The display name is the path segment after the last slash.
				builder.add(Utilities.lastPathPart(path, '/'));
			}
			else
				builder.add(null);
		}
		
	    return cursor;
	  }

	/**
	 * Maps a mode string to ParcelFileDescriptor flags: "r" read-only; "w" or "wt" write, create
	 * and truncate; "wa" append; "rw" read-write and create; "rwt" adds truncate. Any other
	 * string, including null, throws IllegalArgumentException.
	 */
	private static int toOpenFlags(String mode) {
		if ("r".equals(mode)) {
			return ParcelFileDescriptor.MODE_READ_ONLY;
		} else if ("w".equals(mode) || "wt".equals(mode)) {
			return ParcelFileDescriptor.MODE_WRITE_ONLY |
			ParcelFileDescriptor.MODE_CREATE |
			ParcelFileDescriptor.MODE_TRUNCATE;
		} else if ("wa".equals(mode)) {
			return ParcelFileDescriptor.MODE_WRITE_ONLY |
			ParcelFileDescriptor.MODE_CREATE |
			ParcelFileDescriptor.MODE_APPEND;
		} else if ("rw".equals(mode)) {
			return ParcelFileDescriptor.MODE_READ_WRITE |
			ParcelFileDescriptor.MODE_CREATE;
		} else if ("rwt".equals(mode)) {
			return ParcelFileDescriptor.MODE_READ_WRITE |
			ParcelFileDescriptor.MODE_CREATE |
			ParcelFileDescriptor.MODE_TRUNCATE;
		} else {
			throw new IllegalArgumentException("Invalid mode: " + mode);
		}
	}
}
