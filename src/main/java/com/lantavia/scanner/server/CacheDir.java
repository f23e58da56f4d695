/*
 * Manages temporary scan files in a "scan" folder under the app cache directory. The static part,
 * set up by initScanning, fixes the cache folder once and empties the scan folder. Each instance
 * owns two files, one per request kind. writeScanToCache appends JSON objects to them as a JSON
 * array, and closeScanCacheFile adds "]" and closes that file's writer. Example: writing A and
 * then B to FIRST_REQUEST and closing gives "[A,B]". initScanning must run before an instance
 * writes, because the folder is derived from the static cache directory.
 */
package com.lantavia.scanner.server;

import android.content.Context;

import com.bd.android.shared.BDUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONObject;

class CacheDir {
	
	private static File mCacheDir				= null;
	private static File mFileScanDirectory		= null;	
    private static final String TAG             = CacheDir.class.getSimpleName();
	
	static final int FIRST_REQUEST 			 	= 1;
	static final int SECOND_REQUEST 			= 2;
	
	private static final String mScanDirectory  = "scan";
	
	/**
	 * Stays true until the first entry goes into the current file, deciding between "[" and ",";
	 * createScanFiles resets both flags.
	 */
	private boolean mFirstRunRequest1		  	= true;
	private boolean mFirstRunRequest2		  	= true;
	
	private File mFileRequest1      			= null;
	private File mFileRequest2    				= null;

	private BufferedWriter mBufferRequest1		= null;
	private BufferedWriter mBufferRequest2		= null;
	
	
	/**
	 * Deletes this instance's old files first, so each call starts with two new, empty files.
	 * Returns false on IOException.
	 */
	private boolean createScanFiles(){
		try{
			initScanDirectory();
			deleteScanFiles();
			
			// createTempFile gives unique names that start with "scan" and, because the suffix is
			// null, end in ".tmp".
			mFileRequest1   = File.createTempFile(mScanDirectory, null, mFileScanDirectory);
			mFileRequest2   = File.createTempFile(mScanDirectory, null, mFileScanDirectory);
			
			mBufferRequest1		= new BufferedWriter (new FileWriter(mFileRequest1, true));	
			mBufferRequest2		= new BufferedWriter (new FileWriter(mFileRequest2, true));
	
			// a JSON (Request) file on each scan 
		    mFirstRunRequest1 	= true;
		    mFirstRunRequest2 	= true;
			
		    return true;
		}
		catch (IOException e) {
		    // Error while creating file
			return false;
		}
	}
	
	/**
	 * Empties the whole scan folder, including files belonging to other instances.
	 */
	private static synchronized void deleteAllScanFiles(){
		if (mCacheDir == null)
			return;

		File[] cacheFiles = mFileScanDirectory.listFiles();
		
		// nothing to delete
		if(cacheFiles == null)
			return;

		for (File file : cacheFiles) {
			if (file != null)
				file.delete();
		}				
	}
	
	private static void initScanDirectory(){
		String canonicalPath;

		try {
			canonicalPath = mCacheDir.getCanonicalPath();
		} 
		catch (IOException exception) {
			// If the canonical path cannot be resolved, the absolute path is used instead.
			canonicalPath = mCacheDir.getAbsolutePath();			
		}
		
		mFileScanDirectory = new File(canonicalPath + "//" + mScanDirectory);
		// The result is ignored, so a folder that already exists is fine.
		mFileScanDirectory.mkdirs();
	}

	/**
	 * Later calls keep the first context's cache directory but still recreate and empty the scan
	 * folder.
	 */
	public static synchronized void initScanning(Context mContext) {
		// declare the cache directory only once
		if(mCacheDir == null)
			mCacheDir = mContext.getCacheDir();
		
		initScanDirectory();
		deleteAllScanFiles();		
	}
	
	private static void closeWriter(BufferedWriter writer) {
		if (writer == null)
			return;
		try {
			writer.close();
		}
		catch (IOException e) {
			// Error in closing stream
		}
	}
	
	/**
	 * Closes both writers, ignoring errors, and drops the file references without deleting the
	 * files.
	 */
	private void setNullValues() {
		closeWriter(mBufferRequest1);
		closeWriter(mBufferRequest2);
		mBufferRequest1 = mBufferRequest2 = null;
		mFileRequest1 = mFileRequest2 = null;
	}
	
	public CacheDir() { /* Nothing */ }
	
	public synchronized boolean closeScanCacheFile(int scanRequest){

		// Before the first write there are no writers, so there is nothing to close.
		if(mBufferRequest1 == null || mBufferRequest2 == null)
			return false;
		
		// If either file has gone from disk, both writers are released and false is returned.
		if (!mFileRequest1.exists() || !mFileRequest2.exists()) {
			setNullValues();			
			return false;
		}			
		
		try {
			// Only the chosen writer is closed; the other stays open for more entries. An unknown
			// request only logs and still returns true.
			switch(scanRequest){

				case FIRST_REQUEST:
					mBufferRequest1.write("]");
	 				mBufferRequest1.close();
					break;
					
				case SECOND_REQUEST:
					mBufferRequest2.write("]");
					mBufferRequest2.close();
					break;

				default:
					BDUtils.logDebugError(TAG, "Oops... this option doesn't exist. Check the code.");
					break;
			}
		} 
		catch (IOException e2) {
			// Error in closing stream
			return false;
		}
		
		return true;
	}

	/**
	 * Deletes this instance's files, then closes and clears the writers, so the next write creates
	 * new files.
	 */
	public void deleteScanFiles(){		
		if(mFileRequest1 != null) {
            BDUtils.logDebugDebug(TAG, "LOG_GEO: AM STERS: " + mFileRequest1.getName());
			mFileRequest1.delete();
        }
		
		if(mFileRequest2!= null) {
            BDUtils.logDebugDebug(TAG, "LOG_GEO: AM STERS: " + mFileRequest2.getName());
			mFileRequest2.delete();
        }

        setNullValues();
	}

	public File getFileRequest1() {
		return mFileRequest1;
	}

	public File getFileRequest2() {
		return mFileRequest2;
	}
	
	/*
	 * param request can be FIRST_REQUEST || SECOND_REQUEST
	 */
	public synchronized boolean writeScanToCache(int request, JSONObject nextEntry){
		
		// Files are created lazily on the first write, and again after they have been released.
		if((mBufferRequest1 == null || mBufferRequest2 == null) && !createScanFiles() ) {
			return false;
		}
		
		if (!mFileRequest1.exists() || !mFileRequest2.exists()) {
			setNullValues();
			return false;
		}
		
		final String entryFormat = nextEntry.toString();

		try{		
			// The first entry of a file is prefixed with "[" and each later one with ",". A later
			// closeScanCacheFile then completes the array.
			switch(request){				
				case FIRST_REQUEST:
					// Scan request 1
					if(mFirstRunRequest1){					
						mBufferRequest1.write("["+entryFormat);
						mFirstRunRequest1 = false;
					}
					else{
						mBufferRequest1.write(","+entryFormat);						
					}
					
					break;
					
				case SECOND_REQUEST:
					
					// Scan request 2
					if(mFirstRunRequest2){
						mBufferRequest2.write("["+entryFormat);						
						mFirstRunRequest2 = false;
					}
					else{
						mBufferRequest2.write(","+entryFormat);					
					}
					
					break;

				default:
					BDUtils.logDebugDebug(TAG, "unknown request type, check the code.");
					break;		
			}
		}
		catch(IOException e2){
			// Error while writing in file
			return false;
		}
		
		return true;
	}
}
