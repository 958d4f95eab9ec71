/*
 * Handles image files and opening remote attachments. Photos are written as JPEGs into a public
 * Pictures subfolder and registered with MediaStore, and bitmaps can also be turned into Base64
 * JPEG text. For attachments, isSupportedFileType extracts a known extension from a path,
 * isImageType tests it, and openFileWithType picks how to open the URL: in-app preview for images,
 * a player intent for audio and video, or else a background download into a public folder followed
 * by a view intent. When permission is refused, the download fails or no app can open the file,
 * the URL goes to the browser instead.
 */
package se.belveza.Infoping.Helpers;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import se.belveza.Infoping.Views.ImagePreviewActivity;

public class FileUtils {
	
	/**
	 * Convenience overload that reads the EXIF data at the file's path.
	 */
	public static int getExifRotation(File file) throws IOException
		{
		return getExifRotation(file.getPath());
		}
	
	/**
	 * Converts the EXIF orientation tag into a rotation in degrees. A missing tag defaults to
	 * normal, and any value other than the three plain rotations, mirrored ones included, gives 0.
	 * The ExifInterface constructor throws IOException if the file cannot be read.
	 */
	public static int getExifRotation(String path) throws IOException
		{
		ExifInterface ei = new ExifInterface(path);
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation)
            {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
            }
		}
	
	/**
	 * Saves bmp as a quality-100 JPEG named Picture_ plus a yyyyMMddHHmmss timestamp in the public
	 * infoping_photos folder, then adds it to the media store. Returns the full path, or null
	 * after a toast when the folder cannot be created or the write fails.
	 */
	public static String savePhoto(Context context, Bitmap bmp) {
		
		File storageDir = getPublicDir("photos");
		if (!storageDir.exists())
			if (!storageDir.mkdirs()) {
				Log.d(RandomHelper.class.getSimpleName(), "Can't create directory to save file.");
				Toast.makeText(context, "Can't create directory to save image.", Toast.LENGTH_LONG).show();
				return null;
			}
		
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
      
        
        String fileName = "Picture_" + timeStamp + ".jpg";

	      String pictureFileDir = storageDir.getPath();
	      String filePath = pictureFileDir + File.separator + fileName;

	      File pictureFile = new File(filePath);

			try {
	
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// The whole JPEG is encoded in memory first and then written in one call;
				// try-with-resources closes the stream even when the write throws.
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
				try (FileOutputStream fo = new FileOutputStream(pictureFile)) {
					fo.write(bytes.toByteArray());
				}
			} catch (Exception e) {
				Log.d(RandomHelper.class.getSimpleName(), "File" + filePath + "not saved: "
					+ e.getMessage());
				Toast.makeText(context, "Photo could not be saved.", Toast.LENGTH_LONG).show();
				return null;
			}
			Log.d(RandomHelper.class.getSimpleName(), "Photo saved, filepath: " + filePath);
			
			// add image to gallery automatically
			addImageToGallery(context, filePath);
			return filePath;
		}
		
		/**
		 * Inserts a MediaStore row pointing at the file path so gallery apps can list the saved
		 * photo.
		 */
		private static void addImageToGallery(Context context, String filePath) {
		ContentValues values = new ContentValues();
		
		values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.MediaColumns.DATA, filePath);
		
		context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		
		/**
		 * Builds the path of the public Pictures/infoping_<suffix> folder without creating it;
		 * callers create it with mkdirs.
		 */
		private static File getPublicDir(String suffix) {
		
		File folder = new File(Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_PICTURES), "infoping_" + suffix);
		return folder;
		}
		
	    /**
	     * Points at a file of that name in app-private storage; the file is not created here.
	     */
	    private static File getStorageFile(Context context, String fileName) {

		File file = new File(context.getFilesDir(), fileName);
		return file;
		}
	    
		/**
		 * Encodes the bitmap as a quality-90 JPEG and returns it as Base64; the DEFAULT flag wraps
		 * the output with line breaks.
		 */
		public static String bitmapToBase64(Bitmap bitmap) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
			
			byte[] imageBytes = baos.toByteArray();
			return Base64.encodeToString(imageBytes, Base64.DEFAULT);
		}
	    
	    /**
	     * Returns the first list entry that the end of endPath matches, ignoring case, or null if
	     * none does. No dot is required, so "Report.PDF" gives "pdf" and so would "notapdf".
	     * endPath must not be null. Entries come back lowercase, which suits the case-sensitive
	     * checks in isImageType and openFileWithType.
	     */
	    public static String isSupportedFileType(String endPath) {
    		String[] supportedFiles = {"pdf", "jpeg", "jpg", "png", "mp3", "wav",
												"doc", "docx", "pdf", "rtf", "doc", "docx",
												"ppt", "pptx", "xls","xlsx", "zip", "rar", "3gp",
												"mpg", "mpeg", "mpe", "mp4", "avi"};
    		
			for (String item : supportedFiles) {
			    // The length check keeps substring from getting a negative index when endPath is
			    // shorter than the extension.
			    if ((endPath.length() >= item.length()) && endPath.substring(endPath.length() - item.length()).toLowerCase().equals(item))
			    	return item;
			}
			return null;
	    }
	    
	    /**
	     * Exact, case-sensitive match against the three image extensions; null gives false.
	     */
	    public static boolean isImageType(String type) {
	    	if (type == null) return false;
	    	
	    	String[] supportedImageTypes = {"jpeg", "jpg", "png"};
			for (String item : supportedImageTypes) {
			    if (item.equals(type)) return true;
			}
			
			return false;
	    }
	    
	  	public static boolean openFileWithType(final Activity activity, String type, String url, String filename) {
	  			// Images are previewed in the app. Audio and video files are opened with a player. Other files are downloaded and opened with regular methods.
	  	        if (type != null) {
	  	            switch (type) {
	  	          		case "jpeg":
	  	          		case "jpg":
	  	          		case "png":
	  	         	     Intent imageIntent = new Intent(activity, ImagePreviewActivity.class);
	  	          		 imageIntent.putExtra("imageUrl", url);
	  	            	 activity.startActivity(imageIntent);
	  	            	 return true;
	  	             case "mp3":
	  	          	 case "wav": {
		            	 Intent audioIntent = new Intent(Intent.ACTION_VIEW);
		                 audioIntent.setDataAndType(Uri.parse(url),"audio/*");
		            	 activity.startActivity(audioIntent);
		            	 return true; 
	  	             }
					 case "3gp":
					 case "mpg":
					 case "mpeg":
					 case "mpe":
					 case "mp4":
					 case "avi": {
						 Intent videoIntent = new Intent(Intent.ACTION_VIEW);
						 videoIntent.setDataAndType(Uri.parse(url),"video/*");
						 activity.startActivity(videoIntent);
						 return true; 
					 }
	  	      }
	  	        }
	  	                  
	  	      String appType = null;
	  	                  
	  	      if (type != null) {
	  	      switch (type) { 
	  	          case "doc":
	          case "docx":
	         	     appType = "msword";
	          	     break;
	  	          case "pdf":
	  	          case "rtf":
	  	     		 appType = type;
	  				 break;
	  	          case "ppt":
	  	          case "pptx":
	  	         	 appType = "vnd.ms-powerpoint";
	  				 break;
	  	          case "xls":
	  	          case "xlsx":
					 appType = "vnd.ms-excel";
					 break;
	  	          case "zip":
	  	          case "rar":
					 appType = "zip";
					 break;
	  	       }
	  	      }

	  				if (appType != null) appType = "application/" + appType;
	  				else appType = "*/*";
	  				
	  				final String finalAppType = appType;


	  				// WRITE_EXTERNAL_STORAGE is requested because the download goes to a public
	  				// Pictures folder; if it is refused, the URL goes straight to the browser.
	  				PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionsResultAction() {
	  					@Override
	  					public void onGranted() {
	  						new DownloadFile(activity) {
	  							@Override
	  							protected void onPostExecute(File result) {
	  								if (result != null) {
	  									Intent intent = new Intent(Intent.ACTION_VIEW);
	  									// Before Android M a plain file URI is used. From M on the
	  									// file is shared through FileProvider under the authority
	  									// package name plus .provider, and getUriForFile throws if
	  									// no provider is configured for that authority.
	  									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
	  										intent.setDataAndType(Uri.fromFile(result), finalAppType);
	  									else
	  										intent.setDataAndType(FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", result), finalAppType);

	  									// The grant flags let the receiving app read and write the
	  									// content URI without holding storage permission itself.
	  									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

	  									// Checks for an app able to handle the type before
	  									// launching, because startActivity would throw
	  									// ActivityNotFoundException otherwise.
	  									if (activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
	  										activity.startActivity(intent);
	  									} else {
	  										openWithBrowser(activity, url);
	  									}
	  								} else {
	  									openWithBrowser(activity, url);
	  								}
	  							}
	  						}.execute(url, filename);
	  					}
						
	  					@Override
	  					public void onDenied(String permission) {
	  						openWithBrowser(activity, url);
	  					}
	  				});
	  				
	  				return true;
	  	}
	  	
	  	/**
	  	 * Compares canonical paths, so .. segments and symbolic links are resolved first. The
	  	 * appended separator stops a sibling such as /x/files2 counting as inside /x/files, and
	  	 * the directory itself does not count as inside.
	  	 */
	  	private static boolean isInsideDirectory(File directory, File file) throws IOException {
	  		String basePath = directory.getCanonicalPath();
	  		String filePath = file.getCanonicalPath();
	  		return filePath.startsWith(basePath + File.separator);
	  	}
	  	
	  	/**
	  	 * Hands the raw URL to any app that can view it, clearing activities above an existing
	  	 * instance of that target.
	  	 */
	  	private static void openWithBrowser(Activity activity, String url) {
			Intent intentURL = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intentURL.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intentURL);
	  	}

		private static class FileDownloader {
			/**
			 * Read buffer size of 1 MiB.
			 */
			private static final int MEGABYTE = 1024 * 1024;

			
			/**
			 * outputFile is the destination file, and it is overwritten. An HTTP error
			 * status makes getInputStream throw IOException.
			 */
			static void downloadFile(String fileUrl, File outputFile) throws IOException {
				
				URL url = new URL(fileUrl);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.connect();
				try (InputStream inputStream = urlConnection.getInputStream();
					 FileOutputStream fileOutputStream = new FileOutputStream(outputFile)) {
					int bytesRead = -1;
					byte[] buffer = new byte[MEGABYTE];
					
					// read returns -1 at end of stream, which ends the loop; each write copies
					// only the bytes actually read.
					while ((bytesRead = inputStream.read(buffer)) > 0) {
						fileOutputStream.write(buffer, 0, bytesRead);
					}
				} finally {
					// Disconnecting in finally releases the connection whether the copy succeeds
					// or throws.
					urlConnection.disconnect();
				}
			}

		}
		
		/**
		 * Downloads strings[0] into the public infoping_files folder under the name strings[1]
		 * prefixed with a yyyyMMddHHmmss timestamp, returning the file or null on any failure.
		 * doInBackground runs off the main thread.
		 */
		private static class DownloadFile extends AsyncTask<String, Void, File>{

			/**
			 * Used only to show the folder-creation toast.
			 */
			private Context context;
			
			public DownloadFile(Context context) {
				this.context = context;
			}

			@Override
			protected File doInBackground(String... strings) {
				// get the directory for the user's public pictures directory
				File mediaStorageDir = FileUtils.getPublicDir("files");
				// create the storage directory if it does not exist
				if (!mediaStorageDir.exists()) {
					if (!mediaStorageDir.mkdirs()) {
						Log.d(RandomHelper.class.getSimpleName(), "Can't create directory to save file.");
						// Toasts must be shown from the main thread, so this one is posted to the
						// main looper from the background thread.
						new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "Can't create directory to save file.", Toast.LENGTH_LONG).show());
						return null;
					}
				}
			
				String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
				String url = strings[0];
				// The timestamp prefix keeps downloads with the same name apart when they are made
				// in different seconds.
				String fileName = timeStamp + strings[1];
			    // Download file here.
				try {
					String path = mediaStorageDir.getPath();
					String fullFileName = path + File.separator + fileName;
					File newFile = new File(fullFileName);
					// Rejects a name that would resolve outside the folder, for example one
					// containing /../, before any file is created.
					if (!isInsideDirectory(mediaStorageDir, newFile)) {
						Log.d(RandomHelper.class.getSimpleName(), "File " + fullFileName + " is outside the download directory.");
						return null;
					}
					// Creates the empty file first; downloadFile then overwrites it.
					newFile.createNewFile();

					FileDownloader.downloadFile(url, newFile);
					return newFile;
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			}

		}
}
