package com.calvolia.sdk.googleplaystore;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Unity's part for the example and the tests: calls the store's private methods as JNI
 * does, and reads what the store told Unity from the UnityPlayer log lines.
 */
final class Unity
{
    private static final String PREFIX = "GooglePlayNativeStore.";

    private Unity()
    {
    }

    /**
     * Calls a private method of the store's instance, then lets the main looper run, so that Play
     * answers.
     */
    static Object call(String name, Object... args) throws Exception
    {
        Object result = callNow(name, args);
        // This runs the answers Play has posted, so their messages to Unity are logged before the
        // call returns.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /**
     * Calls a private method of the store's instance, with Play's answers left waiting.
     */
    static Object callNow(String name, Object... args) throws Exception
    {
        for (Method method : GooglePlayNativeStore.class.getDeclaredMethods()) {
            // Methods are matched by name and argument count only. If overloads share a count,
            // whichever getDeclaredMethods lists first is used, and that order is unspecified.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(GooglePlayNativeStore.getInstance(), args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * The messages sent to Unity so far, each as "method: message".
     */
    static List<String> messages()
    {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            // Only lines with the prefix count; other lines under the tag are skipped.
            if (item.msg.startsWith(PREFIX)) {
                messages.add(item.msg.substring(PREFIX.length()));
            }
        }
        return messages;
    }

    /**
     * The names of the methods that the store called in Unity, in order.
     */
    static List<String> methods()
    {
        List<String> methods = new ArrayList<>();
        for (String message : messages()) {
            // For example, "OnPurchaseFailed: key" gives "OnPurchaseFailed". A message without a
            // colon would throw StringIndexOutOfBoundsException.
            methods.add(message.substring(0, message.indexOf(':')));
        }
        return methods;
    }

    /**
     * The payload of the last message to that method, fetched as Unity does with its key.
     */
    static Object eventArgs(String method) throws Exception
    {
        String key = null;
        for (String message : messages()) {
            // The last matching message wins. If the method was never called, the key stays null
            // and getEventArgs is asked with null.
            if (message.startsWith(method + ": ")) {
                key = message.substring(method.length() + 2);
            }
        }
        return callNow("getEventArgs", key);
    }

    /**
     * A field of a ProductInfo or an event payload, read as Unity reads it.
     */
    static Object field(Object object, String name) throws Exception
    {
        // The search walks up the superclasses, so inherited fields are found. The subclass's own
        // field wins over a parent's field of the same name.
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
