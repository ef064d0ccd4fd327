/*
 * Listens for package broadcasts and turns each one into a typed event for the callbacks kept by
 * the parent CallbackEventReceiver. registerReceiver builds an IntentFilter from three decoded
 * action strings and a decoded data scheme and registers this object on the given Context, and
 * unregisterReceiver removes it again. When a broadcast arrives, OnReceive compares its action
 * with the same decoded strings and calls dispatchEvent with PackageInstalled, PackageRemoved or
 * PackageUpdated. Most methods also advance the shared static counters evenState and oddState, so
 * their values depend on the order in which these methods run across the process.
 */
package co.valvilio.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.lang.reflect.Method;

import co.valvilio.core.async.ICallback;
import co.valvilio.core.log.Logger;

public class PackageEventsReceiver extends CallbackEventReceiver {
    /**
     * Table that decode reads from; initKeys fills it and sets decodeSeed, and the static
     * initializer calls initKeys before any decode can run.
     */
    public static char[] decodeKeyChars;
    public static long decodeSeed;
    // Control-flow state: evenState stays even and oddState stays odd.
    public static int evenState;
    public static int oddState;

    static {
        // oddState starts at 1 so it is odd before its first update, while evenState keeps its
        // default 0.
        oddState = 1;
        initKeys();
        new Logger();
        // With evenState still 0, flow is 85 and oddState becomes 85, which is odd, so the branch
        // below is not taken.
        int flow = evenState + 85;
        oddState = flow % 128;
        if (flow % 2 == 0) {
            throw null;
        }
    }

    /**
     * Must run before any decode call, because decode reads both the table and the seed set here.
     */
    public static void initKeys() {
        decodeSeed = 434245856611369368L;
        decodeKeyChars = new char[] {};
    }

    // Decodes a string stored in the key table.
    public static String decode(int start, char startingChar, int numberOfCharacters) {
        // Output char i is the table char at start + i, XORed with startingChar and with
        // decodeSeed * i; for i = 0 the seed term is zero, so that char is just the table char XOR
        // startingChar.
        int flow = evenState + 91;
        oddState = flow % 128;
        char[] characters = new char[numberOfCharacters];
        // If evenState + 91 is odd, every position is filled; otherwise position 0 keeps the null
        // character.
        int i = flow % 2 != 0 ? 0 : 1;

        for (; i < numberOfCharacters; ++i) {
            int step = evenState + 73;
            oddState = step % 128;

            // The long product is XORed with the chars and then narrowed to int and char, so only
            // its low 16 bits matter; start + numberOfCharacters must not exceed the table length.
            characters[i] = (char) ((int) (decodeKeyChars[start + i]
                    ^ startingChar
                    ^ decodeSeed * i));
        }

        return new String(characters);
    }

    @Override
    public boolean hasCallbacks(GenericEventType eventType) {
        // Returns the parent's answer unchanged; the only extra effect is the counter update.
        int flow = oddState + 43;
        evenState = flow % 128;
        boolean hasCallbacks = super.hasCallbacks(eventType);
        int next = evenState + 41;
        oddState = next % 128;
        if (next % 2 == 0) {
            int trap = 56 / 0;
        }
        return hasCallbacks;
    }

    @Override
    public boolean isRegistered(GenericEventType eventType, String eventHookId) {
        // Returns the parent's registration check unchanged and only updates the counters around
        // it.
        int flow = evenState + 33;
        oddState = flow % 128;
        boolean registered = super.isRegistered(eventType, eventHookId);
        int next = oddState + 95;
        evenState = next % 128;
        if (next % 2 != 0) {
            int trap = 56 / 0;
        }
        return registered;
    }

    @Override
    public final void addCallback(GenericEventType eventType, ICallback<Intent> packageNameCallback) {
        // The callback argument is not used here; the only effect is the counter update.
        int flow = oddState + 9;
        evenState = flow % 128;
    }

    @Override
    public final boolean IsPackageEvent(GenericEventType eventType) {
        int flow = evenState + 11;
        oddState = flow % 128;
        decode(351, (char) 34631, 18).intern();
        // True for the three single package events and for AllPackageEvents; any other
        // GenericEventType gives false.
        switch (eventType) {
            case PackageInstalled:
            case PackageUpdated:
            case PackageRemoved:
            case AllPackageEvents: {
                int next = oddState + 61;
                evenState = next % 128;
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    public void registerReceiver(Context context) {
        // These three actions are the same decoded strings that OnReceive compares against, so the
        // two must change together; the data scheme limits matches to intents whose data uses that
        // scheme.
        IntentFilter exposePublicIntent = new IntentFilter(decode(0, (char) 10493, 35).intern());
        exposePublicIntent.addAction(decode(35, (char) 34744, 37).intern());
        exposePublicIntent.addAction(decode(72, (char) 0, 38).intern());
        exposePublicIntent.addDataScheme(decode(110, (char) 0, 7).intern());

        // Registers this instance, so unregisterReceiver must later be given a Context on which
        // this same instance is registered.
        context.registerReceiver(this, exposePublicIntent);
        int flow = oddState + 109;
        evenState = flow % 128;
    }

    @Override
    public void setReturnCallbackOnDefaultThread(boolean value) {
        int flow = evenState + 63;
        oddState = flow % 128;
        super.setReturnCallbackOnDefaultThread(value);
        int next = oddState + 117;
        evenState = next % 128;
    }

    @Override
    public void unregisterReceiver(Context context) {
        int flow = oddState + 11;
        evenState = flow % 128;
        context.unregisterReceiver(this);
        int next = evenState + 25;
        oddState = next % 128;
        if (next % 2 == 0) {
            int trap = 25 / 0;
        }
    }

    @Override
    public final void OnReceive(Context context, Intent appIntent) {
        try {
            int flow = evenState + 23;
            oddState = flow % 128;
            if (flow % 2 != 0) {
                decode(117, (char) 0, 16).intern();
            } else {
                decode(123, (char) 0, 42).intern();
            }
            String action = appIntent.getAction();
            Uri data = appIntent.getData();
            if (data != null) {
                // The package name is the encoded scheme-specific part of the intent data; an
                // intent without data dispatches nothing.
                String packageName = data.getEncodedSchemeSpecificPart();
                decode(165, (char) 40133, 22).intern();
                decode(187, (char) 0, 1).intern();
                decode(188, (char) 15689, 25).intern();
                int step = oddState + 49;
                evenState = step % 128;

                try {
                    // Looks up a no-argument method by decoded class and method names and invokes
                    // it on the Context; when the reflective call fails with a cause, that cause
                    // is rethrown instead, so the caller sees the exception raised inside the
                    // invoked method.
                    Class<?> targetClass = Class.forName(decode(213, (char) 0, 23).intern());
                    Method targetMethod = targetClass.getMethod(decode(236, (char) 33827, 14).intern(),
                            (Class<?>[]) null);
                    targetMethod.invoke(context, (Object[]) null);
                } catch (Throwable th) {
                    Throwable cause = th.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw th;
                }

                // Reads a boolean extra under a decoded key, defaulting to false when it is
                // absent.
                boolean extraFlag = appIntent.getBooleanExtra(decode(250, (char) 0, 30).intern(), false);

                // The first action gives PackageInstalled, the second PackageRemoved and the third
                // PackageUpdated; for install and removal a true extra skips the dispatch, and an
                // action matching none of them dispatches nothing.
                if (!action.equals(decode(0, (char) 10493, 35).intern())) {
                    if (action.equals(decode(35, (char) 34744, 37).intern())) {
                        if (extraFlag) {
                            decode(309, (char) 59438, 31).intern();
                        } else {
                            dispatchEvent(GenericEventType.PackageRemoved, appIntent);
                        }
                    } else if (action.equals(decode(72, (char) 0, 38).intern())) {
                        Object compareMe = null;
                        try {
                            Class<?> targetClass = Class.forName(decode(213, (char) 0, 23).intern());
                            Method targetMethod = targetClass.getMethod(decode(236, (char) 33827, 14).intern(),
                                    (Class<?>[]) null);
                            compareMe = targetMethod.invoke(context, (Object[]) null);
                        } catch (Throwable th) {
                            Throwable cause = th.getCause();
                            if (cause != null) {
                                throw cause;
                            }
                            throw th;
                        }
                        // The match with the reflected value only picks which string is decoded;
                        // PackageUpdated is dispatched either way.
                        if (packageName.equals(compareMe)) {
                            int pick = evenState + 119;
                            oddState = pick % 128;
                            if (pick % 2 == 0) {
                                decode(23087, (char) 0, 68).intern();
                            } else {
                                decode(340, (char) 0, 11).intern();
                            }
                        }
                        dispatchEvent(GenericEventType.PackageUpdated, appIntent);
                    }
                } else {
                    int pick = evenState + 73;
                    oddState = pick % 128;
                    if (pick % 2 == 0) {
                        int trap = 36 / 0;
                    }
                    if (extraFlag) {
                        decode(280, (char) 50740, 29).intern();
                    } else {
                        dispatchEvent(GenericEventType.PackageInstalled, appIntent);
                    }
                }
            } else {
                // With no data there is no package name, so only a string is decoded and the
                // counters move.
                decode(133, (char) 11042, 32).intern();
                int step = oddState + 15;
                evenState = step % 128;
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable leaves unchanged, and the
        // RuntimeException return type lets callers write throw sneakyThrow(th) as a statement
        // that ends the method.
        throw (T) thrown;
    }
}
