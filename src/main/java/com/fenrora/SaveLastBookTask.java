/*
 * Serializes the book passed to this AsyncTask into a fixed file under the system directory on a
 * background thread, replacing any earlier copy; only TXT, EPUB and UMD books are written.
 */
package com.fenrora;

import android.os.AsyncTask;

import com.fenrora.api.core.Book;
import com.fenrora.core.util.AppPaths;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class SaveLastBookTask extends AsyncTask<Book ,Integer,Void>{

	@Override
	protected Void doInBackground(Book... params) {
		    Book book = params[0];
		    File f = new File(AppPaths.SYS_DIR +".lastbook");
	        // The old file is deleted before the type check, so for any other book type no saved
	        // file remains afterwards.
	        if(f.exists()) f.delete();	    
		    switch (book.getType()) { 		    	
		    	case TXT: 		    		
		    	case EPUB: 		   
		    	case UMD: 			        
		    		FileOutputStream out = null;
		    		try {
		    			out = new FileOutputStream(f);
						ObjectOutputStream oos = new ObjectOutputStream(out);						
						oos.writeObject(book);
						oos.close();										
					} catch (FileNotFoundException e) {
						
						e.printStackTrace();
					} catch (IOException e) {
						
						e.printStackTrace();
					} finally {
						if (out != null) try { out.close(); } catch (IOException e) { e.printStackTrace(); }
					}
		    		break;				
		    default:
			break;
		  }
		return null;
	}

}
