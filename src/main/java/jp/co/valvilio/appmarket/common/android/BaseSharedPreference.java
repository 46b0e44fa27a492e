/*
 * Stores the public fields of a subclass in Android SharedPreferences, keyed by field name, using
 * reflection. The constructor sorts every public, non-final, non-static field by type into eight
 * lists, and load and save walk those lists. Fields of other types are logged and skipped.
 * Numbers, booleans and strings use the matching SharedPreferences type; int, boolean and String
 * arrays are stored as JSON array text. load uses the current number and boolean values as
 * defaults, so it should run after the subclass's field initializers, that is, after construction.
 */
package jp.co.valvilio.appmarket.common.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 設定保存の基底。
 *
 */
public abstract class BaseSharedPreference {
    
    /** コンテキスト。 */
    private final Context mContext;
    
    /** プリファレンス名。 */
    private final String mName;
    
    /** 整数項目群。 */
    private final List<Field> mIntFields = new ArrayList<Field>();
    
    /** ロング項目群。 */
    private final List<Field> mLongFields = new ArrayList<Field>();
    
    /** 論理項目群。 */
    private final List<Field> mBooleanFields = new ArrayList<Field>();
    
    /** 浮動小数項目群。 */
    private final List<Field> mFloatFields = new ArrayList<Field>();
    
    /** 文字列項目群。 */
    private final List<Field> mStringFields = new ArrayList<Field>();
    
    /** 整数配列項目群。 */
    private final List<Field> mIntArrayFields = new ArrayList<Field>();
    
    /** 論理配列項目群。 */
    private final List<Field> mBooleanArrayFields = new ArrayList<Field>();
    
    /** 文字列配列項目群。 */
    private final List<Field> mStringArrayFields = new ArrayList<Field>();
    
    /**
     * Only Field objects are recorded here and no values are read, so it does not matter that
     * subclass initializers run after this constructor. getFields also returns public fields
     * inherited from superclasses.
     */
    public BaseSharedPreference(final Context context, final String name) {
        this.mContext = context;
        this.mName = name;
        
        final Field[] fields = this.getClass().getFields();
        for (final Field f : fields) {
            final int flag = f.getModifiers();
            // Static and final fields are excluded, so constants in a subclass are never written
            // to preferences.
            if (Modifier.isPublic(flag) && !Modifier.isFinal(flag) && !Modifier.isStatic(flag)) {
                final Class<?> cls = f.getType();
                if (cls.equals(int.class)) {
                    this.mIntFields.add(f);
                } else if (cls.equals(long.class)) {
                    this.mLongFields.add(f);
                } else if (cls.equals(boolean.class)) {
                    this.mBooleanFields.add(f);
                } else if (cls.equals(float.class)) {
                    this.mFloatFields.add(f);
                } else if (cls.equals(String.class)) {
                    this.mStringFields.add(f);
                } else if (cls.equals(int[].class)) {
                    this.mIntArrayFields.add(f);
                } else if (cls.equals(boolean[].class)) {
                    this.mBooleanArrayFields.add(f);
                } else if (cls.equals(String[].class)) {
                    this.mStringArrayFields.add(f);
                } else {
                    // A public field of any other type, such as double or Integer, is never saved
                    // or loaded.
                    LogUtil.w(this, f.getName() + " is ignored");
                }
            }
        }
    }
    
    /**
     * 設定を読み込む。
     * 
     * @throws Exception 実行例外。
     */
    public final void load() throws Exception {
        LogUtil.i(this, "load");
        // Uses the same name and mode as save, so both methods work on the same preference file.
        final SharedPreferences prefs = mContext.getSharedPreferences(this.mName, Context.MODE_PRIVATE);
        
        for (final Field f : this.mIntFields) {
            // The field's current value is the default, so a key that was never saved leaves the
            // initializer's value in place.
            f.setInt(this, prefs.getInt(f.getName(), f.getInt(this)));
        }
        for (final Field f : this.mLongFields) {
            f.setLong(this, prefs.getLong(f.getName(), f.getLong(this)));
        }
        for (final Field f : this.mFloatFields) {
            f.setFloat(this, prefs.getFloat(f.getName(), f.getFloat(this)));
        }
        for (final Field f : this.mBooleanFields) {
            f.setBoolean(this, prefs.getBoolean(f.getName(), f.getBoolean(this)));
        }
        for (final Field f : this.mStringFields) {
            // Unlike numbers, strings default to "" and not to the field's current value, so a
            // missing key replaces the initial value with "".
            f.set(this, prefs.getString(f.getName(), ""));
        }
        for (final Field f : this.mIntArrayFields) {
            // A missing key reads as "[]", which gives an array of length 0.
            final String buff = prefs.getString(f.getName(), "[]");
            final JSONArray jsonArray = new JSONArray(buff);
            final int[] arr = new int[jsonArray.length()];
            for (int i = 0; i < arr.length; i++) {
                // getInt throws JSONException when an element cannot be read as an int, and load
                // stops at that field.
                arr[i] = jsonArray.getInt(i);
            }
            f.set(this, arr);
        }
        for (final Field f : this.mBooleanArrayFields) {
            final String buff = prefs.getString(f.getName(), "[]");
            final JSONArray jsonArray = new JSONArray(buff);
            final boolean[] arr = new boolean[jsonArray.length()];
            for (int i = 0; i < arr.length; i++) {
                arr[i] = jsonArray.getBoolean(i);
            }
            f.set(this, arr);
        }
        for (final Field f : this.mStringArrayFields) {
            final String buff = prefs.getString(f.getName(), "[]");
            final JSONArray jsonArray = new JSONArray(buff);
            final String[] arr = new String[jsonArray.length()];
            for (int i = 0; i < arr.length; i++) {
                arr[i] = jsonArray.getString(i);
            }
            f.set(this, arr);
        }
    }
    
    /**
     * 設定を保存する。
     * 
     * @throws Exception 実行例外。
     */
    public final void save() throws Exception {
        LogUtil.i(this, "save");
        final SharedPreferences prefs = this.mContext.getSharedPreferences(this.mName, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        
        for (final Field f : this.mIntFields) {
            // Keys are the plain field names, so two subclasses that share a preference name and a
            // field name overwrite each other's value.
            editor.putInt(f.getName(), f.getInt(this));
        }
        for (final Field f : this.mLongFields) {
            editor.putLong(f.getName(), f.getLong(this));
        }
        for (final Field f : this.mBooleanFields) {
            editor.putBoolean(f.getName(), f.getBoolean(this));
        }
        for (final Field f : this.mFloatFields) {
            editor.putFloat(f.getName(), f.getFloat(this));
        }
        for (final Field f : this.mStringFields) {
            // Android treats a null value in putString like remove, so a null field comes back as
            // "" on the next load.
            editor.putString(f.getName(), (String) f.get(this));
        }
        for (final Field f : this.mIntArrayFields) {
            final JSONArray arr = new JSONArray();
            final int[] val = (int[]) f.get(this);
            for (int i = 0; i < val.length; i++) {
                arr.put(val[i]);
            }
            // For example, an int[] of {1, 2} is stored as the text "[1,2]", which load parses
            // back through JSONArray.
            editor.putString(f.getName(), arr.toString());
        }
        for (final Field f : this.mBooleanArrayFields) {
            final JSONArray arr = new JSONArray();
            final boolean[] val = (boolean[]) f.get(this);
            for (int i = 0; i < val.length; i++) {
                arr.put(val[i]);
            }
            editor.putString(f.getName(), arr.toString());
        }
        for (final Field f : this.mStringArrayFields) {
            final JSONArray arr = new JSONArray();
            final String[] val = (String[]) f.get(this);
            for (int i = 0; i < val.length; i++) {
                arr.put(val[i]);
            }
            editor.putString(f.getName(), arr.toString());
        }
        
        // commit writes to storage before save returns.
        editor.commit();
    }
}
