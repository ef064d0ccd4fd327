/*
 * Stores job-run and exception telemetry as newline-separated records in files under the app's
 * internal files directory. setInternalStoragePath sets basePath and fileSuffix. Until it runs,
 * the file getters return null, the persistence factories turn a null file into null, and the save
 * and read methods skip a null persistence. The save methods clear a file once it reaches 1 MiB
 * and then append. The read methods can delete the file after reading it. Static guard counters
 * are rewritten throughout, and some parity values throw.
 */
package co.valvilio.core.util;

import android.content.Context;

import charops.core.impl.shift.CharArrayRotator;

import co.valvilio.core.Exceptions.TelemetryExceptionInfo;
import co.valvilio.core.io.AppendableFile;
import co.valvilio.core.log.Logger;
import co.valvilio.core.storage.AppendableFilePersistence;
import co.valvilio.core.storage.IAppendablePersistence;

import java.io.File;
import java.util.List;

public class TelemetryUtils {

    /**
     * Subtracted from every char in decryptString. It must be set, by the static initializer,
     * before any string is decoded.
     */
    public static int shiftKey;
    // Counters driving the control-flow guards below
    public static int guardCounter = 0;
    public static int guardState = 1;
    /**
     * Set together by setInternalStoragePath and read by both file getters to build the file
     * paths.
     */
    public static String basePath = null;
    public static String fileSuffix = null;

    static {
        // The key is set first so that decryptString calls made later from this class use 156. The
        // Logger instance is created and not kept.
        initShiftKey();
        new Logger();
        guardCounter = (guardState + 3) % 128;
    }

    public static void initShiftKey(){
        shiftKey = 156;
    }

    /**
     * A null file gives a null persistence. The anonymous serializer parses each record with
     * TelemetryExceptionInfo(byte[]) and writes it through the record's own toBytes. '\n'
     * separates the records, one per line.
     */
    public static AppendableFilePersistence<TelemetryExceptionInfo> getTelemetryExceptionInfoPersistence(File exceptionFile) {
        guardCounter = (guardState + 111) % 128;
        if ((guardCounter % 2) != 0) {
            throw null;
        }
        if (exceptionFile == null) {
            return null;
        }
        AppendableFilePersistence<TelemetryExceptionInfo> result = new AppendableFilePersistence<TelemetryExceptionInfo>(new AppendableFile(exceptionFile),
                new ISerialize<TelemetryExceptionInfo>() {
                    @Override
                    public TelemetryExceptionInfo fromBytes(byte[] data) {
                        return new TelemetryExceptionInfo(data);
                    }

                    @Override
                    public byte[] toBytes(TelemetryExceptionInfo myClazz) {
                        return myClazz.toBytes(myClazz);
                    }
                }, '\n');
        guardCounter = (guardState + 39) % 128;
        if ((guardCounter % 2) != 0) {
            int trap = 86 / 0;
        }
        return result;
    }

    public static File getExceptionsInfoEventFile() {
        guardCounter = (guardState + 41) % 128;
        if ((guardCounter % 2) != 0) {
            int trap = 14 / 0;
        }
        if (TelemetryUtils.basePath == null) {
            return null;
        }
        // The path is basePath, then the same decoded piece that setInternalStoragePath puts
        // between the files directory and the suffix, then fileSuffix, then a decoded file name.
        File result = new File(TelemetryUtils.basePath +
                TelemetryUtils.decryptString(203,1,1,true,"").intern() +
                fileSuffix + TelemetryUtils.decryptString(242,9,9,false,"").intern());
        guardState = (guardCounter + 39) % 128;
        return result;
    }

    public static File getJobInfoEventFile() {
        guardState = (guardCounter + 105) % 128;
        if (basePath != null) {
            // Built like the exceptions path; only the arguments for the last decoded piece differ
            // (9,1,true here versus 9,9,false there).
            return new File(basePath +
                    TelemetryUtils.decryptString(203,1,1,true,"").intern() +
                    fileSuffix + TelemetryUtils.decryptString(242,9,1,true,"").intern());
        }
        guardState = (guardCounter + 125) % 128;
        return null;
    }

    /**
     * Walks the current thread's stack from the top and picks the first frame whose class name
     * contains className as a substring. It returns that frame's method and line formatted, or
     * null when className is null or nothing matches. It is synchronized on the class.
     */
    public synchronized static String getMethodAndLineFromStacktrace(String className) {
        StackTraceElement[] stackTraceElements;
        StackTraceElement stackTraceElement;
        guardCounter = (guardState + 101) % 128;
        if (className == null) {
            return null;
        }

        stackTraceElements = Thread.currentThread().getStackTrace();

        for (int iterator = 0; iterator < stackTraceElements.length; iterator++) {
            guardCounter = (guardState + 113) % 128;
            stackTraceElement = stackTraceElements[iterator];
            if (stackTraceElement.getClassName().contains(className)) {
                guardState = (guardCounter + 65) % 128;
                // In this guard branch, args holds the line number at index 0 and the method name
                // at index 1, the reverse of the other branch.
                if ((guardState % 2) == 0) {
                    String format = TelemetryUtils.decryptString(12817,5,3,true,"").intern();
                    Object[] args = new Object[5];
                    args[1] = stackTraceElement.getMethodName();
                    args[0] = stackTraceElement.getLineNumber();
                    return String.format(format, args);
                }
                return String.format(TelemetryUtils.decryptString(225,5,4,true,"").intern(), stackTraceElement.getMethodName(),
                        stackTraceElement.getLineNumber());
            }
        }
        return null;
    }

    public static AppendableFilePersistence<TelemetryJobInfo> getTelemetryJobInfoPersistence(File jobInfoFile){
        guardCounter = (guardState + 17) % 128;
        if (jobInfoFile != null) {
            // Same pattern as the exceptions factory: each TelemetryJobInfo is parsed from, and
            // written as, one text line.
            AppendableFilePersistence<TelemetryJobInfo> result = new AppendableFilePersistence<TelemetryJobInfo>(new AppendableFile(jobInfoFile),
                    new ISerialize<TelemetryJobInfo>() {
                        @Override
                        public TelemetryJobInfo fromBytes(byte[] data) {
                            return new TelemetryJobInfo(data);
                        }

                        @Override
                        public byte[] toBytes(TelemetryJobInfo myClazz) {
                            return myClazz.toBytes(myClazz);
                        }
                    }, '\n');
            guardCounter = (guardState + 33) % 128;
            if ((guardCounter % 2) != 0) {
                int trap = 95 / 0;
            }
            return result;
        }
        return null;
    }

    /**
     * Reads every stored record, then deletes the file if needToReset is set, so the next save
     * starts an empty file. A null persistence returns null, not an empty list. It shares the
     * class lock with the other synchronized methods, so their appends cannot fall between the
     * read and the delete.
     */
    public synchronized static List<TelemetryExceptionInfo> readCollectedExceptions(IAppendablePersistence<TelemetryExceptionInfo> persistence, boolean needToReset) {
        List<TelemetryExceptionInfo> result = null;
        if (persistence != null) {
            guardState = (guardCounter + 97) % 128;
            result = persistence.read();
            if (needToReset) {
                guardCounter = (guardState + 1) % 128;
                persistence.delete();
            }
        }
        guardState = (guardCounter + 37) % 128;
        return result;
    }

    public synchronized static List<TelemetryJobInfo> readCollectedJobs(IAppendablePersistence<TelemetryJobInfo> pers, boolean needToReset){
        // Unlike the exceptions reader, this one checks a guard that can throw before anything is
        // read.
        guardState = (guardCounter + 45) % 128;
        if ((guardState % 2) == 0) {
            throw null;
        }
        List<TelemetryJobInfo> result = null;
        if (pers != null) {
            result = pers.read();
            if (needToReset) {
                pers.delete();
                guardCounter = (guardState + 55) % 128;
            }
        }
        return result;
    }

    public synchronized static void saveExceptionInfoEvent(IAppendablePersistence<TelemetryExceptionInfo> exceptionInfoPersistence,
                                        TelemetryExceptionInfo toWrite){
        // A null persistence or a null record writes nothing.
        guardCounter = (guardState + 29) % 128;
        if (exceptionInfoPersistence == null) {
            return;
        }
        guardState = (guardCounter + 49) % 128;
        if ((guardState % 2) == 0) {
            throw null;
        }
        if (toWrite != null) {
            // start over once the file reaches 1 MiB
            if (exceptionInfoPersistence.getFileSize() >= 1048576L)
                exceptionInfoPersistence.delete();
            exceptionInfoPersistence.append(toWrite);
            TelemetryUtils.decryptString(237,32,17,false,"").intern();
            (new Object[1])[0] = toWrite.getDataString();
        }
    }

    public static synchronized void saveExceptionInfoEvent(int code, String className, String quickInfo) {
        // Resolves the file from basePath and captures the caller's method and line by searching
        // the stack for className. Without a basePath the persistence is null and nothing is
        // written, but the record is still built.
        saveExceptionInfoEvent(getTelemetryExceptionInfoPersistence(getExceptionsInfoEventFile()),
                new TelemetryExceptionInfo(code, className, getMethodAndLineFromStacktrace(className), quickInfo));
        guardState = (guardCounter + 123) % 128;
    }

    public synchronized static void saveJobInfoEvent(IAppendablePersistence<TelemetryJobInfo> jobInfoPersistence, TelemetryJobInfo toWrite) {
        // Same flow as saveExceptionInfoEvent: a null persistence returns, the file is cleared at
        // 1 MiB or more, then the record is appended.
        guardCounter = (guardState + 29) % 128;
        if ((guardCounter % 2) != 0) {
            int trap = 24 / 0;
        }
        if (jobInfoPersistence == null) {
            return;
        }
        guardCounter = (guardState + 59) % 128;
        if (toWrite != null) {
            guardState = (guardCounter + 61) % 128;
            // start over once the file reaches 1 MiB
            if (jobInfoPersistence.getFileSize() >= 1048576L) {
                guardState = (guardCounter + 29) % 128;
                jobInfoPersistence.delete();
            }

            jobInfoPersistence.append(toWrite);
            TelemetryUtils.decryptString(237,32,17,false,"").intern();
            (new Object[1])[0] = toWrite.getDataString();
        }
    }

    public static void setInternalStoragePath(Context applicationContext, String environmentPattern) {
        String[] aux;
        // Guard parity picks the split character, '.' or 'T'. With '.', the second token becomes
        // the suffix when there is one, so "app.prod" gives "prod"; otherwise a decoded default is
        // used.
        guardState = (guardCounter + 71) % 128;
        if ((guardState % 2) != 0) {
            aux = Utility.fastSplit(environmentPattern, '.');
            environmentPattern = TelemetryUtils.decryptString(261,7,1,false,"").intern();
            if (aux.length > 1) {
                environmentPattern = aux[1];
                guardState = (guardCounter + 101) % 128;
            }
        } else {
            aux = Utility.fastSplit(environmentPattern, 'T');
            environmentPattern = TelemetryUtils.decryptString(29889,66,1,false,"").intern();
            if (aux.length > 0) {
                environmentPattern = aux[1];
                guardState = (guardCounter + 101) % 128;
            }
        }

        // The suffix and basePath are set together; basePath is the absolute files directory plus
        // a decoded separator plus the suffix.
        TelemetryUtils.fileSuffix = environmentPattern;
        basePath = applicationContext.getFilesDir().getAbsolutePath() + TelemetryUtils.decryptString(203,1,1,true,"").intern() + environmentPattern;
        guardCounter = (guardState + 45) % 128;
        if ((guardCounter % 2) != 0) {
            throw null;
        }
    }

    // Decodes an obfuscated string constant: shift, rotate and optionally reverse
    public static String decryptString(int shiftKeyPos, int N, int offset, boolean cond, String inputString) {
        // Takes the first N chars of the input and adds shiftKeyPos minus shiftKey to each; with
        // 203 and a shiftKey of 156, every char moves up by 47. When offset is positive, it
        // rotates by offset through CharArrayRotator. When cond is true, it copies the chars in
        // reverse. The input must hold at least N chars.
        char[] inputStringArray = null;
        char[] newStringArray;
        guardState = (guardCounter + 9) % 128;
        if ((guardState % 2) == 0) {
            int trap = 40 / 0;
        }
        if (inputString != null) {
            inputStringArray = inputString.toCharArray();
        }
        newStringArray = new char[N];

        guardState = (guardCounter + 125) % 128;
        for (int n = 0; n < N; n++) {
            // Char arithmetic wraps modulo 65536, so the shift is exact for any key.
            newStringArray[n] = (char) (inputStringArray[n] + shiftKeyPos);
            newStringArray[n] -= shiftKey;
            guardState = (guardCounter + 101) % 128;
        }
        if (offset > 0) {
            guardState = (guardCounter + 125) % 128;
            char[] buffer = new char[N];
            CharArrayRotator.rotate(newStringArray, 0, buffer, 0, N, N, offset, buffer, 0, newStringArray, offset, buffer, offset, newStringArray, 0);
        }
        char[] value;
        if (cond) {
            guardCounter = (guardState + 29) % 128;
            value = new char[N];
            int i = ((guardCounter % 2) == 0) ? 0 : 1;
            for (; i < N; i++) {
                guardCounter = (guardState + 7) % 128;
                value[i] = newStringArray[N - i - 1];
                guardCounter = (guardState + 35) % 128;
            }
        } else {
            // Without reversal, the shifted and possibly rotated array becomes the result
            // directly.
            value = newStringArray;
        }
        String propertyString = new String(value);
        return propertyString;
    }
}
