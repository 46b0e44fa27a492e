/*
 * Builds a process-wide reverse map from the int constants of a resource ID class to their field
 * names, so that an ID can be turned back into its name. initOnce fills the map only while it is
 * empty, and getNameForId returns null for an unknown ID or before initOnce.
 */
package jp.co.valvilio.appmarket.common.android;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * 生成されているResourceクラスに対するリフレクション。
 *
 */
public class ResourceReflector {
    
    /** IdのReverseMap。 */
    private static Map<Integer, String> idReverseMap = new HashMap<Integer, String>();
    
    /**
     * 初期化。
     * 
     * @param rIdClass リソースIDクラス。
     * @throws Exception 実行例外。
     */
    public static void initOnce(final Class<?> rIdClass) throws Exception {
        // The first call that adds any entry wins; later calls, even with another class, do
        // nothing.
        if (!idReverseMap.isEmpty()) {
            return;
        }
        
        final Field[] idFields = rIdClass.getFields();
        for (final Field idField : idFields) {
            final String name = idField.getName();
            // getInt(null) reads a static field; a public instance field or a non-numeric one
            // makes it throw, and initOnce stops partway.
            final int value = idField.getInt(null);
            // When two fields share a value, the one read later overwrites the earlier name.
            idReverseMap.put(value, name);
        }
    }
    
    /**
     * ID値に対応する名前を取得。
     *
     * @param idValue ID値。
     * @return ID値の一意名。
     * @see Field#getName()
     */
    public static String getNameForId(final int idValue) {
        return idReverseMap.get(idValue);
    }
    
}
