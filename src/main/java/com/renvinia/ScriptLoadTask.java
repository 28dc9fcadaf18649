/*
 * Builds a script string by Base64-decoding several embedded chunks and joining them in order,
 * then stores it through Utils.saveScript with the context given at construction. The work runs in
 * doInBackground on a background thread; the pre- and post-execute hooks do nothing and the task
 * always yields null, so callers learn nothing of success or failure from the result.
 */
package com.renvinia;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;

import com.renvinia.utils.Utils;

import java.io.InputStream;

final class ScriptLoadTask extends AsyncTask{ 
	/**
	 * Kept for the life of the task and handed to Utils.saveScript; it is the only state
	 * loadScript reads.
	 */
	Context context;
	InputStream stream = null;
	
	public ScriptLoadTask(Context context) {
		this.context = context;
	}
	
	@Override
    protected void onPreExecute() {
    }

    @Override
    protected Object doInBackground(Object... params) {    	
    	// The result is always null, since loadScript returns nothing useful.
    	return loadScript();
    }

    @Override
    protected void onPostExecute(Object result) {    	
    }
    
    private String loadScript(){
    	// If any step in the try block throws, saveScript is skipped and the error is only
    	// printed.
    	String script = "";
    	
    	try {
    		// The chunks are joined in this fixed order; each is decoded on its own, so a chunk
    		// that fails to decode adds an empty string while the rest are still joined and saved
    		// without any error being raised.
    		script = decodeBase64("amF2YXNjcmlwdDpmdW5jdGlvbiB0b0Fic29sdXRlVXJsKHVybCl7aWYodXJsLnNlYXJjaCgvXlwv\nXC8vKSE9LTEpcmV0dXJuIHdpbmRvdy5sb2NhdGlvbi5wcm90b2NvbCt1cmw7\n")
					+ decodeBase64("aWYodXJsLnNlYXJjaCgvOlwvXC8vKSE9LTEpcmV0dXJuIHVybDtpZih1cmwuc2VhcmNoKC9eXC8v\nKSE9LTEpcmV0dXJuIHdpbmRvdy5sb2NhdGlvbi5vcmlnaW4rdXJsO3JldHVybiB3aW5kb3cubG9j\nYXRpb24uaHJlZi5tYXRjaCgvKC4qXC8pLylbMF0rdXJsfWZ1bmN0aW9uIGdldFNvdXJjZXMobWVk\naWFUYWcpe3ZhciBzb3VyY2VzPW1lZGlhVGFnLmdldEVsZW1lbnRzQnlUYWdOYW1lKCJzb3VyY2Ui\nKTt2YXIgc291cmNlVXJscz1bXTtpZihzb3VyY2VzLmxlbmd0aD09MCl7cmV0dXJuIG51bGx9Zm9y\nKHZhciBpPTA7aTxzb3VyY2VzLmxlbmd0aDsrK2kpe2lmKHNvdXJjZXNbaV0uaGFzQXR0cmlidXRl\nKCJzcmMiKSl7c291cmNlVXJscy5wdXNoKHRvQWJzb2x1dGVVcmwoc291cmNlc1tpXS5nZXRBdHRy\naWJ1dGUoInNyYyIpKSl9fXJldHVybiBzb3VyY2VVcmxzfWZ1bmN0aW9uIHByb2Nlc3NNZWRpYVRh\nZyhtZWRpYVRhZyxzcmNDYWxsQmFjayxzb3VyY2VzQ2FsbEJhY2spe2lmKCFtZWRpYVRhZyl7cmV0\ndXJufWlmKG1lZGlhVGFnLmhhc0F0dHJpYnV0ZSgic3JjIikpe3NyY0NhbGxCYWNrKHRvQWJzb2x1\ndGVVcmwobWVkaWFUYWcuZ2V0QXR0cmlidXRlKCJzcmMiKSkpO3JldHVybn12YXI=\n")
					+ decodeBase64("IHNvdXJjZVVybHM9Z2V0U291cmNlcyhtZWRpYVRhZyk7aWYoc291cmNlVXJscyl7c291cmNlc0Nh\nbGxCYWNrKEpTT04uc3RyaW5naWZ5KHNvdXJjZVVybHMpKTtyZXR1cm59fWZ1bmN0aW9uIGdldEZp\ncnN0UGxheWluZ01lZGlhVGFnKG1lZGlhVGFncyl7Zm9yKHZhciBpPTA7aTxtZWRpYVRhZ3MubGVu\nZ3RoOysraSl7aWYoIW1lZGlhVGFnc1tpXS5wYXVzZWQmJiFtZWRpYVRhZ3NbaV0uZW5kZWQpe3Jl\ndHVybiBtZWRpYVRhZ3NbaV19fXJldHVybiBudWxsfWZ1bmN0aW9uIG9uVmlkZW9TcmNJdGVyY2Vw\ndCh1cmwpe3dpbmRvdy5NeUphdmFzY3JpcHRJbnRlcmZhY2Uub25WaWRlb1NyY0l0ZXJjZXB0KHVy\nbCl9ZnVuY3Rpb24gb25WaWRlb1NvdXJjZXNJdGVyY2VwdCh1cmwpe3dpbmRvdy5NeUphdmFzY3Jp\ncHRJbnRlcmZhY2Uub25WaWRlb1NvdXJjZXNJdGVyY2VwdCh1cmwpfWZ1bmN0aW9uIG9uQXVkaW9T\ncmNJdGVyY2VwdCh1cmwpe3dpbmRvdy5NeUphdmFzY3JpcHRJbnRlcmZhY2Uub25BdWRpb1NyY0l0\nZXJjZXB0KHVybCl9ZnVuY3Rpb24gb25BdWRpb1NvdXJjZXNJdGVyY2VwdCh1cmwpe3dpbmRvdy5N\neUphdmFzY3JpcHRJbnRlcmZhY2Uub25BdWRpb1NvdXJjZXNJdGVyY2VwdCh1cmwpfWZ1bmN0aW9u\nIA==\n")
					+ decodeBase64("cHJvY2Vzc1ZpZGVvRXZlbnQoZXZlbnQpe2lmKGV2ZW50LnRhcmdldC5ub2RlTmFtZS50b1VwcGVy\nQ2FzZSgpPT09IlZJREVPIil7cHJvY2Vzc01lZGlhVGFnKGV2ZW50LnRhcmdldCxvblZpZGVvU3Jj\nSXRlcmNlcHQsb25WaWRlb1NvdXJjZXNJdGVyY2VwdCl9ZWxzZQ==\n")
					+ decodeBase64("IGlmKGV2ZW50LnRhcmdldC5jb250ZW50RG9jdW1lbnQmJmV2ZW50LnRhcmdldC5jb250ZW50RG9j\ndW1lbnQuZ2V0RWxlbWVudHNCeVRhZ05hbWUoJ1ZJREVPJykubGVuZ3RoPjApe3ZhciB2aWRlb1Rh\nZ3M9ZXZlbnQudGFyZ2V0LmNvbnRlbnREb2N1bWVudC5nZXRFbGVtZW50c0J5VGFnTmFtZSgnVklE\nRU8nKTtwcm9jZXNzTWVkaWFUYWcoZ2V0Rmlyc3RQbGF5aW5nTWVkaWFUYWcodmlkZW9UYWdzKSxv\nblZpZGVvU3JjSXRlcmNlcHQsb25WaWRlb1NvdXJjZXNJdGVyY2VwdCl9fWZ1bmN0aW9uIHByb2Nl\nc3NBdWRpb0V2ZW50KGV2ZW50KXtpZihldmVudC50YXJnZXQubm9kZU5hbWUudG9VcHBlckNhc2Uo\nKT09PSJBVURJTyIpe3Byb2Nlc3NNZWRpYVRhZyhldmVudC50YXJnZXQsb25BdWRpb1NyY0l0ZXJj\nZXB0LG9uQXVkaW9Tb3VyY2VzSXRlcmNlcHQpfWVsc2UgaWYoZXZlbnQudGFyZ2V0LmNvbnRlbnRE\nb2N1bWVudCYmZXZlbnQudGFyZ2V0LmNvbnRlbnREb2N1bWVudC5nZXRFbGVtZW50c0J5VGFnTmFt\nZSgnQVVESU8nKS5sZW5ndGg+MCl7dmFyIGF1ZGlvVGFncz1ldmVudC50YXJnZXQuY29udGVudERv\nY3VtZW50LmdldEVsZW1lbnRzQnlUYWdOYW1lKCdBVURJTycpO3Byb2Nlc3NNZWRpYVRhZyhnZXRG\naXJzdFBsYXlpbmdNZWRpYVRhZyhhdWRpb1RhZ3MpLG9uQXVkaW9TcmNJdGVyY2VwdCxvbkF1ZGlv\nU291cmNlc0l0ZXJjZXB0KX19ZG9jdW1lbnQuYWRkRXZlbnRMaXN0ZW5lcigicGxheSIscHJvY2Vz\nc1ZpZGVvRXZlbnQsdHJ1ZSk7ZG9jdW1lbnQuYWRkRXZlbnRMaXN0ZW5lcigicGxheSIscHJvY2Vz\nc0F1ZGlvRXZlbnQsdHJ1ZSk7\n");
    		// Reached only when all decoding and joining finished without throwing.
    		Utils.saveScript(context, script);    		
    	}
    	catch (Exception ex){
    		ex.printStackTrace();
    	}
    	return null;
    }
    
    /**
     * android.util.Base64 is available from API level 8, the FROYO level this annotation names.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
	private static String decodeBase64(String encoded){
    	String res = "";
    	try{
    		// The decoded bytes are read as UTF-8; any failure, such as malformed Base64
    		// (IllegalArgumentException) or an unsupported charset, yields an empty string instead
    		// of propagating.
    		byte[] data = Base64.decode(encoded, Base64.DEFAULT);
    		res = new String(data, "UTF-8");
    	}
    	catch (Exception ex){
    		res = "";
    	}
    	return res; 
    }
   
}
