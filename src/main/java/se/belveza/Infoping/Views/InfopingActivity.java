/*
 * Adds nothing to InfopingFragmentActivity; activities such as UpgradeAppActivity use it as their
 * common base.
 */
package se.belveza.Infoping.Views;

public class InfopingActivity extends InfopingFragmentActivity {
}
