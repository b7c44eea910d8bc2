/*
 * Shows icons in image views from a cache folder icons under the app's files directory,
 * downloading missing ones from the host over HTTP. display records each view's latest file name
 * and either shows the cached file at once or queues a LoadTask on a five-thread pool behind a
 * placeholder; the result returns through a Handler as a ViewUpdater. isStale compares against
 * that record so a reused view never gets an older request's image, and the Handler binds to the
 * constructing thread's Looper.
 */
package ctrl.remotecs3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IconLoader {

	private class ImageRequest {
		public String fileName;
		public ImageView view;

		public ImageRequest(String fileName, ImageView view) {
			this.fileName = fileName;
			this.view = view;
		}
	}
	
	class LoadTask implements Runnable {
		
		ImageRequest request;
		
		LoadTask(ImageRequest request) {
			this.request = request;
		}
		
		public void run() {
			try {
				// Checked before the download to skip work for a reassigned view, and again after
				// because the download takes time.
				if (isStale(request)) return;
				Bitmap icon = loadBitmap(request.fileName);
				if (isStale(request)) return;
				ViewUpdater viewUpdater = new ViewUpdater(icon, request);
				handler.post(viewUpdater);
			} catch (Throwable exc) {exc.printStackTrace();}
		}

	}   

	
	class ViewUpdater implements Runnable {
		
		Bitmap bitmap;
		ImageRequest request;
		
		public ViewUpdater(Bitmap bitmap, ImageRequest request) {
			this.bitmap = bitmap;
			this.request = request;
		}

		public void run() {
			// Checked once more on the handler thread, since the view can be reassigned between
			// post and run.
			if (isStale(request)) return;
			if (bitmap != null) {
				request.view.setImageBitmap(bitmap);				
			} else {				
				request.view.setImageResource(R.drawable.keinbild);
			}
		}
	}

	
	/**
	 * Weak keys let discarded views be collected; synchronized because display writes while pool
	 * threads read.
	 */
	private Map viewRequests = Collections.synchronizedMap(new WeakHashMap());
	ExecutorService executor;
	Handler handler = new Handler();
	Context context = null;
	String host = null;
	
	public IconLoader (Context context, String host) {
		this.host = host;
		this.context = context;
		executor = Executors.newFixedThreadPool(5);
	}
	
	private Bitmap loadBitmap (String filename) {
		Bitmap bitmap = null;
        String fileName = context.getFilesDir().getAbsolutePath() + "/icons/" + filename;
		File iconFile = new File(fileName);
		if (iconFile.exists()) {
			bitmap = BitmapFactory.decodeFile(fileName);							
		} else {
			String url = "http://" +  host + "/icons/" + filename;
			bitmap = CacheUtils.downloadBitmap(url);
			if (bitmap != null) {
				try {
					// If the icons folder is missing this throws, the error is printed, and the
					// downloaded bitmap is still returned uncached.
					FileOutputStream fos = new FileOutputStream(fileName, false);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.flush();
					fos.close();
				} catch (Exception e) {e.printStackTrace();}
			}
		}
		return bitmap;
	}
	
	private Bitmap loadCachedBitmap (String filename) {
		Bitmap bitmap = null;
        String fileName = context.getFilesDir().getAbsolutePath() + "/icons/" + filename;
		File iconFile = new File(fileName);
		if (iconFile.exists()) {
			bitmap = BitmapFactory.decodeFile(fileName);							
		}
		return bitmap;
	}

	
	private void queueLoad(String fileName, ImageView imageView) {
		ImageRequest p = new ImageRequest(fileName, imageView);
        executor.submit(new LoadTask(p));
	}

	public void display(String fileName, ImageView imageView) {
		// Recorded before loading so a task already queued for this view with another file sees
		// itself as stale.
		viewRequests.put(imageView, fileName);
		Bitmap cachedBitmap = loadCachedBitmap(fileName);
		if (cachedBitmap != null) {
			imageView.setImageBitmap(cachedBitmap);
		} else {
			queueLoad(fileName, imageView);
			imageView.setImageResource(R.drawable.keinbild);
		}
	}
	
	// True when the view has since been assigned another file.
	boolean isStale(ImageRequest imageRequest) {
		String tag = (String) viewRequests.get(imageRequest.view);
		if (tag == null || !tag.equals(imageRequest.fileName)) {
			return true;
		}
		return false;
	}

}
