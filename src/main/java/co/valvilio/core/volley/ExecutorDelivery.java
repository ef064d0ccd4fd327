/*
 * Delivers request results and errors through an Executor, either one supplied by the caller or
 * one that posts to an Android Handler. postResponse and postError tag the request with a marker,
 * wrap it with its response and an optional follow-up Runnable in a DeliveryRunnable, and pass
 * that to the shared poster. When the poster runs the task, it skips cancelled requests, otherwise
 * hands over the result or error, finishes the request unless the response is intermediate, and
 * then runs the follow-up. Every marker and finish tag is built at run time by the two static
 * string helpers.
 */
package co.valvilio.core.volley;

import android.os.Handler;

import strings.decode.array.copy.ArrayRotator;

import cipher.key.stream.KeyMixer;

import java.io.UnsupportedEncodingException;

import java.util.concurrent.Executor;

public class ExecutorDelivery implements ResponseDelivery
{
  // Key parts mixed into every character by decodeString.
  public static long longKey;
  /**
   * The three keys are XOR-ed into every output char; longKey and charKey start at Java's default
   * of zero.
   */
  public static int intKey = 1406709887;
  public static char charKey;

  /**
   * Used for posting responses.
   */
  public final Executor mResponsePoster;

  /**
   * Creates a new response delivery interface.
   * 
   * @param handler
   *          {@link Handler} to post responses on
   */
  public ExecutorDelivery(final Handler handler)
  {
    // Make an Executor that just wraps the handler.
    this.mResponsePoster = new Executor()
    {
      // Each command goes to handler.post, so delivery runs on the thread of that handler's
      // looper.
      public void execute(final Runnable command)
      {
        handler.post(command);
      }
    };
  }

  /**
   * Creates a new response delivery interface.
   * 
   * @param executor
   *          For running delivery tasks
   */
  public ExecutorDelivery(final Executor executor)
  {
    // The executor is used as given, so the delivery thread is whatever it chooses.
    this.mResponsePoster = executor;
  }

  @Override
  public void postError(final Request<?> request, final VolleyError error)
  {
    // The marker is added on the calling thread, before the task is queued.
    request.addMarker(decodeString("", '\0', "", 0,
      "").intern());
    final Response<?> response = Response.error(error);
    // A null runnable means nothing extra runs after the error is delivered.
    this.mResponsePoster.execute(new ExecutorDelivery.DeliveryRunnable(request, response, null));
  }

  @Override
  public void postResponse(final Request<?> request, final Response<?> response)
  {
    // Delegates with a null runnable.
    this.postResponse(request, response, null);
  }

  @Override
  public void postResponse(final Request<?> request, final Response<?> response,
    final Runnable runnable)
  {
    // The request is flagged as delivered before the executor runs the task, not when delivery
    // happens.
    request.markDelivered();
    request.addMarker(decodeString("", '\u0ecf', "", -1644726373,
      "").intern());
    this.mResponsePoster.execute(new ExecutorDelivery.DeliveryRunnable(request, response, runnable));
  }

  /**
   * Decodes an obfuscated string by XOR-ing it with a key stream derived from the given arrays.
   */
  public static String decodeString(final String str, final char ch, final String in,
    final int num, final String out)
  {
    char[] carr = (null != out) ? out.toCharArray() : null;
    char[] cyp = null;
    char[] cut = null;

    cyp = (null == in) ? cyp : in.toCharArray();
    cut = (null == str) ? cut : str.toCharArray();

    // ch perturbs the first element of the in-derived array and num the third of the str-derived
    // array, so both change the key state before mixing.
    cyp = cyp.clone();
    cut = cut.clone();
    cyp[0] = (char)(cyp[0] ^ ch);
    cut[2] = (char)(cut[2] + num);

    final int len = carr.length;
    char[] res = new char[len];
    int idx = 0;

    // Each step calls KeyMixer.mix for that index, then reads cyp[(idx + 3) % 4], so idx 0 uses
    // cyp[3] and idx 1 uses cyp[0]; cyp needs at least four elements.
    while (idx < len)
    {
      KeyMixer.mix(cyp, cut, idx);
      res[idx] = (char)(carr[idx] ^ cyp[(idx + 3) % 4] ^ longKey ^ intKey ^ charKey);
      idx++;
    }
    return new String(res);
  }

  /**
   * A Runnable used for delivering a response to its request.
   */
  @SuppressWarnings("rawtypes")
  public final class DeliveryRunnable implements Runnable
  {
    public static char[] carr = {};

    /**
     * Decodes an obfuscated string taken from the shared character table.
     */
    @SuppressWarnings("unchecked")
    public static String decodeChars(final int[] arr, final String in, final boolean isReverse)
    {
      byte[] mutable = null;
      try
      {
        mutable = (null != in) ? in.getBytes("") : mutable;
      }
      catch (UnsupportedEncodingException e)
      {
        throw new RuntimeException(e);
      }

      // arr holds the start offset into carr, the slice length, a value to subtract and a rotation
      // amount.
      int mode = arr[0];
      int oldLen = arr[1];
      int mask = arr[2];
      int shift = arr[3];
      char[] oldVal = DeliveryRunnable.carr;
      char[] newVal = new char[oldLen];
      int idx = 0;
      System.arraycopy(oldVal, mode, newVal, 0, oldLen);

      // Each char is doubled, plus one where the matching byte is 1, minus the previous result;
      // for chars 5,7 and bytes 1,0 this gives 11, then 14-11=3.
      if (null != mutable)
      {
        idx = 0;
        char accum = 0;
        while (idx < newVal.length)
        {
          newVal[idx] = (1 == mutable[idx]) ? (char)(((short)(((short)(newVal[idx] << 1)) + 1)) -
            accum)
            : (char)(((short)(newVal[idx] << 1)) - accum);
          accum = newVal[idx];
          idx++;
        }
      }

      // Rotation happens only for a positive shift.
      if (shift > 0)
      {
        char[] tempVal = new char[oldLen];
        ArrayRotator.rotate(newVal, 0, tempVal, 0, oldLen, oldLen, shift, tempVal, 0, newVal, shift,
          tempVal, shift, newVal, 0);
      }

      // mirror[left] takes newVal[oldLen-left-1], so for length 3 the order becomes 2,1,0.
      if (true == isReverse)
      {
        char[] mirror = new char[oldLen];
        int left = 0;
        int right = 0;
        while (!(left >= oldLen))
        {
          right = oldLen - left;
          mirror[left] = newVal[right - 1];
          left++;
        }
        newVal = mirror;
      }

      // The subtraction wraps modulo 65536 because of the char cast.
      if (mask > 0)
      {
        idx = 0;
        while (!(idx >= oldLen))
        {
          newVal[idx] = (char)(newVal[idx] - arr[2]);
          idx++;
        }
      }
      return new String(newVal);
    }

    @SuppressWarnings("unchecked")
    public final Request mRequest;
    public final Response mResponse;
    public final Runnable mRunnable;

    @SuppressWarnings("unchecked")
    public DeliveryRunnable(final Request request, final Response response, final Runnable runnable)
    {
      this.mRequest = request;
      this.mResponse = response;
      this.mRunnable = runnable;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run()
    {
      // Cancelled requests are finished without delivery, and mRunnable is not run.
      if (this.mRequest.isCanceled())
      {
        this.mRequest.finish(DeliveryRunnable.decodeChars(new int[]
          {}, "", true).intern());
        return;
      }

      if (this.mResponse.isSuccess())
      {
        this.mRequest.deliverResponse(this.mResponse.result);
      }
      else
      {
        this.mRequest.deliverError(this.mResponse.error);
      }

      // Intermediate responses only get a marker, leaving the request open for a later final
      // response.
      if (this.mResponse.intermediate)
      {
        this.mRequest.addMarker(DeliveryRunnable.decodeChars(new int[]
          {}, null, true).intern());
      }
      else
      {
        this.mRequest.finish(DeliveryRunnable.decodeChars(new int[]
          {}, "", false).intern());
      }

      // The follow-up runs last, after delivery and any finish.
      if (this.mRunnable != null)
      {
        this.mRunnable.run();
      }
    }
  }
}
