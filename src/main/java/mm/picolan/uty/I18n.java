/*
 * Returns the stored translation of a text, or the text itself when none exists, in which case it
 * also records the text as its own translation in a static map.
 */
package mm.picolan.uty;

import java.util.HashMap;
import java.util.logging.Logger;

// I18n - internationalization
public final class I18n {
    private static Logger log=Logger.getLogger(I18n.class.getName());

    public static String s(String txt){
        String translation=slog.get(txt);
        if (translation==null){
            slog.put(txt, txt); // non tradotto
            translation=txt;
        }
        return translation;
    }

    private static HashMap<String,String> slog=new HashMap<String,String>();

}
