/*
 * Callbacks for a list reaching its top or its bottom, passing the item count.
 */
package se.belveza.Infoping.Helpers;

public interface RecyclerViewTopBottomListener {
    void onTopReached(int itemCount);
    void onBottomReached(int itemCount);
}
