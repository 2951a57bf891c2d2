package info;

import androidx.lifecycle.ViewModel;

/**
 * ViewModel of the info screens; they hold it but read nothing from it.
 */
public class InfoViewModel extends ViewModel {
}
