/*
 * Empty ViewModel for the wizard; it holds no state or methods.
 */
package ralvivex.android.activities.ui.wizard;

import androidx.lifecycle.ViewModel;

public class WizardViewModel extends ViewModel {
}
