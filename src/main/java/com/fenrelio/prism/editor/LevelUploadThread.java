/*
 * Uploads a level on its own thread as a multipart POST of its uuid, name, author and serialised
 * data, then reports to the handler. Success sends message 1; any exception, including a non-200
 * status, sends message 2 carrying a result code in arg1.
 */
package com.fenrelio.prism.editor;

import android.os.Handler;
import android.os.Message;

import com.openfeint.internal.request.multipart.FilePart;
import com.openfeint.internal.request.multipart.MultipartHttpEntity;
import com.openfeint.internal.request.multipart.Part;
import com.openfeint.internal.request.multipart.StringPart;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

final class LevelUploadThread extends Thread {
	private Editor editor;
	private Handler handler;
	private LevelData levelData;
	
	public LevelUploadThread(final Editor editor, final Handler handler, final LevelData levelData) {
		this.editor = editor;
		this.handler = handler;
		this.levelData = levelData;
	}
    
	@Override
	public final void run() {
		InputStream is = null;
		HttpResponse response = null;
		HttpClient httpclient = new DefaultHttpClient();
		
	    try {
	    	try {
		        HttpPost httppost = new HttpPost("http://levelserver.example/levels.php?action=add");
		        
		        final ArrayList parts = new ArrayList();
		        String uuid = levelData.levelId.toString();
		        parts.add(new StringPart("uuid", uuid));
		        parts.add(new StringPart("name", levelData.title));
		        if (levelData.author != null) {
			        parts.add(new StringPart("author", levelData.author));
		        } else {
			        // A null author is sent as anonymous.
			        parts.add(new StringPart("author", "anonymous"));
		        }
		        // Building this part runs save at once, which may assign par and levelId on the
		        // level.
		        parts.add(new FilePart("level", new LevelPartSource("level.p3dl", levelData)));
		        
		        // Set the http entity
		        httppost.setEntity(new MultipartHttpEntity((Part[]) parts.toArray(new Part[parts.size()])));
		        response = httpclient.execute(httppost);

		    	// Any other status is turned into an exception so it takes the failure path.
		    	if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) {
		    		throw new IOException("Error occured");
		    	}
		    	
		    	is = response.getEntity().getContent();
		    	
		    	final BufferedReader br = new BufferedReader(new InputStreamReader(is));
		    	String s;
		    	// The body is read to the end and echoed to standard output.
		    	while ((s = br.readLine()) != null) {
		    		System.out.println(s);
		    	}
		    	
		    	handler.sendEmptyMessage(1);
	    	} catch (Exception e) {
	    		// Report the server's result code, or -1000 if there is none
	    		int code = -1000;
	    		if (response != null) {
	    			try {
	    				// A missing header or a non-numeric value throws here and is caught,
	    				// leaving -1000.
	    				code = Integer.parseInt(response.getLastHeader("X-result").getValue());
	    			} catch (Throwable t) {
	    				code = -1000;
	    			}
	    		}
	    		final Message msg = handler.obtainMessage();
	    		msg.what = 2;
	    		msg.arg1 = code;
	    		handler.sendMessage(msg);
	    	}
	    } finally {
	    	// Closes the stream and the client's connections on both success and failure.
	    	if (is != null) {
	    		try {
	    			is.close();
	    		} catch (IOException ioe) {
	    		}
	    	}
	    	httpclient.getConnectionManager().shutdown();
	    }
	}
}
