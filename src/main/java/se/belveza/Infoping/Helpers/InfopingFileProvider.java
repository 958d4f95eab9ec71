/*
 * FileProvider subclass with no added behavior; everything is inherited from FileProvider.
 */
package se.belveza.Infoping.Helpers;

import android.support.v4.content.FileProvider;

public class InfopingFileProvider extends FileProvider {

}
