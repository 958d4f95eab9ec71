/*
 * Lets subclasses pick the inflated item layout and the container's LinearLayout orientation.
 */
package se.belveza.Infoping.Views.MessageFeedView.responseviewholders;

interface DynamicViewHolderInterface {
    int getLayoutResource();
    int getOrientation();
}
