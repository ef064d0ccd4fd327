/*
 * Serializes one Book on a background thread into the fixed .lastbook file under PathHolder.SYS,
 * replacing any earlier copy; only TXT, EPUB and UMD books are written.
 */
package com.fenrora;

import android.os.AsyncTask;

import com.fenrora.api.core.Book;
import com.fenrora.core.util.PathHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * 将正在阅读的Book保存
 */
public class SaveAsyncTask extends AsyncTask<Book, Void, Void> {

    @Override
    protected Void doInBackground(Book... params) {
        // Only the first argument is read.
        Book book = params[0];
        File sd = new File(PathHolder.SYS+".lastbook");
        // Deletion happens before the type check, so other types leave no saved book.
        if(sd.exists()){
            sd.delete();
        }

        switch(book.getType()){
            case TXT:
            case EPUB:
            case UMD:
                try {
                    FileOutputStream fos = new FileOutputStream(sd);
                    ObjectOutputStream oos = new ObjectOutputStream(fos);
                    // A non-serializable Book throws NotSerializableException, caught below as
                    // IOException.
                    oos.writeObject(book);
                    oos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                break;
        }
        return null;
    }
}
