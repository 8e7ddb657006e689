/*
 * Empty ViewModel that UpgradeFragment obtains, but no state is kept in it.
 */
package com.bratero.radar60g.ui.upgradeFragment;

import androidx.lifecycle.ViewModel;

public class UpgradeViewModel extends ViewModel {

}
