/*
 * Wraps a native DRM media player behind a Java API and carries the native layer's requests back
 * out to the network. The static block loads the native libraries and calls nativeClassInit before
 * any instance exists. Init then sets up GStreamer, copies the bundled certificates into the
 * external datastore directory and builds the error text table. Open calls nativeInit and passes
 * the datastore, the store file path and a license server address to nativeOpen, after which
 * Prepare, Play, Pause, Seek and Close forward to native code. The native side calls
 * nativeCallback for player events, nativeLicReqCallback to post license requests and
 * nativeIndexReqCallback to fetch byte ranges.
 */
package com.example.MediaPlayer;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.gstreamer.GStreamer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;

public class MediaPlayer {

	/**
	 * Called once from the static block after the libraries load; the boolean it returns is
	 * ignored there.
	 */
	private native static boolean nativeClassInit();
	/**
	 * Takes video, audio, subtitle and manifest descriptors, with null names and zero sizes for
	 * absent tracks, plus the license address, datastore directory and store file path that Open
	 * supplies.
	 */
	private native int nativeOpen(int open_mode, String videofile_name, String videofile_uri, String videofile_key, long videofile_size, 
			                      String audiofile_name, String audiofile_uri, String audiofile_key, long audiofile_size, 
			                      String srtfile_name, String srtfile_uri, String srtfile_key, long srtfile_size,
			                      String ismcfile_name, String LicUri, String Datastore, String HdsPath);
    private native void  nativeInit();
    private native int nativePrepare(Object surface);   
    private native int nativePlay();
    private native int nativePause();
    private native int nativeStop();
    private native int nativeUpdateSurface(Object surface);
    private native long  nativeGetDuration();
    private native long  nativeGetPosition();
    private native int nativeSeek(long pos);
    private native int nativeSeekDone();
    private native int nativeClose();
    private native String nativeGetContentId(String ismcFileUri);
    private native boolean nativeLicReqResp(String licBuffer, int size); 
    private native boolean nativeIndexReqResp(int status); 
    private native int nativeDeinit();
    
	private static final String LICURI_ASF = "http://license-asf.example/RightsManager.asmx";
	private static final String LICURI_ISMV = "http://license-ismv.example/RightsManager.asmx";
    /**
     * Set in Init to a directory under external storage; copyCerts and both Open overloads read
     * it, so Init must run first.
     */
    private static String DATASTORE;
    
    static {                		
		// The libraries load in this order before nativeClassInit is called; a missing library
		// throws UnsatisfiedLinkError when the class is first used.
		System.loadLibrary("gstreamer_android");        
		System.loadLibrary("PlayReadyEngine");
		System.loadLibrary("prdymediaplayer");
        System.loadLibrary("MediaPlayer");
        nativeClassInit();
    }

    private Context appContext;
    private MediaPlayerCallback appCBContext;
    private long native_custom_data;
    /**
     * Null until Init reaches createErrorMap; GetErrorDescription handles that case by returning
     * Unknown Error.
     */
    private SparseArray<String> errorHashMap;

    /**
     * Codes returned by the native calls and by nativeLicReqCallback: zero is success and every
     * failure is negative, and createErrorMap gives each one a message.
     */
    public static final int PRDY_MEDIA_SUCCESS = 0;    
    public static final int PRDY_MEDIA_ERROR_FAIL = -1;             ///< General Error
    public static final int PRDY_MEDIA_ERROR_INVALID_ARG = -2;      ///< Invalid Function Arguments
    public static final int PRDY_MEDIA_ERROR_INVALID_FILE = -3;     ///< Invalid File Content
    public static final int PRDY_MEDIA_ERROR_OUT_OF_MEMORY = -4;    ///< Out of memory
    public static final int PRDY_MEDIA_ERROR_NO_DATA = -5;          ///< Data does not exist
    public static final int PRDY_MEDIA_ERROR_DATA_COMPLETE = -6;    ///< Supplied data is already complete
    public static final int PRDY_MEDIA_ERROR_INVALID_LICENSE = -7;  ///< License is invalid   
    public static final int PRDY_MEDIA_ERROR_LICENSE_EXPIRED = -8;  ///< The License has already expired
    public static final int PRDY_MEDIA_ERROR_CONTENT_CORRUPT = -9;  ///< The content appears to be corrupt
    
    public static final int PRDY_MEDIA_ERROR_NETWORK = -10; ///< Network Errors
    public static final int PRDY_MEDIA_ERROR_FILE_NOT_FOUND = -11; ///< File was not found
    public static final int PRDY_MEDIA_ERROR_NOT_DRM = -12; 
    public static final int PRDY_MEDIA_ERROR_PLAYER_ERROR = -13;
    
    public static final int PRDY_MEDIA_ERROR_SEEK_BEYOND_DURATION = -14; ///< Trying to seek beyond file duration
    public static final int PRDY_MEDIA_ERROR_SEEK_FAILED          = -15; ///< Seek request failed
    public static final int PRDY_MEDIA_ERROR_DOWNLOAD_NOT_FINISHED = -20;
    /**
     * Values passed through Open as open_mode.
     */
    public static final int PRDY_MODE_COMPLETE = 0;
    public static final int PRDY_MODE_OFFLINE_PART = 1;
    public static final int PRDY_MODE_ONLINE_PART = 2;    
    
    /**
     * Message ids the native side passes to nativeCallback; the switch there compares against
     * them, so they must match the native values.
     */
    private static final int PRDY_MSG_INIT_DONE = 0;
    private static final int PRDY_MSG_PLAYING = 1;
    private static final int PRDY_MSG_PAUSED = 2;
    private static final int PRDY_MSG_EOS = 3;
    private static final int PRDY_MSG_ERROR = 4;
    private static final int PRDY_MSG_POS = 5;
    private static final int PRDY_MSG_PD_POS = 6;
    private static final int PRDY_MSG_SEEK_DONE = 7;
    private static final int PRDY_MSG_BUFFERING_STARTED = 8;    
    private static final int PRDY_MSG_BUFFERING_FINISHED = 9;
    private static final int PRDY_MSG_BUFFERING_PROGRESS = 10;    
    
    private static final int PRDY_MSG_UNDEFINED = -1;
    
    private static final String TAG = "MediaPlayer-J";
    /**
     * Chunk size for index range reads, also used as the output buffer size.
     */
    private static final int DOWNLOAD_BUFFER_SIZE =  65536;
    private static final int BYTE_IN_KB = 1024;
    
    
    /**
     * Milliseconds, applied to both the index download and the license connection.
     */
    private static final int CONNECT_TIMEOUT = 60000;
    private static final int READ_TIMEOUT = 60000;
    
    	
	// Interface which app must implement to get Callbacks from the MediaPlayer
	public interface MediaPlayerCallback {
    	/**
    	 * Each method runs inside nativeCallback, so on the thread the native layer uses to call
    	 * it; error receives the native message together with the info value.
    	 */
    	public void error(String err_msg, int info);    	
    	public void playing();
    	public void paused();
    	public void eos();
    	public void pos(int pos);
    	public void pd_pos(int pd_pos);
    	public void seekcomplete();    	
        public void init_done();
        public void buffering_started();
        public void buffering_finished();
        public void buffering_progress(int percent);
    }
    
    
 // This method is called from JNI. It should call the corresponding method on interface object
    private void nativeCallback(int msg_id, String err_msg, int info) {
        // info carries the position for POS and PD_POS, the percentage for BUFFERING_PROGRESS and
        // the code for ERROR; unknown ids, including PRDY_MSG_UNDEFINED, fall to default and make
        // no call. appCBContext is set only when Init succeeds.
        switch (msg_id) {
            case PRDY_MSG_INIT_DONE:
                appCBContext.init_done();
                break;
            case PRDY_MSG_PLAYING:
                appCBContext.playing();
                break;
            case PRDY_MSG_PAUSED:
                appCBContext.paused();
                break;
            case PRDY_MSG_POS:
                appCBContext.pos(info);
                break;
            case PRDY_MSG_PD_POS:
                appCBContext.pd_pos(info);
                break;
            case PRDY_MSG_ERROR:
                appCBContext.error(err_msg, info);
                break;
            case PRDY_MSG_EOS:
                appCBContext.eos();
                break;            
            case PRDY_MSG_SEEK_DONE:
                appCBContext.seekcomplete();
                break;
            case PRDY_MSG_BUFFERING_STARTED:
                appCBContext.buffering_started();
                break;                            
            case PRDY_MSG_BUFFERING_FINISHED:
                appCBContext.buffering_finished();
                break;                                           
            case PRDY_MSG_BUFFERING_PROGRESS:
                appCBContext.buffering_progress(info);
                break;

            default:
               break;
        }
    }
    
    // Downloads the requested byte range and appends it to the temporary file
    private void nativeIndexReqCallback(String indexUri, String tempDecFile, long start, long end)
    {
    		Log.d(TAG, "nativeIndexReqCallback  " + indexUri + " " + tempDecFile + " " + start + " " + end);
    		URL nurl = null;   	
    		// The Range header is inclusive at both ends, so start 0 and end 1023 asks for 1024
    		// bytes.
    		String byteRange = "bytes=" + start + "-" + end ;    	
    		BufferedInputStream input = null;
    		BufferedOutputStream output = null;
    		URLConnection conn =  null;
    		int downloadedSize = 0;    	
    		// 1 tells the native side the range was fetched, 0 that the download failed
    		int status = 1;
    		try 
    		{          
    			nurl = new URL(indexUri); 
    			conn = nurl.openConnection();
    			// Caching is turned off so each range request goes to the server.
    			conn.setRequestProperty("Range", byteRange); 
    			conn.setUseCaches(false);
    			conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);

    			// getInputStream opens the connection; connect and read timeouts arrive as
    			// IOException and set status to 0.
    			input = new BufferedInputStream(conn.getInputStream());
    				
    			int bytesRead = 0;    
    			byte buffer[] = new byte[ DOWNLOAD_BUFFER_SIZE];  
    
    			// The file is opened in append mode, so ranges accumulate in the order they are
    			// requested and existing content is kept.
    			File outFile = new File(tempDecFile);
    				
    			// read returns -1 at end of stream, which ends the loop; each chunk is appended
    			// and its stream closed before the next read, so the file holds every byte
    			// received even if a later read fails.
    			while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0)
    			{                                                             
        			output = new BufferedOutputStream(new FileOutputStream(outFile, true), DOWNLOAD_BUFFER_SIZE);          
    				output.write(buffer, 0, bytesRead);
        			downloadedSize += bytesRead ;      
    				output.close();                                
    			}           
    		} 
    		catch (IOException e)
    		{          
    			Log.e(TAG, "Download Failed due to IO Exception ");
    			e.printStackTrace();
    			status = 0;
    		} 
    		finally
    		{
    			// Closes whichever streams were opened; output has usually been closed already
    			// inside the loop.
    			try
    			{
    				if(output != null)
    				{
    					output.close();
    				}
    				if(input != null)
    				{
    					input.close();
    				}
    			} 
    			catch (IOException e1)
    			{
    				e1.printStackTrace();
    				Log.e(TAG, "Download Failed due to IO Exception");
    			}
    		}    	    	            	        
    		// Runs after the streams are closed, on both success and failure.
    		nativeIndexReqResp(status);
    }

    /**
     * Posts the license challenge to licUrl as a SOAP request and copies the response body into
     * response_holder, returning a status code to the native side. Only req.length() minus 24
     * characters are sent, and the fixed streaming length uses the same count so the two agree; a
     * request shorter than 24 characters gives a negative length, which throws and is reported as
     * PRDY_MEDIA_ERROR_FAIL.
     */
    private int nativeLicReqCallback(String licUrl, String req, ByteBuffer response_holder) {
        int resp_code = PRDY_MEDIA_SUCCESS;
        
        Log.d(TAG, "Got NativeLicReq:"+licUrl);
        Log.d(TAG, "Got Req:"+req);
        HttpURLConnection connection = null;
        try {                    

            URL url = new URL(licUrl);
            String str_length = Integer.toString(req.length() - 24);
            Log.d(TAG, "Request length:"+str_length);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type",
                    "text/xml; charset=utf-8");
            connection.setRequestProperty("Accept-Language", "en-GB");        
            connection.setRequestProperty("SOAPAction",
                    "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense");
            connection.setFixedLengthStreamingMode(req.length() - 24);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);

            //Request POST
            OutputStream outputStream = connection.getOutputStream();
            Log.d(TAG, "Got outputStream");
            outputStream.write(req.getBytes(), 0, req.length() - 24);
            Log.d(TAG, "Written request");

            //Reading.
            InputStream inputStream = connection.getInputStream();

            int templen;
            // Each chunk goes into response_holder at its current position, so the buffer needs
            // room for the whole response; a full buffer throws BufferOverflowException, which is
            // reported as PRDY_MEDIA_ERROR_FAIL.
            byte[] temp_array = new byte[10240];
            while ((templen = inputStream.read(temp_array, 0, 10240)) != -1) {
                response_holder.put(temp_array,0, templen);
            }
            Log.d(TAG, "Read response");
        } catch (java.net.MalformedURLException e) {
            resp_code = PRDY_MEDIA_ERROR_INVALID_ARG;
            e.printStackTrace();
        } catch (java.net.SocketTimeoutException t) {
        	resp_code = PRDY_MEDIA_ERROR_NETWORK;
        } catch (IOException e) {
            // An HTTP error status makes getInputStream throw; if a response code can still be
            // read, for example 500, the failure is reported as an invalid license instead of a
            // network error, while -1 means there was no valid HTTP reply.
            resp_code = PRDY_MEDIA_ERROR_NETWORK;
            try {
				int rspCode = connection.getResponseCode();
				Log.d(TAG, "Response Code:" + rspCode);
				if(rspCode != -1)
				{
					resp_code = PRDY_MEDIA_ERROR_INVALID_LICENSE;
				}
			} catch (IOException e1) {
				Log.d(TAG, "Couldn't get a response code. We probably were not able to connect to the server");
				
			}
        } catch (Exception e) {
            resp_code = PRDY_MEDIA_ERROR_FAIL;
            e.printStackTrace();
        }
        return resp_code;
    }

	 
    /**
     * Copies every file in the certs asset folder into the datastore directory, which is created
     * first. An IOException stops the copy at that file, leaves the files already copied in place,
     * and is only logged.
     */
    private static void copyCerts(Context context)
    {
    	AssetManager assetManager = context.getAssets();    	
    	File datastore = new File(DATASTORE);
    	datastore.mkdirs();
    	String[] files = null;  
    	 
        Log.d(TAG, "Copying Certs to "+DATASTORE);
        
        try 
        {
        	files = assetManager.list("certs");    
        	for (String filename : files) 
        	{
        		File certFile = new File(datastore, filename);        	
        		Log.d(TAG, "Copying file "+filename);
        		copyFile(assetManager, "certs/"+filename, certFile);
        	}
		} 
        catch (IOException e)
        {
			e.printStackTrace();
		} 
    }
    
    /**
     * Copies only when dstFile does not exist yet, so a file already in the datastore is never
     * replaced; data moves 1 KB per read.
     */
    private static void copyFile(AssetManager assetManager, String filename, File dstFile) throws IOException
    {
        InputStream in = null;
        OutputStream out = null;
        
        byte[] buffer = new byte[1024];
        	
        int read;
        
        if(!dstFile.exists())
        {
			in = assetManager.open(filename);
			out = new FileOutputStream(dstFile);                
			
			while((read = in.read(buffer)) != -1)
			{
			  out.write(buffer, 0, read);
			}
			in.close();
			in = null;
			out.flush();
			out.close();
			out = null; 
        }
     }   
    
    
    /**
     * Builds the table only once; later calls find it non-null and return.
     */
    private void createErrorMap()
    {
    	if(errorHashMap == null)
    	{
            errorHashMap = new SparseArray<String>();
    	
    		errorHashMap.put(PRDY_MEDIA_SUCCESS, "Operation Successful");
    		errorHashMap.put(PRDY_MEDIA_ERROR_FAIL, "Something went wrong");
    		errorHashMap.put(PRDY_MEDIA_ERROR_INVALID_ARG, "Invalid Arguments ");
    		errorHashMap.put(PRDY_MEDIA_ERROR_INVALID_FILE, "Invalid File");
    		errorHashMap.put(PRDY_MEDIA_ERROR_OUT_OF_MEMORY, "Out of Memory");
    		errorHashMap.put(PRDY_MEDIA_ERROR_NO_DATA,"No Data");
    		errorHashMap.put(PRDY_MEDIA_ERROR_DATA_COMPLETE, "Data Complete");
    		errorHashMap.put(PRDY_MEDIA_ERROR_INVALID_LICENSE, "License is Invalid");
    		errorHashMap.put(PRDY_MEDIA_ERROR_LICENSE_EXPIRED, "Acquired License has Expired");
    		errorHashMap.put(PRDY_MEDIA_ERROR_CONTENT_CORRUPT, "Checksum failure. Content appears to be corrupt");
    		errorHashMap.put(PRDY_MEDIA_ERROR_NETWORK, "Network operation error. Unable to access network or remote server is down");
    		errorHashMap.put(PRDY_MEDIA_ERROR_FILE_NOT_FOUND, "File was not found");
    		errorHashMap.put(PRDY_MEDIA_ERROR_NOT_DRM, "Content is not DRM protected");
    		errorHashMap.put(PRDY_MEDIA_ERROR_PLAYER_ERROR, "Error during media playback");
    		errorHashMap.put(PRDY_MEDIA_ERROR_SEEK_BEYOND_DURATION,"Trying to seek beyond file duration");
    		errorHashMap.put(PRDY_MEDIA_ERROR_SEEK_FAILED, "Seek request failed");
    		errorHashMap.put(PRDY_MEDIA_ERROR_DOWNLOAD_NOT_FINISHED, "Not enough data to play");    	
    	}
    }
    
    /**
     * Codes not in the table, such as -16, and any code asked for before Init builds the table
     * give Unknown Error.
     */
    public String GetErrorDescription(int errorCode)
    {
    	String retVal = null;
    	if(errorHashMap != null)
    	{
    		retVal = errorHashMap.get(errorCode);
    	}

    	if(retVal == null)
    		retVal = "Unknown Error";
    	
    	return retVal;
    }



	/**
	 * DATASTORE is set before anything else so that copyCerts can use it. If GStreamer setup or
	 * the copy throws, a toast shows the message and the method returns before setting the
	 * callback or building the error table, leaving both unset.
	 */
	public void Init(Context context, MediaPlayerCallback cBack) {    
    	DATASTORE = Environment.getExternalStorageDirectory() + "/TEST_Movies";    	
        appContext = context;
        try {
            GStreamer.init(appContext);
            copyCerts(appContext);
        } catch (Exception e) {
            Toast.makeText(appContext, e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        appCBContext = cBack;
        createErrorMap();
    }


    
    /**
     * Opens separate video, audio, subtitle and manifest inputs with the manifest license server;
     * nativeInit runs again on every open.
     */
    public int Open(int open_mode, String videofile_name, String videofile_uri, String videofile_key, long videofile_size, 
    		        String audiofile_name, String audiofile_uri, String audiofile_key, long audiofile_size, 
    		        String srtfile_name, String srtfile_uri, String srtfile_key, long srtfile_size,
    		        String ismcfile_name)
    {
    	String hdsPath = DATASTORE + "/store.hds";
        nativeInit();
        File storePath = appContext.getCacheDir();
        return nativeOpen(open_mode, videofile_name,videofile_uri, videofile_key, videofile_size, 
		        audiofile_name, audiofile_uri, audiofile_key, audiofile_size, 
		        srtfile_name, srtfile_uri, srtfile_key, srtfile_size,
		        ismcfile_name, LICURI_ISMV, DATASTORE, hdsPath);
    	
    }
    
    /**
     * Single-file form: the audio, subtitle and manifest arguments are passed as null with size 0,
     * and the other license server address is used.
     */
    public int Open(int open_mode, String videofile_name, String videofile_uri, String videofile_key, long videofile_size)
    {
    	String hdsPath = DATASTORE + "/store.hds";
        nativeInit();
        File storePath = appContext.getCacheDir();
        return nativeOpen(open_mode, videofile_name,videofile_uri, videofile_key, videofile_size, 
		        null, null, null, 0, 
		        null, null, null, 0,
		        null, LICURI_ASF, DATASTORE, hdsPath);
    	
    }


    /**
     * Passes the holder's current Surface to native code, so the holder must already have one.
     */
    public int Prepare(SurfaceHolder surfacehld) {
        return nativePrepare(surfacehld.getSurface());
    }
    
    public int Play() {
        return nativePlay();
    }
    
    public int Pause() {
        return nativePause();
    }
    
    public int Stop() {
        return nativeStop();
    }
    
    public int UpdateSurface(SurfaceHolder surfacehld){    	
        return nativeUpdateSurface(surfacehld.getSurface());
    }
    
    public long GetDuration(){
        return nativeGetDuration();
    }
    
    public long GetPosition(){
        return nativeGetPosition();
    }
    
    /**
     * Passes the target position unchanged; it uses the same unit as nativeGetPosition and
     * nativeGetDuration.
     */
    public int Seek(long pos){
        return nativeSeek(pos);
    }
    
    public int SeekDone(){
        return nativeSeekDone();
    }
    
    public int Close() {
        return nativeClose();
    }
    
    public String GetContentId(String istLicTrkUri) {
        return nativeGetContentId(istLicTrkUri);
    }
    
    public int Deinit() {
    	return nativeDeinit();
    }
    
    
}
