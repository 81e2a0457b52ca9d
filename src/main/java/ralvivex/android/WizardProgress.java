/*
 * Step callback for a wizard that advances the flow from the given activity; it is Serializable so
 * an instance can be put in an Intent or Bundle.
 */
package ralvivex.android;

import android.app.Activity;

import java.io.Serializable;

public interface WizardProgress<T extends Activity> extends Serializable {
   void MakeProgress(T fromActivity);
}
