/*
 * Extends RecyclerViewTopBottomListener with a callback that receives the clicked item of type T.
 */
package se.belveza.Infoping.Helpers;

public interface AdapterListener<T> extends RecyclerViewTopBottomListener {
    void onItemClick(T item);
    
}
