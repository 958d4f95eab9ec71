/*
 * Supplies the row orientation and row layout that DynamicPartialView builds from.
 */
package se.belveza.Infoping.Views.MessageFeedView.responseviewholders.partials;

interface DynamicPartialViewInterface {
    int getOrientation();
    int getLayoutResource();
}
