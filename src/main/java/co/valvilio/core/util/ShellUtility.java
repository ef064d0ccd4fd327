package co.valvilio.core.util;

import android.os.Looper;

import co.valvilio.core.Exceptions.CaughtExceptionManager;
import co.valvilio.core.log.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class allows for easy use of Linux Shells.
 *
 * To do things yourself,
 *
 * create this shell via {@link ShellUtility} {@link #ShellUtility()}
 *
 * start (create) the shell for use {@link #start()}
 *
 * run a command {@link #run(String)}
 *    which will return the output of the command in a list
 *
 * do NOT try to run on the UI thread
 * stop the shell {@link #stop()}
 */
public class ShellUtility {
    public boolean running;
    public Process process = null;
    public DataOutputStream commandWriter = null;
    public BufferedReader outputReader = null;

    public ShellUtility(){}

    /**
     * Starts the Shell for use.
     * This should be called before any other methods if this is done manually.
     * @throws IOException if the shell process cannot be created
     */
    public void start()
    {
        try
        {
            try
            {
                process = Runtime.getRuntime().exec(decode(0, '\0', 2).intern(), null);

                commandWriter = new DataOutputStream(process.getOutputStream());

                outputReader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));

                running = true;
            }
            catch(IOException e)
            {
                if (process != null)
                {
                    process.destroy();
                    int i = branchCounter + 7;
                    branchState = i % 128;
                }
                process = null;
                throw e;
            }
            int i = branchCounter + 11;
            branchState = i % 128;
            if (i % 2 != 0)
            {
                throw null;
            }
        }
        catch (Throwable t)
        {
            // Rethrows checked exceptions without declaring them.
            throw sneakyThrow(t);
        }

    }

    /**
     * Stop this shell.
     */
    public void stop()
    {
        int i = branchState + 45;
        branchCounter = i % 128;
        running = false;
        if (commandWriter != null)
        {
            try
            {
                commandWriter.write(decode(2, '\0', 6).intern().getBytes(decode(8, '\0', 5).intern()));
                commandWriter.flush();
            }
            catch (IOException e)
            {
                CaughtExceptionManager.handleException(e);
            }
        }

        if (process != null)
        {
            process.destroy();
        }
        process = null;
        outputReader = null;
        commandWriter = null;
        int i2 = branchCounter + 111;
        branchState = i2 % 128;
    }

    /**
     * Runs the provided command, will return the output of that command in a list.
     * @param command the command to run
     * @return the lines the command wrote before the end marker
     * @throws IllegalStateException if shell is not running
     * @throws IllegalAccessException if calling from UI Thread
     * @throws IOException if writing the command fails
     */
    public List<String> run(String command) throws IOException, IllegalAccessException
    {
        if (!running)
        {
            throw new IllegalStateException();
        }

        if (Looper.getMainLooper().getThread() == Thread.currentThread())
        {
            throw new IllegalAccessException();
        }

        long start = System.currentTimeMillis();

        // Decoding also advances the branch counters.
        decode(13, '\u0571', 35).intern();
        final List<String> outputBefore = Collections.synchronizedList(new ArrayList<String>());
        try
        {
            commandWriter.write((command + decode(48, '\0', 1).intern()).getBytes(decode(8, '\0', 5).intern()));
            commandWriter.flush();

            commandWriter.write(decode(49, '\u3d54', 17).intern().getBytes(decode(8, '\0', 5).intern()));
            commandWriter.flush();
        }
        catch (IOException e)
        {
            if (e.getMessage().contains(decode(66, '\u4fa0', 5).intern()))
            {
                CaughtExceptionManager.handleException(e);
                decode(71, '\u644e', 22).intern();
            }
            else
            {
                throw e;
            }
        }

        String line;
        try
        {
            while ((line = outputReader.readLine()) != null)
            {
                int i = branchState + 99;
                branchCounter = i % 128;
                if (!line.equals(decode(93, '\uc6ec', 9).intern()))
                {
                    outputBefore.add(line);
                }
                else
                {
                    break;
                }
            }
            int i = branchCounter + 53;
            branchState = i % 128;
        }
        catch (IOException e)
        {
            CaughtExceptionManager.handleException(e);
            decode(102, '\0', 21).intern();
        }

        decode(123, '\u3afb', 39).intern();
        String.valueOf(System.currentTimeMillis() - start);

        return outputBefore;
    }

    public static long decodeKey;
public static char[] encodedChars;
public static int branchCounter = 1;
public static int branchState;
    static
    {
        initDecoder();new Logger();int i=branchState+19;branchCounter= i % 128;if(i%2==0){int trap=12/0;}
    }

public static void initDecoder() {

decodeKey=2045223912704694255L;encodedChars=new char[] {};}

    /**
     * Decodes an obfuscated string constant.
     */
    public static String decode(int off, char key, int len)
    {
        int start = branchCounter + 111;
        branchState = start % 128;
        char[] res=new char[len];
        int i = 0;
        while (i < len)
        {
            int before = branchCounter + 81;
            branchState = before % 128;

            int decodedChar = (int) ((encodedChars[off + i] ^ (i * decodeKey)) ^ key);

            res[i] = ((char) (decodedChar));
            i++;
            int after = branchCounter + 17;
            branchState = after % 128;
        }
        return new String(res);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
