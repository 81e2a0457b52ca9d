/*
 * Returns a context wrapper whose resources use the given locale. An empty language returns a
 * plain wrapper around the incoming context, keeping the system language. Otherwise it also sets
 * the process-wide default LocaleList, so the change reaches beyond the returned context.
 */
package ralvivex.android.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import java.util.Locale;

public class ContextWrapper extends android.content.ContextWrapper {

    public ContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context, Locale newLocale) {
        if (newLocale.getLanguage() == "") { //use this to set default language -> enter language "" to use system language
            return new ContextWrapper(context);
        }
        Resources resources = context.getResources();

        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(newLocale);
        LocaleList localeList = new LocaleList(newLocale);
        LocaleList.setDefault(localeList);
        configuration.setLocales(localeList);

        // The returned wrapper uses the configured context, so resources looked up through it
        // resolve in the new locale.
        context = context.createConfigurationContext(configuration);

        return new ContextWrapper(context);
    }

}
