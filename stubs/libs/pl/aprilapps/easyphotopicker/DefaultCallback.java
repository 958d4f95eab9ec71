// Stand-in for the EasyImage library (not served by any registry here): the callback base class.
package pl.aprilapps.easyphotopicker;

/**
 * This stub gives no default bodies, so subclasses must implement onImagePickerError too.
 * EasyImage's DefaultCallback implements its error and cancel callbacks as empty methods.
 */
public abstract class DefaultCallback implements EasyImage.Callbacks {
}
