/*
 * Static helpers that write to android.util.Log under one shared tag that any code can change,
 * prefixing each message with the simple class name of the object passed in. classNameFor accepts
 * null, a Class or any instance. extract turns maps and iterables into text recursively for dump.
 * extractVerySlowly also handles String[] and int[] and reads a plain object's declared fields
 * through reflection.
 */
package jp.co.valvilio.appmarket.common.android;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

/**
 * ログ出力。
 *
 */
public class LogUtil {
    
    /** ログタグ。 */
    public static String tag = "App";
    
    /**
     * デバッグログ出力。
     * 
     * @param obj 対象オブジェクト。
     * @param msg ログ内容。
     */
    public static void d(final Object obj, final String msg) {
        // For an object of class Foo and the message "start", the line is "Foo start".
        Log.d(tag, String.format("%s %s", classNameFor(obj), msg));
    }
    
    /**
     * インフォログ出力。
     * 
     * @param obj 対象オブジェクト。
     * @param msg ログ内容。
     */
    public static void i(final Object obj, final String msg) {
        Log.i(tag, String.format("%s %s", classNameFor(obj), msg));
    }
    
    /**
     * インフォログ出力。
     * 
     * @param cls 対応クラス。
     * @param msg ログ内容。
     */
    public static void i(final Class<?> cls, final String msg) {
        // This overload is picked at compile time when the argument's static type is Class; a
        // Class passed as Object still gets its own name through classNameFor.
        Log.i(tag, String.format("%s %s", cls.getSimpleName(), msg));
    }
    
    /**
     * インフォログ出力。
     *
     * @param msg ログ内容。
     */
    public static void i(final String msg) {
        Log.i(tag, String.format("%s", msg));
    }
    
    /**
     * ワーニングログ出力。
     * 
     * @param obj 対象オブジェクト。
     * @param msg ログ内容。
     */
    public static void w(final Object obj, final String msg) {
        Log.w(tag, String.format("%s %s", classNameFor(obj), msg));
    }
    
    /**
     * ワーニングログ出力。
     * 
     * @param obj 対象オブジェクト。
     * @param e 例外情報。
     */
    public static void w(final Object obj, final Exception e) {
        // The message is fixed as "catch"; passing the exception makes Log add its stack trace.
        Log.w(tag, String.format("%s %s", classNameFor(obj), "catch"), e);
    }
    
    /**
     * エラーログ出力。
     * 
     * @param obj 対象オブジェクト。
     * @param msg ログ内容。
     * @param e 例外情報。
     */
    public static void e(final Object obj, final String msg, final Exception e) {
        Log.e(tag, String.format("%s %s", classNameFor(obj), msg), e);
    }
    
    /**
     * エラーログ出力。
     * 
     * @param obj 対象オブジェクト。
     * @param e 例外情報。
     */
    public static void e(final Object obj, final Exception e) {
        Log.e(tag, String.format("%s catch", classNameFor(obj)), e);
    }
    
    /**
     * エラーログ出力。
     * 
     * @param e 例外情報。
     */
    public static void e(final Exception e) {
        // No class prefix is added here.
        Log.e(tag, "error", e);
    }
    
    /**
     * ダンプログ出力。
     * 
     * @param o 対象オブジェクト。
     */
    public static void dump(final Object o) {
        Log.i(tag, "dump " + extract(o));
    }
    
    /**
     * オブジェクトの抽出。
     * 
     * @param o 対象オブジェクト。
     * @return 抽出した文字列、対象がnullなら"null"。
     */
    public static String extract(final Object o) {
        // Null becomes the text "null" at any depth, keys and values included.
        if (null == o) {
            return "null";
        }
        
        // A Map whose key "a" maps to the list [1, 2] becomes "{a:[1, 2]}"; the pair order follows
        // the map's iteration order.
        if (o instanceof Map) {
            final Map map = (Map) o;
            final Set keys = map.keySet();
            final StringBuilder ret = new StringBuilder("{");
            boolean isFirst = true;
            for (final Object key : keys) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    ret.append(", ");
                }
                ret.append(extract(key)).append(":").append(extract(map.get(key)));
            }
            ret.append("}");
            return ret.toString();
        } else if (o instanceof Iterable) {
            final Iterable it = (Iterable) o;
            final StringBuilder ret = new StringBuilder("[");
            boolean isFirst = true;
            for (final Object child : it) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    ret.append(", ");
                }
                ret.append(extract(child));
            }
            ret.append("]");
            return ret.toString();
        } else {
            // Everything else uses String.valueOf, so arrays print as type@hash and not as their
            // elements.
            return String.valueOf(o);
        }
    }
    
    /**
     * Only the top-level object gets reflection or array handling here; nested values go through
     * extract.
     */
    @Deprecated
    public static String extractVerySlowly(final Object o) {
        if (null == o) {
            return "null";
        }
        
        final Class<?> cls = o.getClass();
        if (o instanceof Map) {
            final Map map = (Map) o;
            final Set keys = map.keySet();
            final StringBuilder ret = new StringBuilder("{");
            boolean isFirst = true;
            for (final Object key : keys) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    ret.append(", ");
                }
                ret.append(extract(key)).append(":").append(extract(map.get(key)));
            }
            ret.append("}");
            return ret.toString();
        } else if (o instanceof Iterable) {
            final Iterable it = (Iterable) o;
            final StringBuilder ret = new StringBuilder("[");
            boolean isFirst = true;
            for (final Object child : it) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    ret.append(", ");
                }
                ret.append(extract(child));
            }
            ret.append("]");
            return ret.toString();
        } else if (String[].class.equals(cls)) {
            final String[] arr = (String[]) o;
            final StringBuilder ret = new StringBuilder("[");
            boolean isFirst = true;
            for (final Object child : arr) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    ret.append(", ");
                }
                ret.append(extract(child));
            }
            ret.append("]");
            return ret.toString();
        } else if (int[].class.equals(cls)) {
            final int[] arr = (int[]) o;
            final StringBuilder ret = new StringBuilder("[");
            boolean isFirst = true;
            // Each int is boxed for the loop and printed through extract.
            for (final Object child : arr) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    ret.append(", ");
                }
                ret.append(extract(child));
            }
            ret.append("]");
            return ret.toString();
        } else {
            final StringBuilder ret = new StringBuilder(cls.getSimpleName()).append("(");
            // getDeclaredFields covers only this class's own fields, static ones included, and not
            // those of its superclasses.
            final Field[] fields = cls.getDeclaredFields();
            boolean isFirst = true;
            for (final Field f : fields) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    ret.append(", ");
                }
                ret.append(f.getName()).append(":");
                // setAccessible lets private fields be read; if access still fails, "?" is written
                // in place of the value.
                f.setAccessible(true);
                final Class<?> fCls = f.getType();
                try {
                    if (int.class.equals(fCls)) {
                        ret.append(f.getInt(o));
                    } else if (long.class.equals(fCls)) {
                        ret.append(f.getLong(o));
                    } else if (float.class.equals(fCls)) {
                        ret.append(f.getFloat(o));
                    } else if (double.class.equals(fCls)) {
                        ret.append(f.getDouble(o));
                    } else if (boolean.class.equals(fCls)) {
                        ret.append(f.getBoolean(o));
                    } else {
                        // Reference fields and the primitives not matched above (char, byte,
                        // short) come back boxed from get and are passed to extract.
                        ret.append(extract(f.get(o)));
                    }
                } catch (final IllegalAccessException e) {
                    ret.append(extract("?"));
                }
            }
            ret.append(")");
            return ret.toString();
        }
    }
    
    /**
     * クラス名の抽出。
     * 
     * @param obj 対象オブジェクト。
     * @return クラス名。
     */
    private static String classNameFor(final Object obj) {
        if (null == obj) {
            return "null";
        }
        
        final Class<?> cls = obj.getClass();
        // A Class passed in reports the class it stands for, not "Class".
        if (Class.class.equals(cls)) {
            return ((Class<?>) obj).getSimpleName();
        }
        
        final String ret = cls.getSimpleName();
        // An anonymous class has an empty simple name, so it falls back to the binary name that
        // contains $ and a number.
        if (null != ret && 0 < ret.length()) {
            return ret;
        }
        
        return obj.getClass().getName();
    }
}
